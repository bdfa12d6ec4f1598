package app.ios.wda

/**
 * [BridgeSession] that queries the current [SwitchCondition] and routes every call to either
 * [primary] or [secondary] at call time. Toggling mid-run switches which side receives calls during
 * the live session. Non-routed calls, including [disconnect], delegate to primary only.
 */
class SelectingSession(
    private val primary: BridgeSession,
    private val secondary: BridgeSession,
    private val selector: SwitchCondition,
) : BridgeSession {
    /**
     * Read on every call, so toggling the selector takes effect on the next call without
     * rebuilding the session.
     */
    private fun select(): BridgeSession = if (selector.isEnabled()) secondary else primary

    override fun isAvailable(): Boolean = select().isAvailable()

    override fun connect(udid: String) {
        // Each check reads the selector separately instead of going through select().
        if (!selector.isEnabled()) primary.connect(udid)
        if (selector.isEnabled()) secondary.connect(udid)
    }

    /**
     * Always primary, whichever side connect used.
     */
    override fun disconnect() = primary.disconnect()

    override fun getTimings(): Map<String, Long> = select().getTimings()

    override fun getErrorMessage(): String? = select().getErrorMessage()

    override fun reset() = select().reset()

    override fun onEvent(event: String?) = primary.onEvent(event)

    override fun logMessage(message: String) = primary.logMessage(message)
}
