package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.minutes

/**
 * Builds the bundled `DevScenarioDriver` UI-test bundle for the **iOS Simulator** via a single
 * unsigned `xcodebuild build-for-testing`. Only supported on macOS.
 */
internal object SimulatorDriverBuilder : FileCopier {
    override fun copy(projectDir: File, derivedDataDir: File) {
        // Checked before spawning anything, so non-macOS hosts get a clear message instead of a
        // missing-command failure.
        val os = System.getProperty("os.name")
        if (!os.contains("Mac", ignoreCase = true)) {
            throw E2eExecutionException(
                "Dev Scenario Driver can only be built on macOS with Xcode installed",
            )
        }

        // Bounded at 5 minutes; stderr is merged so a failure message carries the whole build log.
        val result =
            ProcessRunner.runBlocking(
                listOf(
                    "xcodebuild",
                    "-project", "DevtoolIosWda.xcodeproj",
                    "-scheme", "DevScenarioDriver",
                    "-configuration", "Release",
                    "-sdk", "iphonesimulator",
                    "-derivedDataPath", derivedDataDir.absolutePath,
                    "build-for-testing",
                    // Unsigned so the simulator can run it without a signing certificate.
                    "CODE_SIGNING_ALLOWED=NO",
                    "CODE_SIGNING_REQUIRED=NO",
                ),
                cwd = projectDir,
                timeout = 5.minutes,
                redirectErrorStream = true,
            )
        if (!result.isSuccess) {
            throw E2eExecutionException(
                result.combinedOutput.ifBlank { "Failed to build Dev Scenario Driver" },
            )
        }
    }
}
