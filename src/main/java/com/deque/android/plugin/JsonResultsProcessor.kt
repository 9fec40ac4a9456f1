package com.deque.android.plugin

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import org.gradle.api.logging.Logger

/**
 * Turns the device's JSON reports into upload payloads, each enriched with the device's metadata.
 */
internal object JsonResultsProcessor {

    /**
     * Returns one payload per report: its fields, `deviceInfo` and, for online results (an API key is
     * set), `projectId`. A report that is not a JSON object is skipped with a warning.
     */
    fun processJsonFiles(
        files: List<File>,
        device: AdbService.DeviceInfo,
        logger: Logger,
        axeMobileApiKey: String?,
        axeProjectId: String?
    ): List<JsonObject> = files.mapNotNull { file ->
        val report = runCatching { Json.parseToJsonElement(file.readText()) }.getOrNull() as? JsonObject
        if (report == null) {
            logger.warn("Skipping ${file.name}: not a JSON object")
            return@mapNotNull null
        }
        val payload = report.toMutableMap()
        payload["deviceInfo"] = Json.encodeToJsonElement(device)
        // Online results belong to a project; an unset project ID is sent as "", as in the runner arguments.
        if (!axeMobileApiKey.isNullOrBlank()) payload["projectId"] = JsonPrimitive(axeProjectId ?: "")
        JsonObject(payload)
    }
}
