/*
 * Runs xcrun simctl with the given arguments; DefaultCommandRunner does so as a blocking child
 * process.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.util.ProcessRunner
import kotlin.time.Duration.Companion.minutes

/** Runs `xcrun simctl` with the given arguments and returns its standard output. */
interface ShellExecutor {
    fun exec(vararg args: String): String
}

object DefaultCommandRunner : ShellExecutor {
    override fun exec(vararg args: String): String {
        val command = listOf(ProcessRunner.resolveCommand("xcrun"), "simctl") + args
        // Stderr stays separate so the returned output is stdout alone; each call may run up to
        // two minutes.
        val result = ProcessRunner.runBlocking(command, cwd = null, timeout = 2.minutes, redirectErrorStream = false)
        // A failing exit throws with the command and its trimmed stderr.
        if (!result.isSuccess) {
            throw E2eExecutionException(
                "simctl ${args.joinToString(" ")} failed (exit=${result.exitCode}): ${result.errorOutput.trim()}",
            )
        }
        return result.output
    }
}
