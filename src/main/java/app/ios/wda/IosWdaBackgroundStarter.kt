package app.ios.wda

import ge.devtool.app.storage.AppLogger

/**
 * Starts the WDA runner on a background daemon thread ahead of routed steps.
 * [stop] aborts a start that is still in flight.
 */
class IosWdaBackgroundStarter(
    val driver: BridgeSession,
    val fallback: DeviceBridge,
    private val scheduler: ShutdownTaskGroup = ShutdownTaskGroup.getDefault(),
) {
    /** The thread of the most recent start, if any. */
    @Volatile
    @JvmField
    var starter: Thread? = null

    /**
     * Starts the connect without blocking the caller. The thread always unregisters
     * from the shutdown scheduler when it finishes.
     */
    fun startAsync(
        sessionId: String,
        registerWithScheduler: Boolean = true,
        onFinished: (Boolean) -> Unit = { _ -> },
    ): Thread {
        // The connect runs on a daemon thread, so a start still in flight never keeps the JVM
        // alive at exit.
        val thread = Thread(
            {
                try {
                    // runCatching keeps a failed connect inside the thread. It is logged and
                    // reported to onFinished as false.
                    val success = runCatching { driver.connect(sessionId) }
                    if (success.isSuccess) {
                        AppLogger.i(TAG, "WDA runner on $sessionId started ahead of routed steps")
                    }
                    success.exceptionOrNull()?.let {
                        AppLogger.e(TAG, "WDA runner start ahead of routed steps failed on $sessionId", it)
                    }
                    onFinished(success.isSuccess)
                } finally {
                    // This runs even when onFinished throws, so the scheduler never keeps a
                    // finished starter.
                    scheduler.unregister(this@IosWdaBackgroundStarter)
                }
            },
            "wda-background-start-$sessionId",
        ).apply { isDaemon = true }
        // Set before start() so that stop() always sees the thread, even when the start finishes
        // at once.
        starter = thread
        if (registerWithScheduler) {
            scheduler.register(this)
        }
        thread.start()
        return thread
    }

    /**
     * Abort an in-flight background WDA startup. Bounded join: a start that has
     * already finished returns false. Otherwise the session is disconnected and
     * the starting thread interrupted.
     */
    fun stop(joinTimeoutMs: Long = 2_000L): Boolean {
        scheduler.unregister(this)
        // starter is never cleared, so a start that already finished reaches the isAlive check and
        // returns false.
        val inFlight = starter ?: return false
        // A timeout of 0 waits without bound.
        inFlight.join(joinTimeoutMs)
        if (!inFlight.isAlive) return false
        AppLogger.w(TAG, "WDA runner start ahead of routed steps still running at shutdown; stopping it")
        // A disconnect failure is only logged, and the thread is still interrupted.
        runCatching { driver.disconnect() }.onFailure {
            AppLogger.e(TAG, "Stopping the WDA runner start failed", it)
        }
        inFlight.interrupt()
        return true
    }

    companion object {
        fun createRunner(
            deviceId: String,
            runner: ShellExecutor,
            bridge: BridgeSession,
        ): IosWdaBackgroundStarter {
            return IosWdaBackgroundStarter(
                driver = bridge,
                fallback = WdaFallbackRunner(
                    udid = deviceId,
                    config = WdaSessionConfig(
                        udid = deviceId,
                        bridge = bridge,
                        autoStart = false,
                    ),
                ),
            )
        }

        fun createDefault(deviceId: String): IosWdaBackgroundStarter {
            // One session is both the driver and the fallback's endpoint source. A fallback error
            // invalidates the session this starter connects.
            val session = IosDeviceSession()
            return IosWdaBackgroundStarter(
                driver = session,
                fallback = WdaFallbackRunner(
                    start = { session.currentBaseUrl },
                    onError = { _: Exception -> session.reset() },
                    udid = deviceId,
                    config = WdaSessionConfig(
                        udid = deviceId,
                        bridge = session,
                        autoStart = false,
                    ),
                ),
            )
        }

        private const val TAG = "IosWdaFallback"
    }
}
