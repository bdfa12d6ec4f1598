package app.ios.wda

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide registry of WdaGates, keyed by device. Keying by UDID makes aliases of the booted
 * device ("booted" and its raw UDID) share a gate instead of racing as two.
 */
object WdaGateRegistry {
    /**
     * Gates are created on first lookup and never removed; one per resolved key.
     */
    private val gates = ConcurrentHashMap<String, WdaGate>()

    // Memoized for ten seconds: alias resolution runs on every gate lookup.
    @Volatile private var cachedBootedUdid: Pair<Long, String?>? = null

    /**
     * Resolves the gate key for the caller's device id: "booted" or a blank id resolves to the
     * booted simulator's UDID, any other id is returned unchanged. An unresolvable alias stays
     * "booted" so gates still work without a live simulator.
     */
    fun resolveUdid(deviceId: String): String = normalizeUdid(deviceId) ?: "booted"

    /**
     * The UDID for a deviceId — `booted` (or a blank id) resolved to the booted simulator's UDID,
     * anything else returned unchanged — or `null` when the alias cannot be resolved to a real device.
     */
    fun normalizeUdid(deviceId: String): String? =
        if (deviceId.isBlank() || deviceId == "booted") {
            // A blank UDID from the source counts as unresolved.
            currentBootedUdid()?.takeIf { it.isNotBlank() }
        } else {
            deviceId
        }

    /**
     * Two threads may both query when the cache expires. Each writes its own result and the last
     * write wins.
     */
    private fun currentBootedUdid(): String? {
        val now = System.nanoTime()
        // 10_000_000_000 ns is the ten seconds. A null result is cached as well, so a failed
        // lookup is retried only after it expires.
        cachedBootedUdid?.let { (at, udid) ->
            if (now - at < 10_000_000_000L) return udid
        }
        val udid = bootedUdidSource()
        cachedBootedUdid = now to udid
        return udid
    }

    private fun queryBootedUdid(): String? =
        runCatching { IosSimulatorLister().findBootedUdid() }.getOrNull()

    /**
     * computeIfAbsent gives concurrent callers with the same key the same gate.
     */
    internal fun gateFor(deviceId: String): WdaGate = gates.computeIfAbsent(resolveUdid(deviceId), ::createGate)

    private fun createGate(deviceId: String): WdaGate = WdaGate(deviceId)

    // What "booted" resolves to; may return null.
    @JvmField
    @Volatile
    internal var bootedUdidSource: () -> String? = ::queryBootedUdid
}
