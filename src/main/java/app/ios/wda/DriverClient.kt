/*
 * Sends JSON over HttpURLConnection to a base URL that the caller passes as endpoint. get and post
 * both go through send, and the named helpers post to fixed paths under that base. Connections
 * time out after 2 seconds, and reads after 30 unless the caller gives another timeout.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * JSON over HTTP to the runner or the in-app SDK. A failed request throws [E2eExecutionException];
 * for a non-2xx answer its message names the code as `(404)`.
 */
internal class DriverClient {
    fun get(url: String, timeoutMs: Int = DEFAULT_TIMEOUT_MS): String = send("GET", url, null, timeoutMs)

    fun post(url: String, body: JsonObject, timeoutMs: Int = DEFAULT_TIMEOUT_MS): String =
        send("POST", url, body.toString(), timeoutMs)

    fun setOrientation(orientation: String, endpoint: String) {
        post("$endpoint/orientation", buildJsonObject { put("orientation", orientation) })
    }

    fun setSystemProperties(properties: Map<String, String>, endpoint: String) {
        post("$endpoint/systemProperties", properties.toJson())
    }

    fun runAppAction(name: String, params: Map<String, String>, timeoutMs: Long, endpoint: String): Map<String, String> {
        val body = buildJsonObject {
            put("name", name)
            put("params", params.toJson())
            put("timeoutMs", timeoutMs)
        }
        // The read timeout is the action's own timeout plus 30 seconds, so 5_000 ms becomes 35_000
        // ms and the HTTP read outlasts the action.
        val answer = post("$endpoint/appAction", body, (timeoutMs + DEFAULT_TIMEOUT_MS).toInt())
        // The answer must be a JSON object whose values are primitives; an array or nested object
        // there makes jsonPrimitive throw.
        return Json.parseToJsonElement(answer).jsonObject.mapValues { it.value.jsonPrimitive.content }
    }

    private fun send(method: String, url: String, body: String?, timeoutMs: Int): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = timeoutMs
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val ok = code in 200..299
            // A non-2xx body comes from errorStream, which may be null; that case yields empty
            // text.
            val text = (if (ok) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) throw E2eExecutionException("$method $url failed ($code): $text")
            return text
        } catch (e: IOException) {
            throw E2eExecutionException("$method $url failed: $e")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Each value becomes a JSON string, so a number such as 5 is sent quoted.
     */
    private fun Map<String, String>.toJson() = JsonObject(mapValues { JsonPrimitive(it.value) })

    private companion object {
        const val CONNECT_TIMEOUT_MS = 2_000
        const val DEFAULT_TIMEOUT_MS = 30_000
    }
}
