package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * [BridgeSession] to the app's in-app SDK at `http://localhost:<port>`. [connect] reads its `/status`
 * and reports the udid and token it names to [accepts]; an SDK that refuses or does not answer leaves
 * the session unavailable, with the reason in [getErrorMessage], and never throws. [endpoint] is the
 * SDK's base URL while it accepts the session, else the runner's at [runnerUrl].
 */
class DriverSession(
    private val port: Int,
    private val token: String,
    private val resolver: TemplateResolver = MapTemplateResolver(token),
    private val eventSink: EventSink = EventSink.default(),
    val accepts: (String, String) -> Boolean = { udid, offered -> resolver.resolve(udid, offered) is ResolveResult.Resolved },
    private val runnerUrl: String = "http://localhost:22087",
) : BridgeSession {
    private val client = DriverClient()

    // What the SDK's /status reported at the last connect; null while not connected.
    @Volatile
    private var status: Map<String, String>? = null

    @Volatile
    private var accepted = false

    @Volatile
    private var error: String? = null

    @Volatile
    private var udid = ""

    fun name(): String = buildHttpUrl("localhost", port)

    fun endpoint(): String = if (accepted) name() else runnerUrl

    fun params(): Map<String, String> = status.orEmpty()

    /** The udid the SDK reported, or `booted` before it reported one. */
    fun deviceId(): String = status?.get("udid")?.takeIf { it.isNotBlank() } ?: "booted"

    internal fun client(): DriverClient = client

    fun ensureConnected() {
        if (!accepted) connect(udid)
    }

    override fun isAvailable(): Boolean = accepted

    override fun connect(udid: String) {
        this.udid = udid
        val reported = runCatching { readStatus() }
        val values = reported.getOrDefault(emptyMap())
        status = values
        accepted = accepts(values["udid"].orEmpty(), values["token"].orEmpty())
        error = when {
            accepted -> null
            reported.isFailure -> "The in-app SDK at ${name()} did not answer: ${reported.exceptionOrNull()?.message}"
            else -> "The in-app SDK at ${name()} did not accept this session"
        }
        eventSink.record(error ?: "The in-app SDK at ${name()} accepted the session")
    }

    override fun disconnect() = reset()

    override fun reset() {
        status = null
        accepted = false
    }

    override fun getErrorMessage(): String? = error

    private fun readStatus(): Map<String, String> {
        val value = Json.parseToJsonElement(client.get("${name()}/status")).jsonObject["value"]
            ?: throw E2eExecutionException("${name()}/status has no value")
        return value.jsonObject.mapValues { (it.value as? JsonPrimitive)?.content.orEmpty() }
    }
}
