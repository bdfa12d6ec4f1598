package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.storage.AppLogger
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * [BridgeSession] for the iOS Dev Scenario Driver (a WebDriverAgent runner) on a simulator.
 *
 * On [connect] the runner bundle is resolved and fingerprinted. The runner is
 * reinstalled only when the fingerprint recorded for the simulator differs or
 * its app container is missing; it is then launched and GET /status is polled
 * until the driver answers. A runner already verified for the same simulator
 * is reused after a single status probe.
 */
class IosWdaManager(
    private val commandRunner: ShellExecutor = DefaultCommandRunner,
    private val baseUrl: String = "http://localhost:22087",
    private val dataDir: File = IosDriverHome.wdaDir,
    processLauncher: ProcessLauncher = XcodebuildLauncher,
    // Whether a driver answers GET /status at the given base URL; injectable for tests.
    private val serverReachable: (String) -> Boolean = defaultHealthCheck,
    // Driver version reported by the listener at [baseUrl], compared with the
    // version read from [stateFile].
    private val driverVersionLookup: (String) -> String? = WdaStatusProbe::fetchDriverVersion,
    // Simulator udid the listener at [baseUrl] is serving, or null when unknown.
    // When not given, [fetchUdid] is used under the default health check and no
    // lookup is made otherwise.
    runningUdidOverride: ((String) -> String?)? = null,
    private val sleeper: (Long) -> Unit = Thread::sleep,
    private val readyAttempts: Int = 60,
    // Where the expected driver version is read from.
    private val stateFile: File? = null,
    fileCopier: FileCopier = SimulatorDriverBuilder,
) : BridgeSession {

    /**
     * With an injected health check and no override, the owner lookup always returns null, so
     * checkPortOwner never throws.
     */
    private val runningUdidProvider: (String) -> String? = runningUdidOverride
        ?: if (serverReachable === defaultHealthCheck) WdaStatusProbe::fetchUdid else { _: String -> null }

    @Volatile
    var driverMetricsMs: Map<String, Long> = emptyMap()
        private set

    override fun getTimings(): Map<String, Long> = driverMetricsMs

    private val bundleResolver = BundleResolver(dataDir, stateFile, fileCopier)
    private val driverProcess = DriverProcess(dataDir, processLauncher)
    private val lock = Any()
    @Volatile
    private var udid: String? = null
    // The udid this adapter last put behind a running, healthy Dev Scenario
    // Driver, paired with the fingerprint it was installed at. A later
    // [connect] for the same udid reuses it after one /status probe.
    @Volatile
    private var verifiedRunner: VerifiedRunner? = null

    override fun connect(udid: String) {
        synchronized(lock) {
            if (udid.isBlank()) {
                throw IllegalArgumentException("iOS simulator UDID must not be blank")
            }
            this.udid = udid
            val timer = PhaseTimings()

            val exited = driverProcess.exitStatus()
            // If no runner was verified, an exit status changes nothing: the reuse branch below
            // finds no verified runner and falls through.
            if (exited != null && verifiedRunner != null) {
                // The driver exited since it was last verified; go through the full check.
                AppLogger.w("IosWdaManager", "Dev Scenario Driver exited ($exited); restarting")
            } else {
                // Reuse the runner verified for this simulator while it still answers.
                val verified = verifiedRunner
                if (verified != null && verified.udid == udid && timer.measure("statusProbeMs") { isReady(udid) }) {
                    driverMetricsMs = timer.snapshot()
                    return
                }
            }
            // Cleared before the full check so that a failure below leaves nothing for the next
            // connect to reuse.
            verifiedRunner = null

            val bundle = timer.measure("resolveBundleMs") { bundleResolver.resolve() }
            val fingerprint = timer.measure("fingerprintMs") { FingerprintStore.hashFile(bundle.file) }
            val installed = timer.measure("installedProbeMs") {
                // The container is probed only when the fingerprint matches. A failing
                // get_app_container counts as a missing container.
                readFingerprint(udid) == fingerprint && hasAppContainer(udid)
            }
            // The runner is installed and already answering, so it is adopted without a relaunch.
            if (installed && timer.measure("statusProbeMs") { isReady(udid) }) {
                driverProcess.markRunning()
            } else {
                // Reinstall when the fingerprint changed or the runner is gone;
                // otherwise only (re)launch the installed runner.
                timer.measure("installMs") { installStep(udid, bundle, fingerprint, installed) }
                timer.measure("launchMs") { driverProcess.launch(bundle, udid, getPort()) }
                awaitReady(udid, timer)
            }
            // Reached only after a successful probe or awaitReady. Any exception above leaves
            // verifiedRunner null.
            verifiedRunner = VerifiedRunner(udid, fingerprint)
            driverMetricsMs = timer.snapshot()
        }
    }

    /**
     * Whether the listener at [baseUrl] answers /status, serves this simulator
     * (see [checkPortOwner]) and, when an expected driver version can be read
     * from [stateFile], reports that same version.
     */
    private fun isReady(udid: String): Boolean {
        if (!serverReachable(baseUrl)) return false
        checkPortOwner(udid)
        // With no readable expected version, reachability and the owner check decide readiness.
        val expected = WdaStatusProbe.readDriverVersionFromSource(stateFile) ?: return true
        val actual = driverVersionLookup(baseUrl)
        // A null version means the listener did not report one.
        return actual != null && actual == expected
    }

    // Stops any running runner; installs the bundle and records its fingerprint
    // unless the same fingerprint is already installed.
    private fun installStep(udid: String, bundle: RunnerBundle, fingerprint: String, installed: Boolean) {
        if (!installed) {
            driverProcess.stop()
            // A terminate failure is ignored. An install failure propagates before
            // writeFingerprint, so the next connect reinstalls.
            runCatching {
                commandRunner.exec("terminate", udid, RUNNER_BUNDLE_ID)
            }
            commandRunner.exec("install", udid, bundle.file.absolutePath)
            writeFingerprint(udid, fingerprint)
        } else {
            driverProcess.stop()
            runCatching {
                commandRunner.exec("terminate", udid, RUNNER_BUNDLE_ID)
            }
        }
    }

    // Throws when the listener at [baseUrl] reports serving another simulator.
    private fun checkPortOwner(udid: String) {
        // The literal "booted" names no specific udid, so there is nothing to compare the owner
        // against.
        if (udid == "booted") return
        // A null or blank owner is treated as unknown and accepted.
        val owner = runningUdidProvider(baseUrl)?.takeIf { it.isNotBlank() } ?: return
        if (owner.equals(udid, ignoreCase = true)) return
        throw E2eExecutionException(
            "WDA port ${getPort()} is serving simulator $owner, not $udid: another simulator's Dev Scenario Driver holds the port. Only one simulator at a time can use it; stop the other run first."
        )
    }

    private fun awaitReady(udid: String, timer: PhaseTimings) {
        val start = System.nanoTime()
        // Unlike isReady, this loop checks only reachability and port ownership, not the driver
        // version. Defaults: 60 attempts with 59 sleeps of 500 ms, about 29.5 s of waiting. Each
        // probe can add up to 1 s to connect and 1 s to read.
        repeat(readyAttempts) { attempt ->
            if (serverReachable(baseUrl)) {
                runCatching { checkPortOwner(udid) }.exceptionOrNull()?.let {
                    // Stops the process just launched before rethrowing, so it does not keep
                    // running while the port belongs to another simulator.
                    driverProcess.stop()
                    throw it
                }
                timer.markSince("awaitReadyMs", start)
                driverMetricsMs = timer.snapshot()
                return
            }
            // A launch that already failed is reported at once instead of waiting out the
            // remaining attempts.
            driverProcess.launchFailure()?.let { throw it }
            // There is no sleep after the last attempt.
            if (attempt < readyAttempts - 1) {
                sleeper(500L)
            }
        }
        // The driver log tail, when present and non-blank, is appended to help explain the
        // timeout.
        val logTail = driverProcess.logFile()?.let { ProcessTools.tailOf(it) }
        val message = buildString {
            append("Dev Scenario Driver did not become ready at $baseUrl")
            if (!logTail.isNullOrBlank()) {
                append("\n--- log tail ---\n").append(logTail)
            }
        }
        throw E2eExecutionException(message)
    }

    override fun getErrorMessage(): String? = driverProcess.exitStatus()

    override fun reset() {
        // Forget the verified runner so the next [connect] checks the driver again.
        verifiedRunner = null
    }

    override fun disconnect() {
        // Stop the driver and terminate the runner on the last connected simulator.
        driverProcess.stop()
        verifiedRunner = null
        val current = udid
        // Cleared before terminating. A terminate failure is ignored and disconnect still
        // completes.
        udid = null
        if (current != null) {
            runCatching {
                commandRunner.exec("terminate", current, RUNNER_BUNDLE_ID)
            }
        }
    }

    private fun hasAppContainer(udid: String): Boolean {
        return runCatching {
            commandRunner.exec("get_app_container", udid, RUNNER_BUNDLE_ID, "app")
                .isNotBlank()
        }.getOrDefault(false)
    }

    private fun readFingerprint(udid: String): String? {
        val file = fingerprintFile(udid)
        if (!file.isFile) {
            return null
        }
        // An empty or whitespace-only file counts as no fingerprint, which forces a reinstall.
        return file.readText().trim().ifEmpty { null }
    }

    private fun writeFingerprint(udid: String, fingerprint: String) {
        val file = fingerprintFile(udid)
        file.parentFile.mkdirs()
        file.writeText(fingerprint)
    }

    private fun fingerprintFile(udid: String): File {
        // The udid is hashed into the file name, giving one fingerprint file per simulator and
        // runner bundle under installed/.
        val name = FingerprintStore.hashString(udid) + "-" + RUNNER_BUNDLE_ID + ".sha256"
        return File(dataDir, "installed/$name")
    }

    // Port named in [baseUrl], or 22087 when the URL names none.
    private fun getPort(): Int {
        val url = URL(baseUrl)
        // URL.port is -1 when the URL names no port. A malformed baseUrl throws here.
        return if (url.port > 0) url.port else 22087
    }

    private companion object StatusProbe {
        // Default for serverReachable; compared by identity to pick the udid lookup.
        private val defaultHealthCheck: (String) -> Boolean = { isStatusOk(it) }

        /**
         * Readiness probe: `GET <base>/status` returning 2xx with a body that
         * contains both `"version"` and `"driver"`.
         */
        fun isStatusOk(baseUrl: String): Boolean = try {
            // Trailing slashes are trimmed so the path never becomes "//status".
            val connection = URL(baseUrl.trimEnd('/') + "/status")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 1_000
            connection.readTimeout = 1_000
            try {
                // A refused connection or a timeout throws and is caught below as not ready.
                val ok = connection.responseCode in 200..299
                if (!ok) {
                    false
                } else {
                    connection.inputStream.bufferedReader().use { reader ->
                        val body = reader.readText()
                        // This is a plain substring test on the raw body, not a JSON parse. Both
                        // keys may appear anywhere in it.
                        body.contains("\"version\"") && body.contains("\"driver\"")
                    }
                }
            } finally {
                // Runs on every path, including after an exception while reading the body.
                connection.disconnect()
            }
        } catch (e: Exception) {
            false
        }

    }

    private data class VerifiedRunner(val udid: String, val fingerprint: String)
}

private const val RUNNER_BUNDLE_ID = "com.devscenario.ioswda.xctrunner"
