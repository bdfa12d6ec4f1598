package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File

/** A built runner: its Xcode project folder, the `.xctestrun` that launches it and its `-Runner.app`. */
internal data class RunnerBundle(
    val projectDir: File,
    val xctestrun: File,
    val file: File,
) {
    companion object {
        /** [explicit], else the runner project found above the working directory. */
        fun projectDir(explicit: File?): File =
            explicit ?: WdaStatusProbe.findRepoRoot()
                ?: throw E2eExecutionException(
                    "Dev Scenario Driver project (driver/ios/src/iosWdaRunner) not found above ${System.getProperty("user.dir")}",
                )

        /** The runner that xcodebuild left under [derivedDataDir]'s Build/Products. */
        fun built(projectDir: File, derivedDataDir: File): RunnerBundle {
            val products = File(derivedDataDir, "Build/Products")
            val app = products.walkTopDown().firstOrNull { it.isDirectory && it.name.endsWith("-Runner.app") }
            val xctestrun = products.listFiles { f -> f.name.endsWith(".xctestrun") }?.minOrNull()
            if (app == null || xctestrun == null) {
                throw E2eExecutionException("xcodebuild left no Dev Scenario Driver runner under $derivedDataDir")
            }
            return RunnerBundle(projectDir, xctestrun, app)
        }
    }
}

/**
 * The simulator runner, built into `<dataDir>/derived-data-sim` with [fileCopier] on every call (xcodebuild
 * builds incrementally), so a changed source gives a changed bundle.
 */
internal class BundleResolver(
    private val dataDir: File,
    private val stateFile: File?,
    private val fileCopier: FileCopier,
) {
    fun resolve(): RunnerBundle {
        val project = RunnerBundle.projectDir(stateFile)
        val derived = File(dataDir, "derived-data-sim")
        fileCopier.copy(project, derived)
        return RunnerBundle.built(project, derived)
    }
}

/** The device runner, signed for the given team: built with [appInstaller] on every call. */
internal class IosDriverRunnerBuilder(
    private val dataDir: File,
    private val derivedDataDir: File?,
    private val appInstaller: AppInstaller,
) {
    fun build(team: LaunchConfig): RunnerBundle {
        val project = RunnerBundle.projectDir(null)
        val derived = derivedDataDir ?: File(dataDir, "derived-data-device")
        appInstaller.install(project, derived, team)
        return RunnerBundle.built(project, derived)
    }
}
