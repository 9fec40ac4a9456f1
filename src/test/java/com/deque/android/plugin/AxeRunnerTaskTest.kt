/*
 * Runs the axeRunner task end to end against a device folder that is laid out again before each
 * test and, where uploads are on, a local backend on a free port. The layout holds two object
 * reports, one in a subfolder, and one JSON array that must be skipped, so tests that find reports
 * expect exactly two payloads. Payloads are compared as sets of re-printed JSON, so file names and
 * order don't matter but field order does.
 */
package com.deque.android.plugin

import backend.startBackend
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.io.TempDir

/**
 * The device info the processor adds, built from the three build.prop values written below, in
 * DeviceInfo's field order.
 */
private const val DEVICE_INFO = """"deviceInfo":{"model":"Pixel 7","manufacturer":"Google","osVersion":"14"}"""

class AxeRunnerTaskTest {
    @TempDir
    lateinit var dir: File

    private val results get() = File(dir, "build/axe-results")

    /**
     * Parsing and re-printing removes formatting differences between the backend's stored bodies
     * and the local files.
     */
    private fun File.texts() = listFiles()!!.map { Json.parseToJsonElement(it.readText()).toString() }.toSet()

    @BeforeTest
    fun twoReportsAndOneThatIsNoObject() {
        device.deleteRecursively()
        File(device, "sdcard/axe/run").mkdirs()
        File(device, "build.prop").writeText("ro.product.model=Pixel 7\nro.product.manufacturer=Google\nro.build.version.release=14\n")
        File(device, "sdcard/axe/a.json").writeText("""{"rule":"a"}""")
        File(device, "sdcard/axe/run/b.json").writeText("""{"rule":"b"}""")
        // An array, not an object, so it is skipped with a warning and the task goes on.
        File(device, "sdcard/axe/run/c.json").writeText("[1]")
    }

    @Test
    fun `uploads each report with device and project, writes it locally and cleans up`() {
        val stored = File(dir, "backend")
        // Port 0 picks a free port; stopping in finally frees it even when the task fails.
        val backend = startBackend(0, stored)
        try {
            axeProject(dir) {
                axeMobileApiKey.set("key")
                axeProjectId.set("p1")
                axeServerUrl.set("http://127.0.0.1:${backend.address.port}")
            }.execute("axeRunner")
        } finally {
            backend.stop(0)
        }

        // projectId comes after deviceInfo because the processor appends both, in that order,
        // after the report's own fields.
        val payloads = setOf("""{"rule":"a",$DEVICE_INFO,"projectId":"p1"}""", """{"rule":"b",$DEVICE_INFO,"projectId":"p1"}""")
        assertEquals(payloads, stored.texts())
        assertEquals(payloads, results.texts())
        assertFalse(File(dir, "build/tmp/axeRunner").exists())
    }

    @Test
    fun `with upload off no key is needed and only local results are written`() {
        // Nothing listens there, so an upload would fail the task.
        axeProject(dir) {
            axeUploadResults.set(false)
            axeServerUrl.set("http://127.0.0.1:1")
        }.execute("axeRunner")

        // Without an API key the payloads carry no projectId.
        assertEquals(setOf("""{"rule":"a",$DEVICE_INFO}""", """{"rule":"b",$DEVICE_INFO}"""), results.texts())
    }

    @Test
    fun `a device with no report writes nothing`() {
        File(device, "sdcard/axe").deleteRecursively()
        File(device, "sdcard/axe").mkdirs()

        axeProject(dir) { axeUploadResults.set(false) }.execute("axeRunner")

        // With no reports, not even the results folder is created.
        assertFalse(results.exists())
    }

    @Test
    fun `fails without a key, and when the backend refuses, writing nothing`() {
        val noKey = assertFailsWith<IllegalArgumentException> { axeProject(dir) {}.execute("axeRunner") }
        assertEquals("AXE_MOBILE_API_KEY or AXE_OFFLINE_LICENSE_KEY is required", noKey.message)

        // The offline key alone sends no X-Api-Key, which the backend refuses.
        val stored = File(dir, "backend")
        val backend = startBackend(0, stored)
        try {
            val refused = assertFailsWith<IllegalStateException> {
                axeProject(dir) {
                    axeOfflineLicenseKey.set("license")
                    axeServerUrl.set("http://127.0.0.1:${backend.address.port}")
                }.execute("axeRunner")
            }
            // The 401 is for the missing X-Api-Key; ApiService puts the answer's body into the
            // message, so only its start is checked.
            assertTrue(refused.message!!.startsWith("Backend answered 401"))
        } finally {
            backend.stop(0)
        }
        // A refused first upload leaves no local results behind.
        assertFalse(results.exists())
        assertEquals(0, stored.list()!!.size)
    }
}
