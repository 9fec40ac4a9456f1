// The start: does what an app's build.gradle.kts and ./gradlew do, on the stand-in Gradle.
// Usage: example.ExampleKt <app folder> <task>...
package example

import com.deque.android.plugin.AxeDevToolsExtension
import com.deque.android.plugin.AxePlugin
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project

fun main(args: Array<String>) {
    val project = Project(File(args[0]))
    // plugins { id("com.android.application"); id(<this plugin>) }
    project.pluginManager.apply("com.android.application")
    project.pluginManager.apply(AxePlugin::class.java)
    // axeDevTools { ... } from the environment
    project.extensions.getByType(AxeDevToolsExtension::class.java).apply {
        System.getenv("AXE_MOBILE_API_KEY")?.let { axeMobileApiKey.set(it) }
        System.getenv("AXE_OFFLINE_LICENSE_KEY")?.let { axeOfflineLicenseKey.set(it) }
        System.getenv("AXE_PROJECT_ID")?.let { axeProjectId.set(it) }
        System.getenv("AXE_SERVER_URL")?.let { axeServerUrl.set(it) }
        System.getenv("AXE_AUTO_SCAN_MODE")?.let { axeAutoScanMode.set(it.toBoolean()) }
        System.getenv("AXE_UPLOAD_RESULTS")?.let { axeUploadResults.set(it.toBoolean()) }
    }
    try {
        project.evaluate()
        project.execute(*args.drop(1).toTypedArray())
        println("BUILD SUCCESSFUL")
    } catch (e: Exception) {
        println("BUILD FAILED: ${e.message}")
        exitProcess(1)
    }
}
