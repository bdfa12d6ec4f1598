package app.ios.wda

import java.io.File

/**
 * Creates a session through [IosSessionFactory] with the remaining options
 * left at their defaults.
 */
fun IosSession.Companion.createSession(
    simulatorUdid: String = "booted",
    bridgeBinary: File? = null,
    startupTimeoutMs: Long = 5000L,
    driver: Int = inAppSdkPort(),
    appBundleId: String? = null,
    onError: (String) -> Unit = { },
    switchConditionBuilder: SwitchCondition.Policy = SwitchCondition.Policy.default(),
): IosSession = IosSessionFactory.createSessionWithOptions(
    simulatorUdid, bridgeBinary, startupTimeoutMs, driver,
    label = appBundleId,
    onOutput = onError, policy = switchConditionBuilder,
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
    switchConditionBuilder: SwitchCondition.Policy = SwitchCondition.Policy.default(),
): IosSession = IosSessionFactory.createCallbackSession(
    simulatorUdid, bridgeBinary,
    startupTimeoutMs, inspectorPort,
    appBundleId,
    onError, switchConditionBuilder,
)
