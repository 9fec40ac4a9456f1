package com.deque.android.plugin

import java.io.File
import kotlinx.serialization.Serializable
import org.gradle.api.Project
import org.gradle.api.logging.Logger

/**
 * Reads the connected device's metadata and pulls its scan reports, through the adb on PATH.
 * Reports are pulled into build/tmp/axeRunner, which [cleanup] deletes again.
 */
internal class AdbService(project: Project, private val logger: Logger) {

    /** The device the reports come from, as sent with each result. */
    @Serializable
    data class DeviceInfo(
        val model: String = "",
        val manufacturer: String = "",
        val osVersion: String = ""
    )

    private val reportsDirectory = File(project.layout.projectDirectory.asFile, "build/tmp/axeRunner")

    /** Reads the device's model, manufacturer and Android version. */
    fun fetchDeviceMetadata(): DeviceInfo {
        val device = DeviceInfo(
            model = getprop("ro.product.model"),
            manufacturer = getprop("ro.product.manufacturer"),
            osVersion = getprop("ro.build.version.release")
        )
        logger.lifecycle("✓ Device: ${device.manufacturer} ${device.model}, Android ${device.osVersion}")
        return device
    }

    /** Pulls the device's reports into a fresh temporary folder and returns that folder. */
    fun pullJsonReports(): File {
        cleanup()
        reportsDirectory.mkdirs()
        logger.info(adb("pull", DEVICE_REPORTS_PATH, reportsDirectory.path))
        return reportsDirectory
    }

    /** Deletes the pulled reports. */
    fun cleanup() {
        reportsDirectory.deleteRecursively()
    }

    private fun getprop(key: String) = adb("shell", "getprop", key).trim()

    // A non-zero exit fails with adb's own message, such as "no devices/emulators found".
    private fun adb(vararg args: String): String {
        val process = ProcessBuilder("adb", *args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IllegalStateException(output.trim())
        return output
    }
}

// Where the scans on the device write their reports
private const val DEVICE_REPORTS_PATH = "/sdcard/axe"
