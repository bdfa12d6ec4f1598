package app.ios.wda

import java.io.File

/**
 * Creates a session through [IosSessionFactory] with the remaining options
 * left at their defaults.
 */
fun IosSession.Companion.createSession(
    simulatorUdid: String = "booted",
    logFile: File? = null,
    startupTimeoutMs: Long = 5000L,
    port: Int = inAppSdkPort(),
    appBundleId: String? = null,
    onError: (String) -> Unit = { },
    policy: SwitchCondition.Policy = SwitchCondition.Policy.default(),
): IosSession = IosSessionFactory.createSessionWithOptions(
    simulatorUdid, logFile, startupTimeoutMs, port,
    label = appBundleId,
    onOutput = onError, policy = policy,
)

/**
 * Creates a callback session for [simulatorUdid] through [IosSessionFactory].
 */
fun IosSession.Companion.createStream(
    simulatorUdid: String,
    logFile: File? = null,
    startupTimeoutMs: Long = 5000L,
    inspectorPort: Int = 7756,
    appBundleId: String? = null,
    onError: (String) -> Unit = { },
    policy: SwitchCondition.Policy = SwitchCondition.Policy.default(),
): IosSession = IosSessionFactory.createCallbackSession(
    simulatorUdid, logFile,
    startupTimeoutMs, inspectorPort,
    appBundleId,
    onError, policy,
)
