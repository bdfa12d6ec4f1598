/*
 * Builds IosSession instances for the different iOS driver modes and wires each one to its
 * bridges, event buffer, token and acceptance condition. createSession switches on the mode: the
 * in-app SDK mode goes through createSessionWithOptions on the SDK port, and other modes wrap the
 * given bridge directly. createSessionWithOptions and createCallbackSession build a
 * SwitchCondition first. They then build a SelectingSession over the HTTP or callback session and
 * the starter's driver, plus a WdaFallbackRunner that records into the EventBuffer handed to the
 * session. createDeviceSession skips the condition and token and uses the device session itself as
 * the bridge.
 */
package app.ios.wda

import java.io.File

object IosSessionFactory {
    fun createSession(
        udid: String,
        logFile: File?,
        timeoutMillis: Long,
        driverMode: IosDriverMode,
        driver: BridgeSession,
        deviceName: String? = null,
    ): IosSession {
        return when (driverMode) {
            // Only the SDK port and label are passed, so every other option takes its default,
            // including a token from TokenFactory.make(udid) and ResourceCache.getInstance().
            IosDriverMode.IN_APP_SDK -> createSessionWithOptions(
                udid = udid,
                logFile = logFile,
                timeoutMillis = timeoutMillis,
                port = IosSession.inAppSdkPort(),
                label = deviceName,
            )
            else -> {
                // Any other mode uses the caller's driver as the bridge and omits executor, port,
                // events and condition.
                IosSession(
                    udid = udid,
                    bridge = driver,
                    logFile = logFile,
                    label = deviceName,
                    entriesProvider = { ListLoader.load(udid) },
                    timeoutMillis = timeoutMillis,
                )
            }
        }
    }

    fun createSessionWithOptions(
        udid: String,
        logFile: File?,
        timeoutMillis: Long,
        port: Int,
        resolver: TemplateResolver? = null,
        executor: ShellExecutor = DefaultCommandRunner,
        label: String? = null,
        wdaStarter: IosWdaBackgroundStarter? = null,
        startWarm: Boolean = false,
        cache: ResourceCache = ResourceCache.getInstance(),
        eventSink: EventSink = EventSink.default(),
        onOutput: (String) -> Unit = { _ -> },
        token: String = TokenFactory.make(udid),
        policy: SwitchCondition.Policy = SwitchCondition.Policy.default(),
        interpolator: Interpolator = Interpolator.default(),
    ): IosSession {
        // Without a resolver, one is built on the same token, so the resolver and the
        // DriverSession below share it.
        val effectiveResolver = resolver ?: MapTemplateResolver(token = token)
        // Built before the DriverSession because that session's accepts lambda captures this
        // condition; resolveString and isResolved close over the executor and resolver chosen
        // here.
        val condition = SwitchCondition(
            policy = policy,
            udid = udid,
            interpolator = interpolator,
            resolveString = { resolveString(executor, udid, it) },
            isResolved = { isResolved(effectiveResolver, udid, it) },
            onOutput = onOutput,
        )
        val httpSession = DriverSession(
            port = port,
            resolver = effectiveResolver,
            eventSink = eventSink,
            token = token,
            accepts = { u, t -> isAccepted(condition, u, t) },
        )
        val eventBuffer = EventBuffer()
        // Shadows the parameter: an injected starter is used as is, otherwise the cache supplies
        // one for this udid and executor.
        val wdaStarter = wdaStarter ?: cache.get(udid, executor)
        // The starter is handed to cache.request only when startWarm is true.
        if (startWarm) {
            cache.request(udid, wdaStarter)
        }
        val selectingBridge = SelectingSession(httpSession, wdaStarter.driver, condition)
        // The same EventBuffer goes to the runner and to the session, so what the runner records
        // lands in the buffer the session holds.
        val deviceBridge = buildDriver(udid, httpSession, token, eventBuffer)
        return IosSession(
            udid = udid,
            executor = executor,
            bridge = selectingBridge,
            deviceBridge = deviceBridge,
            logFile = logFile,
            label = label,
            entriesProvider = { ListLoader.load(udid) },
            timeoutMillis = timeoutMillis,
            port = port,
            waitForDevice = true,
            events = eventBuffer,
            token = token,
            starter = wdaStarter,
            onOutput = onOutput,
            condition = condition,
        )
    }

