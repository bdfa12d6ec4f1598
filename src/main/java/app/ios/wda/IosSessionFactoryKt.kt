package app.ios.wda

import java.io.File

/**
 * Creates a session through [IosSessionFactory] with the Safari inspector
 * opened automatically and the remaining options left at their defaults.
 */
fun IosSession.Companion.createSession(
    simulatorUdid: String = "booted",
    bridgeBinary: File? = null,
    startupTimeoutMs: Long = 5000L,
    driver: Int = defaultKind(),
    appBundleId: String? = null,
    onError: (String) -> Unit = { },
    switchConditionBuilder: SwitchCondition.Builder = SwitchCondition.Builder.defaultCondition(),
): IosSession = IosSessionFactory.createSessionWithOptions(
    simulatorUdid, bridgeBinary, startupTimeoutMs, driver,
    appBundleId = appBundleId,
    autoOpenSafariInspector = true,
    onError = onError, switchConditionBuilder = switchConditionBuilder,
)

/**
 * Creates a callback session for [simulatorUdid] through [IosSessionFactory].
 */
fun IosSession.Companion.createStream(
    simulatorUdid: String,
    bridgeBinary: File? = null,
    startupTimeoutMs: Long = 5000L,
    inspectorPort: Int = 7756,
    appBundleId: String? = null,
    onError: (String) -> Unit = { },
    switchConditionBuilder: SwitchCondition.Builder = SwitchCondition.Builder.defaultCondition(),
): IosSession = IosSessionFactory.createCallbackSession(
    simulatorUdid, bridgeBinary,
    startupTimeoutMs, inspectorPort,
    appBundleId,
    onError, switchConditionBuilder,
)
