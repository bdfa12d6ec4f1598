package app.ios.wda

import java.io.File
import java.util.concurrent.TimeUnit

internal object ProcessTools {
    /** [name] with every character that is unsafe in a file name replaced by '_'. */
    fun safeName(name: String): String = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /** Stops [process] and the processes it started. */
    fun stopProcess(process: Process) = process.destroyTree()

    /** The last lines of [file], or null when it can't be read. */
    fun tailOf(file: File, lines: Int = 40): String? =
        runCatching { file.readLines().takeLast(lines).joinToString("\n") }.getOrNull()

    private fun Process.destroyTree() {
        // An already-exited process is skipped, and its remaining descendants are left
        // untouched.
        if (!isAlive) return
        // Children are collected while the parent is still alive, because destroying the
        // parent first could detach them from descendants().
        descendants().forEach { descendant -> descendant.destroy() }
        destroy()
        // Graceful destroy gets 2 seconds before a forcible kill.
        if (!waitFor(2, TimeUnit.SECONDS)) {
            destroyForcibly()
        }
    }
}

internal object ProcessExitDescriber {
    /** Why [process] is gone: its exit code, and the tail of [log] when there is one. */
    fun describe(process: Process, log: File?): String = buildString {
        append("Dev Scenario Driver runner exited (exit=${process.exitValue()})")
        val tail = log?.let { ProcessTools.tailOf(it) }
        if (!tail.isNullOrBlank()) append("\n--- log tail ---\n").append(tail)
    }
}
