/*
 * Checks what the plugin sets up when a project is configured: the axeRunner task's group, each
 * configuration's dependency, the instrumentation runner in defaultConfig and on the debug test
 * component, and the runner arguments for online and offline keys. axeProject and device are
 * shared with AxeRunnerTaskTest. Task and variant data are read only from an evaluated project,
 * since the variants and the connected test task are made in an afterEvaluate action.
 */
package com.deque.android.plugin

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ConnectedAndroidTest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.gradle.api.Project
import org.junit.jupiter.api.io.TempDir

/** The folder that stands for the device (see the pom). */
internal val device = File(System.getenv("ADB_DEVICE"))

/** An app's build: the Android plugin, then this one, configured as a build script would, evaluated. */
internal fun axeProject(dir: File, configure: AxeDevToolsExtension.() -> Unit): Project {
    val project = Project(dir)
    project.pluginManager.apply("com.android.application")
    project.pluginManager.apply(AxePlugin::class.java)
    project.extensions.getByType(AxeDevToolsExtension::class.java).configure()
    // Runs the afterEvaluate actions that make the variants and connectedDebugAndroidTest; before
    // this, debugAndroidTest would find no task.
    project.evaluate()
    return project
}

private const val RUNNER = "com.deque.mobile.devtools.AxeDevToolsTestRunner"

class AxePluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * Before evaluation findByName returns null, and the cast then throws instead of yielding
     * null.
     */
    private fun debugAndroidTest(project: Project) =
        (project.tasks.findByName("connectedDebugAndroidTest") as ConnectedAndroidTest).androidTest

    @Test
    fun `online build gets the auth dependency, the runner and its default arguments`() {
        val project = axeProject(dir) { axeMobileApiKey.set("key") }

        assertEquals("Axe DevTools", project.tasks.findByName("axeRunner")?.group)
        assertEquals<Map<String, List<Any>>>(
            mapOf(
                "debugImplementation" to listOf(AxeConstants.MLKIT_DEPENDENCY),
                "androidTestImplementation" to listOf(AxeConstants.AXE_DEVTOOLS_DEPENDENCY)
            ),
            project.dependencies.configurations
        )
        assertEquals(RUNNER, project.extensions.getByType(ApplicationExtension::class.java).defaultConfig.testInstrumentationRunner)
        val androidTest = debugAndroidTest(project)
        assertEquals(RUNNER, androidTest.instrumentationRunner.get())
        // An unset project ID still goes to the device, as an empty string, and the server URL
        // falls back to production.
        assertEquals(
            mapOf("axeMobileApiKey" to "key", "axeProjectId" to "", "axeServerUrl" to AxeConstants.PROD_AXE_SERVER_URL),
            androidTest.instrumentationRunnerArguments.get()
        )
    }

    @Test
    fun `offline build gets the no-auth dependency and passes the license key alone, with auto-scan when on`() {
        val project = axeProject(dir) {
            axeOfflineLicenseKey.set("license")
            axeAutoScanMode.set(true)
        }

        assertEquals<List<Any>?>(listOf(AxeConstants.AXE_DEVTOOLS_DEPENDENCY_NO_AUTH), project.dependencies.configurations["androidTestImplementation"])
        // Offline, only the license key and auto-scan reach the device, with no project ID or
        // server URL, and the Boolean goes as the string "true".
        assertEquals(
            mapOf("axeOfflineLicenseKey" to "license", "axeAutoScanMode" to "true"),
            debugAndroidTest(project).instrumentationRunnerArguments.get()
        )
    }

    @Test
    fun `auto-scan runs axeRunner after the connected tests, and only when on`() {
        // With no device, a run of axeRunner fails with adb's message.
        device.deleteRecursively()
        val autoScan = axeProject(dir) {
            axeAutoScanMode.set(true)
            axeUploadResults.set(false)
        }
        // Project.execute runs finalizers in a finally block, so this failure comes from axeRunner
        // running after the connected tests.
        val failure = assertFailsWith<IllegalStateException> { autoScan.execute("connectedDebugAndroidTest") }
        assertEquals("adb: no devices/emulators found", failure.message)

        // With auto-scan off the same task finishes, so axeRunner is not attached to it.
        axeProject(dir) { axeUploadResults.set(false) }.execute("connectedDebugAndroidTest")
    }
}