    fun createCallbackSession(
        udid: String,
        logFile: File?,
        timeoutMillis: Long,
        port: Int,
        deviceName: String? = null,
        onOutput: (String) -> Unit = { _ -> },
        policy: SwitchCondition.Policy = SwitchCondition.Policy.default(),
        token: String = TokenFactory.make(udid),
        executor: ShellExecutor = DefaultCommandRunner,
        callback: DriverSession = DriverSession(port = port, token = token),
        wdaStarter: IosWdaBackgroundStarter = IosWdaBackgroundStarter.createDefault(udid),
        sleeper: (Long) -> Unit = { Thread.sleep(it) },
    ): IosSession {
        // Rejects blank ids and the literal "booted": "", "  " or "booted" throw
        // IllegalArgumentException before anything is built.
        require(udid.isNotBlank() && udid != "booted") {
            "Physical iOS UDID must be a real device identifier, not 'booted'"
        }
        val condition = SwitchCondition(
            policy = policy,
            udid = udid,
            onOutput = onOutput,
        )
        val eventBuffer = EventBuffer()
        // Here the callback DriverSession takes the place of the HTTP session, and the condition
        // is built without a resolver or interpolator.
        val selectingBridge = SelectingSession(callback, wdaStarter.driver, condition)
        // Leaves autoStart at its default, whereas buildDriver sets it to false.
        val deviceBridge = WdaFallbackRunner(
            start = { callback.name() },
            onError = { callback.reset() },
            udid = udid,
            label = token,
            onEvent = { eventBuffer.record(it) },
            nameProvider = { TemplateRenderer.render(callback.name(), token, params = callback.params()) },
        )
        // No port is passed; request acceptance is delegated to callback.accepts for this udid.
        return IosSession(
            udid = udid,
            executor = executor,
            bridge = selectingBridge,
            deviceBridge = deviceBridge,
            logFile = logFile,
            label = deviceName,
            sleeper = sleeper,
            timeoutMillis = timeoutMillis,
            port = null,
            waitForDevice = true,
            events = eventBuffer,
            token = token,
            starter = wdaStarter,
            onOutput = onOutput,
            condition = condition,
            acceptsRequest = { callback.accepts(udid, it) },
        )
    }

    fun createDeviceSession(
        udid: String,
        logFile: File?,
        timeoutMillis: Long,
        deviceSession: IosDeviceSession,
        label: String? = null,
    ): IosSession {
        require(udid.isNotBlank() && udid != "booted") {
            "Physical iOS UDID must be a real device identifier, not 'booted'"
        }
        val queryEngine = QueryEngine()
        // start reads the device session's current base URL, and onError asks the device session
        // to refresh it.
        val deviceBridge = WdaFallbackRunner(
            start = { deviceSession.currentBaseUrl },
            onError = { deviceSession.refreshBaseUrl() },
            udid = udid,
            config = WdaSessionConfig(udid = udid, bridge = deviceSession),
        )
        // The device session is the bridge itself; no condition, token or event buffer is
        // attached, and the executor is fixed to DefaultCommandRunner.
        return IosSession(
            udid = udid,
            executor = DefaultCommandRunner,
            bridge = deviceSession,
            deviceBridge = deviceBridge,
            queryEngine = queryEngine,
            logFile = logFile,
            label = label,
            timeoutMillis = timeoutMillis,
        )
    }

    private fun buildDriver(udid: String, httpSession: DriverSession, token: String, eventBuffer: EventBuffer): WdaFallbackRunner =
        WdaFallbackRunner(
            start = { httpSession.name() },
            onError = { httpSession.reset() },
            udid = udid,
            label = token,
            autoStart = false,
            onEvent = { eventBuffer.record(it) },
            nameProvider = { TemplateRenderer.render(httpSession.name(), token, params = httpSession.params()) },
        )

    /**
     * Acceptance checks coming from the DriverSession always pass logAcceptance = true.
     */
    private fun isAccepted(condition: SwitchCondition, udid: String, token: String): Boolean =
        condition.isAccepted(udid, token, logAcceptance = true)

    private fun isResolved(resolver: TemplateResolver, udid: String, token: String): Boolean =
        resolver.resolve(udid, token) is ResolveResult.Resolved

    /**
     * Goes through Interpolator.resolve with the shell executor, not through the interpolator
     * instance given to the condition.
     */
    private fun resolveString(executor: ShellExecutor, udid: String, token: String): String =
        Interpolator.resolve(executor, udid, token)

}
