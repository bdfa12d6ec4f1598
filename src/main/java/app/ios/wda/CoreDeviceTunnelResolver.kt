/*
 * Looks up a physical device's CoreDevice tunnel IP by its udid. devicectl writes its device list
 * as JSON into a temporary file, convert reads it, and the finally block deletes the file whatever
 * happens.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.util.ProcessRunner
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import kotlin.time.Duration.Companion.seconds

/** A device's CoreDevice tunnel address, from `xcrun devicectl list devices`; null unless connected. */
class CoreDeviceTunnelResolver : StringConverter {
    override fun convert(input: String): String? {
        val output = File.createTempFile("devicectl-devices", ".json")
        try {
            val command = listOf(
                ProcessRunner.resolveCommand("xcrun"), "devicectl", "list", "devices", "--json-output", output.absolutePath,
            )
            // Stderr is merged into the output so a failure message carries both streams; the call
            // waits up to 30 seconds.
            val result = ProcessRunner.runBlocking(command, cwd = null, timeout = 30.seconds, redirectErrorStream = true)
            if (!result.isSuccess) {
                throw E2eExecutionException("xcrun devicectl list devices failed (exit=${result.exitCode}): ${result.combinedOutput.trim()}")
            }
            // A document without result.devices gives null rather than an error.
            val devices = Json.parseToJsonElement(output.readText()).jsonObject["result"]?.jsonObject?.get("devices")?.jsonArray
                ?: return null
            val connection = devices.map { it.jsonObject }
                .firstOrNull { it.text("hardwareProperties", "udid") == input && it.text("connectionProperties", "tunnelState") == "connected" }
            return connection?.text("connectionProperties", "tunnelIPAddress")
        } finally {
            output.delete()
        }
    }

    /**
     * Null when the section is missing or not an object, or when the key is absent.
     */
    private fun JsonObject.text(section: String, key: String): String? =
        (this[section] as? JsonObject)?.get(key)?.jsonPrimitive?.content
}
