// Stand-in for the results backend: POST /api/results on 127.0.0.1 stores each JSON object it is
// sent as the next numbered file in a folder. Not the real backend.
package backend

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Starts the backend on [port] (0 picks a free one), storing results in [folder]. */
fun startBackend(port: Int, folder: File): HttpServer {
    folder.mkdirs()
    var stored = folder.list()!!.size
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/api/results") { exchange ->
        val body = exchange.requestBody.readBytes().decodeToString()
        val (status, answer) = when {
            exchange.requestHeaders.getFirst("X-Api-Key").isNullOrBlank() -> 401 to """{"error":"X-Api-Key is required"}"""
            runCatching { Json.parseToJsonElement(body) }.getOrNull() !is JsonObject -> 400 to """{"error":"body is not a JSON object"}"""
            else -> synchronized(folder) {
                File(folder, "${++stored}.json").writeText(body)
                201 to """{"id":$stored}"""
            }
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

/** Usage: backend.BackendKt <port> <folder> */
fun main(args: Array<String>) {
    val server = startBackend(args[0].toInt(), File(args[1]))
    println("Backend listening on http://127.0.0.1:${server.address.port}, storing results in ${args[1]}")
}
