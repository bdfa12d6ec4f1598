package app.ios.wda

import java.nio.file.Path

/** Wipes an installed app's data; the caller hands it in, or [simulator] gives the one for a simulator. */
fun interface AppDataManager {
    fun clear(bundleId: String)

    companion object {
        /**
         * Empties the app's data container on simulator [udid], as `simctl get_app_container` names it,
         * with [SandboxReset.cleanSandbox]: the container manager's metadata and the standard folders stay.
         */
        fun simulator(udid: String, shell: ShellExecutor = DefaultCommandRunner): AppDataManager = AppDataManager { bundleId ->
            val container = shell.exec("get_app_container", udid, bundleId, "data").trim()
            SandboxReset.cleanSandbox(Path.of(container), emptyList())
        }
    }
}
