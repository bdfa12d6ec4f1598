package app.ios.wda

import ge.devtool.app.util.ProcessRunner
import java.io.File

/**
 * Production launcher that runs `xcodebuild test-without-building` as a real subprocess.
 *
 * Output is appended to `logFile` for diagnostics.
 */
internal object XcodeTestRunner : ProcessLauncherWithConfig {
    override fun launch(
        workingDir: File,
        xctestrunFile: File,
        deviceId: String,
        port: Int,
        config: LaunchConfig,
        logFile: File,
    ): Process {
        // appendTo needs the parent directory to exist; a bare file name has no parent and skips
        // this.
        logFile.parentFile?.mkdirs()
        val cmd =
            listOf(
                ProcessRunner.resolveCommand("xcodebuild"),
                "test-without-building",
                "-xctestrun", xctestrunFile.absolutePath,
                "-destination", "platform=iOS,id=$deviceId",
                // Lets Xcode (re)provision the runner's profile.
                "-allowProvisioningUpdates",
            )
        // Stderr is merged into the same log file as stdout.
        val builder = ProcessBuilder(cmd)
            .directory(workingDir)
            .redirectErrorStream(true)
            // append mode: multiple sessions accumulate
            .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))
        // Replaces the inherited PATH for the subprocess.
        builder.environment()["PATH"] = ProcessRunner.searchPath()
        // Port for the test runner to listen on.
        builder.environment()["TEST_RUNNER_PORT"] = port.toString()
        // Signing team for the test runner.
        builder.environment()["DEVELOPMENT_TEAM"] = config.developmentTeam
        // Returns without waiting; the caller owns the running process and its shutdown.
        return builder.start()
    }
}
