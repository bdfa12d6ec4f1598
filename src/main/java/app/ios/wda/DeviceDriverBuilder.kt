package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.util.ProcessRunner
import java.io.File
import kotlin.time.Duration.Companion.minutes

/**
 * Builds the bundled `DevScenarioDriver` UI-test bundle for a **physical** iOS device via
 * `xcodebuild build-for-testing`, producing the signed test artifacts that are later run with
 * `xcodebuild test-without-building`.
 */
object DeviceDriverBuilder : AppInstaller {
    /** Wall-clock budget for the device build. */
    private val BUILD_TIMEOUT = 5.minutes

    override fun install(projectDir: File, derivedDataDir: File, config: LaunchConfig) {
        // Derived data goes here, so the directory is created before xcodebuild runs.
        derivedDataDir.mkdirs()
        val cmd = mutableListOf<String>()
        cmd.add(ProcessRunner.resolveCommand("xcodebuild"))
        cmd.addAll(
            listOf(
                "-project", "DevtoolIosWda.xcodeproj",
                "-scheme", "DevScenarioDriver",
                "-configuration", "Release",
                "-sdk", "iphoneos",
                // Generic destination builds the device slice without a specific device id; the
                // test run is bound to the real device at run time via `-destination id=`.
                "-destination", "generic/platform=iOS",
                "-derivedDataPath", derivedDataDir.absolutePath,
                // Let Xcode create/refresh provisioning profiles with the user's signing team.
                "-allowProvisioningUpdates", "build-for-testing",
                "CODE_SIGNING_ALLOWED=YES",
                "CODE_SIGN_STYLE=Automatic",
                "DEVELOPMENT_TEAM=${config.developmentTeam}",
                "SUPPORTED_PLATFORMS=iphoneos iphonesimulator",
            ),
        )

        // Only appended when set; otherwise the project's own bundle identifier applies.
        config.bundleId?.let { cmd.add("PRODUCT_BUNDLE_IDENTIFIER=$it") }
        val result =
            ProcessRunner.runBlocking(cmd, cwd = projectDir, timeout = BUILD_TIMEOUT, redirectErrorStream = true)
        // The message keeps only the last 4000 characters of output, where xcodebuild reports the
        // failing step, so the exception stays bounded.
        if (!result.isSuccess) {
            throw E2eExecutionException(
                "xcodebuild build-for-testing for iOS device failed (exit=${result.exitCode}). " +
                    "Output:\n${result.combinedOutput.takeLast(4000)}",
            )
        }
    }
}
