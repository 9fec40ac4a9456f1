package com.deque.android.plugin

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.JsonObject
import org.gradle.api.logging.Logger

/**
 * Uploads processed results to the Axe Mobile backend at [serverUrl], or the production backend when
 * none is given.
 */
internal class ApiService(serverUrl: String?, private val logger: Logger) {

    private val resultsUri = URI.create("${(serverUrl ?: AxeConstants.PROD_AXE_SERVER_URL).trimEnd('/')}/api/results")
    private val client = HttpClient.newHttpClient()

    /** Headers for each upload; the API key goes along when one is set. */
    fun getAxeMobileBackendHeaders(apiKey: String?): Map<String, String> = buildMap {
        put("Content-Type", "application/json")
        if (!apiKey.isNullOrBlank()) put("X-Api-Key", apiKey)
    }

    /** POSTs each payload; an answer that is not 2xx throws and stops the upload. */
    fun sendPayloadsToBackend(payloads: List<JsonObject>, headers: Map<String, String>) {
        payloads.forEach { payload ->
            val request = HttpRequest.newBuilder(resultsUri).POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
            headers.forEach { (name, value) -> request.header(name, value) }
            val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() !in 200..299) {
                throw IllegalStateException("Backend answered ${response.statusCode()}: ${response.body()}")
            }
            logger.info("Uploaded result: ${response.body()}")
        }
    }
}
