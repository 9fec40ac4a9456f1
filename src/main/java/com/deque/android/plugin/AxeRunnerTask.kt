package com.deque.android.plugin

import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

/**
 * Gradle task for processing and uploading Axe accessibility test results.
 * 
 * This task:
 * 1. Reads JSON reports from the device via ADB
 * 2. Processes and enriches the data with build information
 * 3. Uploads results to Axe Mobile backend (if upload is enabled)
 * 4. Always generates a local JSON file with the processed results in the build directory
 * 
 * The task can run in two modes:
 * - Auto-scan mode: Automatically runs after connected[Variant]AndroidTest via finalizedBy
 * - Manual mode: Run explicitly via ./gradlew axeRunner
 */
@Suppress("UnstableApiUsage")
abstract class AxeRunnerTask : DefaultTask() {

    // Authentication properties
    @get:Input
    @get:Optional
    abstract val axeMobileApiKey: Property<String>

    @get:Input
    @get:Optional
    abstract val axeOfflineLicenseKey: Property<String>

    @get:Input
    @get:Optional
    abstract val axeProjectId: Property<String>

    @get:Input
    @get:Optional
    abstract val axeServerUrl: Property<String>

    @get:Input
    @get:Optional
    abstract val axeUploadResults: Property<Boolean>

    // Project directory for local file operations
    @get:Internal
    abstract val projectDir: DirectoryProperty

    init {
        // Task metadata for Gradle task listing
        group = "Axe DevTools"
        description = "Uploads Axe accessibility results to the Gradle Web UI"
    }

    /**
     * Main task execution logic.
     * 
     * Orchestrates the complete workflow:
     * 1. Validates required parameters
     * 2. Fetches device metadata
     * 3. Retrieves JSON reports from device
     * 4. Processes files in batches for memory efficiency
     * 5. Uploads results to backend (if enabled)
     */
    @TaskAction
    fun run() {
        val adbService = AdbService(project, logger)
        // A default DeviceInfo keeps device initialized before the try. It is replaced once
        // metadata fetch succeeds.
        var device = AdbService.DeviceInfo()

        // Any failure is logged and rethrown so Gradle marks the task failed. The finally block
        // cleans up on success, failure and the early return alike.
        try {
            // Validate required parameters and log configuration
            validateParameters()

            // Fetch metadata from the Android device
            device = adbService.fetchDeviceMetadata()

            // Pull JSON reports from device storage
            val jsonReportsDirectory = adbService.pullJsonReports()

            // Recursively collect all JSON files from the directory tree
            val allJsonFiles = jsonReportsDirectory.walkTopDown()
                .filter { it.isFile && it.extension == "json" }
                .toList()

            // With no JSON reports, the task returns without uploading or writing anything;
            // cleanup still runs.
            if (allJsonFiles.isEmpty()) {
                logger.lifecycle("Upload complete.")
                return
            }

            logger.lifecycle("Found ${allJsonFiles.size} JSON file(s) to process.")

            // Process files in batches to avoid memory issues with large test suites
            var processedFilesCount = 0
            // Files are handled in groups of RESULT_PROCESSING_BATCH_SIZE. For example, 250 files
            // give batches of 100, 100 and 50, each processed, uploaded and written before the
            // next.
            allJsonFiles.chunked(RESULT_PROCESSING_BATCH_SIZE).forEachIndexed { batchIndex, batch ->
                logger.lifecycle("Uploading batch ${batchIndex + 1} (${batch.size} files)...")

                // Process JSON files into upload payloads
                val payloads = JsonResultsProcessor.processJsonFiles(
                    batch,
                    device,
                    logger,
                    axeMobileApiKey = axeMobileApiKey.orNull,
                    axeProjectId = axeProjectId.orNull
                )

                // Send to backend if upload is enabled
                val uploadEnabled = axeUploadResults.getOrElse(true)
                // Upload failures propagate, which stops the remaining batches and skips this
                // batch's local write.
                if (uploadEnabled) {
                    // A new ApiService and headers are built for each batch.
                    val apiService = ApiService(axeServerUrl.orNull, logger)
                    val headers = apiService.getAxeMobileBackendHeaders(axeMobileApiKey.orNull)
                    apiService.sendPayloadsToBackend(payloads, headers)
                } else {
                    logger.info("Upload disabled, skipping batch upload.")
                }

                // Always write processed results to local build directory as JSON files
                writeResultsToBuildDirectory(payloads)
                logger.lifecycle("✓ Wrote ${payloads.size} local scan result(s) to build directory.")

                processedFilesCount += batch.size
                logger.lifecycle("Processed ${batchIndex + 1} batch (${processedFilesCount} files so far)")
            }

            // Final summary
            logger.lifecycle("All $processedFilesCount device scan JSON file(s) processed successfully.")
            logger.lifecycle("Upload complete.")

        } catch (e: Exception) {
            logger.lifecycle("❌ Task failed: ${e.message}")
            logger.error("Upload failed: ${e.message}", e)
            throw e
        } finally {
            // Always clean up temporary resources
            adbService.cleanup()
        }
    }

