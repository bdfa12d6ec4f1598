package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File

/** The simulator runner process that this adapter launched, with its log under `<dataDir>/logs`. */
internal class DriverProcess(
    private val dataDir: File,
    private val launcher: ProcessLauncher,
) {
    @Volatile
    private var process: Process? = null

    @Volatile
    private var logFile: File? = null

    fun launch(bundle: RunnerBundle, udid: String, port: Int) {
        stop()
        val log = File(dataDir, "logs/wda-${ProcessTools.safeName(udid)}.log")
        logFile = log
        process = launcher.launch(bundle.projectDir, bundle.xctestrun, udid, port, log)
    }

    fun stop() {
        val running = process
        process = null
        running?.let { ProcessTools.stopProcess(it) }
    }

    /** Adopts a runner that already answers: an old exit no longer counts. */
    fun markRunning() {
        if (process?.isAlive != true) process = null
    }

    /** Why the launched runner is gone, or null while it runs (or none was launched). */
    fun exitStatus(): String? =
        process?.takeIf { !it.isAlive }?.let { ProcessExitDescriber.describe(it, logFile) }

    fun launchFailure(): Exception? =
        exitStatus()?.let { E2eExecutionException("The Dev Scenario Driver launch failed. $it") }

    fun logFile(): File? = logFile
}
