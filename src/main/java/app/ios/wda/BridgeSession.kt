package app.ios.wda

/**
 * Channel to the app under test.
 */
interface BridgeSession {

    /**
     * Reports available unless a session overrides this.
     */
    fun isAvailable(): Boolean = true

    /**
     * Brings the channel up for the device [udid].
     */
    fun connect(udid: String)

    fun disconnect()

    /**
     * Timing measurements of the channel; empty by default.
     */
    fun getTimings(): Map<String, Long> = emptyMap()

    fun getErrorMessage(): String? = null

    fun reset() {}

    /**
     * This hook and the two around it do nothing unless a session overrides them.
     */
    fun onEvent(event: String?) {}

    fun logMessage(message: String) {}
}
