package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File

/**
 * The [BridgeSession] for a real iPhone/iPad, reached over the device's CoreDevice tunnel.
 *
 * [connect] resolves the tunnel host for the device, reuses an already-ready
 * driver whose version matches the source version, and otherwise builds the runner
 * with [runnerBuilder], launches it with [launcher] and polls until it is ready
 * ([awaitReady]). Phase durations are exposed through [getTimings].
 */
class IosDeviceSession(
    private val logDir: File = IosDriverHome.wdaDir,
    private val port: Int = 22087,
    private val launcher: ProcessLauncherWithConfig = XcodeTestRunner,
    appInstaller: AppInstaller = DeviceDriverBuilder,
    private val tunnelResolver: StringConverter = CoreDeviceTunnelResolver(),
    private val teamIdProvider: () -> LaunchConfig? = { IosTeamId.resolveSigningConfig() },
    private val readyCheck: (String) -> Boolean = WdaStatusProbe::isServerUp,
    private val driverVersionProvider: (String) -> String? = WdaStatusProbe::fetchDriverVersion,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val maxAttempts: Int = 240,
    private val derivedDataDir: File? = null,
) : BridgeSession {

    @Volatile
    private var xcodebuildProcess: Process? = null

    @Volatile
    private var udid: String? = null

    @Volatile
    private var timings: Map<String, Long> = emptyMap()

    @Volatile
    private var consoleLogFile: File? = null

    // Exit description computed for a dead runner process, cached per process.
    @Volatile
    private var cachedExitReason: Pair<Process, String>? = null

    private val runnerBuilder = IosDriverRunnerBuilder(logDir, derivedDataDir, appInstaller)

    @Volatile
    private var baseUrl: String? = null

    val currentBaseUrl: String
        get() = checkNotNull(baseUrl) { "Call connect() before reading currentBaseUrl" }

    /**
     * Re-resolves the tunnel host for the current device and updates the base URL.
     * Returns null when no device is connected or the tunnel cannot be resolved.
     */
    fun refreshBaseUrl(): String? {
        val currentUdid = udid ?: return null
        val tunnelHost = runCatching { tunnelResolver.convert(currentUdid) }.getOrNull() ?: return null
        val url = buildHttpUrl(tunnelHost, port)
        baseUrl = url
        return url
    }

    override fun connect(udid: String) {
        require(udid.isNotBlank()) { "iOS physical-device UDID must not be blank" }
        val phaseTimings = PhaseTimings()
        val tunnelHost = phaseTimings.measure("tunnelResolveMs") { tunnelResolver.convert(udid) }
            ?: throw E2eExecutionException(
                "CoreDevice tunnel for $udid is not connected. Make sure the iPhone is " +
                    "USB-attached, unlocked, trusted, and shows up in `xcrun devicectl list " +
                    "devices` with tunnelState=connected."
            )
        val url = buildHttpUrl(tunnelHost, port)
        // Set before the reuse check so currentBaseUrl is valid on both the reuse and launch
        // paths.
        baseUrl = url

        // Reuse a driver that is already ready and matches the source version;
        // otherwise rebuild the runner and relaunch it.
        if (isReusable(url)) {
            val running = xcodebuildProcess
            // Drop a dead process reference so getErrorMessage does not report an old exit for a
            // driver that still answers.
            if (running?.isAlive != true) xcodebuildProcess = null
            // Needed on the reuse path too, so refreshBaseUrl can re-resolve the tunnel.
            this.udid = udid
            timings = phaseTimings.snapshot()
            return
        }

        // Only required when rebuilding; a reusable driver skips signing entirely.
        val teamId = teamIdProvider()
            ?: throw E2eExecutionException(
                "Running on a physical iPhone needs your Apple Developer Team ID to sign the " +
                    "test runner. Enter it in Settings › Devices › Setup › Apple Team ID (it's " +
                    "in Xcode › Settings › Accounts), or set DEVSCENARIO_IOS_DEVELOPMENT_TEAM."
            )

        val built = phaseTimings.measure("bundleBuildMs") { runnerBuilder.build(teamId) }

        val consoleFile = File(logDir, "logs/wda-device-${ProcessTools.safeName(udid)}.log")
        // Stop any live previous runner before launching another on the same port.
        xcodebuildProcess?.takeIf { it.isAlive }?.let { ProcessTools.stopProcess(it) }
        consoleLogFile = consoleFile
        xcodebuildProcess = phaseTimings.measure("xcodebuildLaunchMs") {
            launcher.launch(built.projectDir, built.xctestrun, udid, port, teamId, consoleFile)
        }
        this.udid = udid

        awaitReady(udid, url, consoleFile, phaseTimings)
    }

    // A ready driver is reusable only if it reports a version that matches the
    // source version (when one is known).
    private fun isReusable(url: String): Boolean {
        // Not ready means never reusable. An unknown installed version is rejected, while an
        // unknown source version accepts any installed one.
        if (!readyCheck(url)) return false
        val installedVersion = driverVersionProvider(url)
        val sourceVersion = WdaStatusProbe.readDriverVersionFromSource()
        return installedVersion != null && (sourceVersion == null || installedVersion == sourceVersion)
    }

    private fun awaitReady(udid: String, url: String, consoleLog: File, phaseTimings: PhaseTimings) {
        val started = System.nanoTime()
        // With the defaults, 240 attempts at 500 ms give about 120 s.
        for (attempt in 0 until maxAttempts) {
            if (readyCheck(url)) {
                phaseTimings.markSince("awaitReadyMs", started)
                timings = phaseTimings.snapshot()
                return
            }
            val runner = xcodebuildProcess
            // Fail fast with the log tail once the runner has exited instead of waiting out the
            // timeout.
            if (runner != null && !runner.isAlive) {
                val tail = ProcessTools.tailOf(consoleLog)
                throw E2eExecutionException(
                    buildString {
                        append("xcodebuild test-without-building exited (exit=${runner.exitValue()}) ")
                        append("before the iOS driver became ready. Log: $consoleLog")
                        if (!tail.isNullOrBlank()) append("\n--- log tail ---\n").append(tail)
                    }
                )
            }
            // No sleep after the final attempt.
            if (attempt < maxAttempts - 1) sleeper(READY_CHECK_INTERVAL_MS)
        }
        val tail = ProcessTools.tailOf(consoleLog)
        throw E2eExecutionException(
            buildString {
                append("Dev Scenario Driver did not become ready at $url on physical device $udid ")
                // Integer division: 240 * 500 / 1000 = 120s.
                append("(timed out after ${maxAttempts * READY_CHECK_INTERVAL_MS / 1000}s)")
                if (!tail.isNullOrBlank()) append("\n--- log tail ---\n").append(tail)
            }
        )
    }

    override fun getErrorMessage(): String? {
        val process = xcodebuildProcess ?: return null
        if (process.isAlive) return null
        // Identity check so a relaunched process gets a fresh description.
        cachedExitReason?.takeIf { it.first === process }?.let { return it.second }
        val reason = ProcessExitDescriber.describe(process, consoleLogFile)
        cachedExitReason = process to reason
        return reason
    }

    override fun reset() {
        val process = xcodebuildProcess
        // Cleared before stopping so readers see no process rather than one being torn down.
        xcodebuildProcess = null
        process?.let { ProcessTools.stopProcess(it) }
        udid = null
        baseUrl = null
    }

    override fun getTimings(): Map<String, Long> = timings

    // Stops the runner this session launched.
    override fun disconnect() = reset()

    companion object {
        private const val READY_CHECK_INTERVAL_MS = 500L
    }
}
