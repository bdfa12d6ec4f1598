package app.ios.wda

import ge.devtool.app.util.ProcessRunner
import java.io.File

/**
 * Launches `xcodebuild test-without-building` for the WebDriverAgent UI-test bundle.
 *
 * PATH is replaced with [ProcessRunner.searchPath], and SIMCTL_CHILD_PORT passes the port on to the
 * test process.
 *
 * Output is redirected straight to [logFile] via a file redirect (`appendTo`), not a piped
 * reader thread, so destroying the process cannot hang a blocked reader — only the process itself
 * needs cleanup.
 */
internal object XcodebuildLauncher : ProcessLauncher {
    override fun launch(
        repoRoot: File,
        xctestrunFile: File,
        deviceId: String,
        port: Int,
        logFile: File,
    ): Process {
        // Creates the log directory so appendTo can create the file.
        logFile.parentFile?.mkdirs()

        val command =
            listOf(
                ProcessRunner.resolveCommand("xcodebuild"),
                "test-without-building",
                "-xctestrun",
                xctestrunFile.absolutePath,
                "-destination",
                "platform=iOS Simulator,id=$deviceId",
            )

        // stderr is merged into stdout, so both land in the log file in order.
        val builder =
            ProcessBuilder(command)
                .directory(repoRoot)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))

        // This replaces PATH outright; the inherited value is not kept.
        builder.environment()["PATH"] = ProcessRunner.searchPath()
        // simctl passes SIMCTL_CHILD_-prefixed variables into the simulator process with the
        // prefix stripped, so the test sees PORT.
        builder.environment()["SIMCTL_CHILD_PORT"] = port.toString()

        // The caller owns the returned process and must destroy it.
        return builder.start()
    }
}
