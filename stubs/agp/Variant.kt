// Stand-in for the Android Gradle plugin's variant API (com.android.build.api.variant) and for its
// `com.android.application` plugin: the variants debug and release, and a connected test task that
// prints what the device would receive. Not the Android Gradle plugin itself.
package com.android.build.api.variant

import com.android.build.api.dsl.ApplicationExtension
import org.gradle.api.DefaultTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.TaskAction

/** The `androidComponents` block: callbacks on each variant as it is made. */
class ApplicationAndroidComponentsExtension {
    internal val callbacks = mutableListOf<(ApplicationVariant) -> Unit>()

    fun onVariants(callback: (ApplicationVariant) -> Unit) {
        callbacks += callback
    }
}

/** One build variant; [androidTest] is null where the variant has no instrumented tests. */
class ApplicationVariant(val name: String, val androidTest: AndroidTest?)

/** A variant's instrumented test component. */
class AndroidTest {
    val instrumentationRunner = Property<String>()
    val instrumentationRunnerArguments = MapProperty<String, String>()
}

/** The `com.android.application` plugin. */
class AppPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("android", ApplicationExtension::class.java)
        val components = project.extensions.create("androidComponents", ApplicationAndroidComponentsExtension::class.java)
        // Variants are made once the build script has run, as the Android Gradle plugin does.
        project.afterEvaluate {
            val debugTest = AndroidTest()
            listOf(ApplicationVariant("debug", debugTest), ApplicationVariant("release", null)).forEach { variant ->
                components.callbacks.forEach { it(variant) }
            }
            tasks.register("connectedDebugAndroidTest", ConnectedAndroidTest::class.java) { androidTest = debugTest }
        }
    }
}

/** Runs a variant's instrumented tests; here it prints the runner and the arguments the device gets. */
class ConnectedAndroidTest : DefaultTask() {
    lateinit var androidTest: AndroidTest

    @TaskAction
    fun run() {
        println("Instrumentation runner: ${androidTest.instrumentationRunner.orNull}")
        println("Runner arguments: ${androidTest.instrumentationRunnerArguments.get()}")
    }
}
