/*
 * Bundles one device session's collaborators and settings as read-only properties, with defaults
 * for all but the udid, bridge, log file and timeout. The default acceptsRequest accepts only a
 * request equal to token, so with no token it accepts none.
 */
package app.ios.wda

import java.io.File

/** A session on one iOS device, as [IosSessionFactory] assembles it. */
class IosSession(
    val udid: String,
    val bridge: BridgeSession,
    val logFile: File?,
    val timeoutMillis: Long,
    val label: String? = null,
    val executor: ShellExecutor = DefaultCommandRunner,
    val deviceBridge: DeviceBridge? = null,
    val queryEngine: QueryEngine = QueryEngine(),
    val entriesProvider: () -> List<IosSimulatorHandle> = { emptyList() },
    val port: Int? = null,
    val waitForDevice: Boolean = false,
    val events: EventBuffer = EventBuffer(),
    val token: String? = null,
    val starter: IosWdaBackgroundStarter? = null,
    val onOutput: (String) -> Unit = {},
    val condition: SwitchCondition? = null,
    val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    val acceptsRequest: (String) -> Boolean = { it == token },
) {
    // The port is a fixed constant, not probed.
    companion object {
        /** The in-app SDK listens beside the runner's 22087. */
        fun inAppSdkPort(): Int = 22088
    }
}

object ListLoader {
    fun load(udid: String): List<IosSimulatorHandle> = IosSimulatorLister().listDevices()
}
