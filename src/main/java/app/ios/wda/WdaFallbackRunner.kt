/*
 * Sends device actions and hierarchy reads as HTTP requests to a runner whose base URL comes from
 * `start`. Each action posts a JSON body through `act`, which drops the cached hierarchy
 * afterwards even when the request throws, while `dumpHierarchy` reads through `ResponseCache`
 * keyed by the hierarchy URL. Every request first runs `connectFirst`, which connects the
 * configured bridge at most once, then goes through the per-udid gate with a 30-second budget;
 * failures reach `onError` and are rethrown. `resetState` drops the cached hierarchy and releases
 * that gate without connecting.
 */
package app.ios.wda

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What a [WdaFallbackRunner] connects before its first request, when [autoStart] allows it. */
internal class WdaSessionConfig(
    val udid: String,
    val bridge: BridgeSession,
    val autoStart: Boolean = true,
)

/**
 * [DeviceBridge] over HTTP to the Dev Scenario Driver runner at the base URL that [start] gives. Every
 * request passes the device's [WdaGate]; the hierarchy is read through [ResponseCache] under that URL,
 * which every action and [resetState] invalidate.
 */
internal class WdaFallbackRunner(
    private val udid: String,
    private val start: () -> String = { "http://localhost:22087" },
    private val onError: (Exception) -> Unit = {},
    private val label: String? = null,
    private val config: WdaSessionConfig? = null,
    private val autoStart: Boolean = true,
    private val onEvent: (String) -> Unit = {},
    private val nameProvider: () -> String = { label ?: udid },
) : DeviceBridge {
    // One client serves every GET and POST this runner makes.
    private val client = DriverClient()

    // Volatile so the unlocked check in `connectFirst` sees a `true` written by another thread; it
    // is set only after `connect` returns, so a connect that throws leaves it false and the next
    // request tries again.
    @Volatile
    private var started = false

    // Read only after connectFirst: [start] may not know the URL before the first connect.
    private fun url(path: String): String = start().trimEnd('/') + path

    private fun hierarchyKey(): String = url("/viewHierarchy")

    private fun invalidateHierarchy() {
        // `runCatching` keeps a failing `start()` from replacing the request's own exception when
        // this runs in `act`'s finally block.
        runCatching { hierarchyKey() }.onSuccess(ResponseCache::invalidate)
    }

    override fun tap(x: Double, y: Double, attrs: List<String>) =
        act("/tap", buildJsonObject { put("x", x); put("y", y) })

    override fun longPress(x: Double, y: Double, durationMs: Double, attrs: List<String>) =
        act("/longPress", buildJsonObject { put("x", x); put("y", y); put("durationMs", durationMs) })

    override fun typeText(text: String, attrs: List<String>) =
        act("/typeText", buildJsonObject { put("text", text) })

    override fun swipe(x: Double, y: Double, dx: Double, dy: Double, durationMs: Double, attrs: List<String>) =
        act("/swipe", buildJsonObject { put("x", x); put("y", y); put("dx", dx); put("dy", dy); put("durationMs", durationMs) })

    // The scale factor travels under the key "scale".
    override fun pinch(x: Double, y: Double, scaleFactor: Double, durationMs: Double, spanX: Double, spanY: Double, attrs: List<String>) =
        act(
            "/pinch",
            buildJsonObject {
                put("x", x); put("y", y); put("scale", scaleFactor)
                put("durationMs", durationMs); put("spanX", spanX); put("spanY", spanY)
            },
        )

    override fun dumpHierarchy(attrs: List<String>): String {
        // Connects before the cache key is built; on a miss the lambda issues a GET, since its
        // body is null.
        connectFirst()
        return ResponseCache.cachedFetch(hierarchyKey()) { request("/viewHierarchy", null) }!!
    }

    override fun resetState(attrs: List<String>) {
        invalidateHierarchy()
        WdaGateRegistry.gateFor(udid).release()
    }

    // The finally block makes the next `dumpHierarchy` refetch whether or not the action
    // succeeded.
    private fun act(path: String, body: JsonObject) {
        try {
            request(path, body)
        } finally {
            invalidateHierarchy()
        }
    }

    private fun request(path: String, body: JsonObject?): String {
        connectFirst()
        // A null body means GET, anything else POST, e.g. "iPhone: POST /tap"; the name defaults
        // to `label`, else `udid`.
        onEvent("${nameProvider()}: ${if (body == null) "GET" else "POST"} $path")
        return try {
            val url = url(path)
            WdaGateRegistry.gateFor(udid).execute(RequestKind.fromPath(path), REQUEST_TIMEOUT_MS) { timeoutMs ->
                if (body == null) client.get(url, timeoutMs) else client.post(url, body, timeoutMs)
            }
        } catch (e: Exception) {
            // Errors from building the URL, from the gate or from the client are reported, then
            // rethrown unchanged; a failing `connectFirst` sits outside this try and skips
            // `onError`.
            onError(e)
            throw e
        }
    }

    private fun connectFirst() {
        val session = config ?: return
        // Needs a config, and both this runner's and the config's `autoStart`; otherwise nothing
        // is connected.
        if (started || !autoStart || !session.autoStart) return
        // Rechecked under the lock so that only one of several racing threads calls `connect`.
        synchronized(this) {
            if (!started) {
                session.bridge.connect(session.udid)
                started = true
            }
        }
    }

    private companion object {
        const val REQUEST_TIMEOUT_MS = 30_000L
    }
}