    /**
     * Validates required parameters and logs configuration.
     * Ensures proper authentication setup before proceeding.
     * 
     * @throws IllegalArgumentException if required parameters are missing
     */
    private fun validateParameters() {
        // The default of true means an unset flag still requires a credential, matching the upload
        // default in run().
        val uploadEnabled = axeUploadResults.getOrElse(true)

        // A blank key counts as missing, and either key alone passes.
        if (uploadEnabled) {
            // Verify that proper authentication is configured for upload
            if (axeMobileApiKey.getOrElse("").isBlank() && axeOfflineLicenseKey.getOrElse("").isBlank()) {
                throw IllegalArgumentException("AXE_MOBILE_API_KEY or AXE_OFFLINE_LICENSE_KEY is required")
            }

            // Log which authentication method is being used
            when {
                // The offline key is checked first, so when both keys are set, offline
                // authentication is reported.
                axeOfflineLicenseKey.isPresent && axeOfflineLicenseKey.get().isNotBlank() -> {
                    logger.lifecycle("✓ Using offline authentication with license key")
                    logger.lifecycle("✓ Axe runner task started.")
                }
                axeMobileApiKey.isPresent && axeMobileApiKey.get().isNotBlank() -> {
                    logger.lifecycle("✓ Using online authentication with API key")
                    logger.lifecycle("✓ Using Project ID: ${axeProjectId.orNull ?: ""}")
                    logger.lifecycle("✓ Axe runner task started.")
                    logger.lifecycle("✓ Uploading axe results to Gradle Web UI")
                }
                else -> {
                    throw IllegalArgumentException("AXE_MOBILE_API_KEY or AXE_OFFLINE_LICENSE_KEY is required")
                }
            }
        } else {
            // No credential check is done when upload is disabled.
            logger.lifecycle("✓ Axe runner task started (upload disabled).")
        }
    }

    /**
     * Writes processed results to the build directory as JSON files.
     * Each result is saved as a separate file with a timestamp to avoid conflicts.
     * 
     * Files are written to: build/axe-results/
     * File naming: axe-scan-result-{timestamp}-{index}.json
     */
    private fun writeResultsToBuildDirectory(payloads: List<JsonObject>) {
        // Write errors are logged as warnings and never rethrown, so local output cannot fail the
        // task.
        try {
            val outputDir = File(projectDir.get().asFile, "build/axe-results")
            outputDir.mkdirs()

            val json = Json {
                prettyPrint = true
            }

            payloads.forEachIndexed { index, payload ->
                val outputFile = File(outputDir, "axe-scan-result-${System.currentTimeMillis()}-${index}.json")
                outputFile.writeText(json.encodeToString(payload))
                logger.info("Result written to: ${outputFile.absolutePath}")
            }

            logger.info("Results directory: ${outputDir.absolutePath}")
        } catch (e: Exception) {
            logger.warn("Failed to write results to build directory: ${e.message}", e)
        }
    }
}

// Batch processing size
private const val RESULT_PROCESSING_BATCH_SIZE = 100
