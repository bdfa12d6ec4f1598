package app.ios.wda

import java.io.File

/** Captures the screen under an optional name; the caller hands it in, or [simulator] gives the one for a simulator. */
fun interface ScreenshotTaker {
    fun capture(name: String?)

    companion object {
        /** Saves simulator [udid]'s screen as `<folder>/<name>.png` (`screenshot.png` without a name) with `simctl io`. */
        fun simulator(udid: String, folder: File, shell: ShellExecutor = DefaultCommandRunner): ScreenshotTaker = ScreenshotTaker { name ->
            shell.exec("io", udid, "screenshot", File(folder, "${name ?: "screenshot"}.png").absolutePath)
        }
    }
}
