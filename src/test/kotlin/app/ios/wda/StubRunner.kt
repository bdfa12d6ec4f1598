/*
 * Helpers shared by the tests: a free port, a bounded poll, and running stubs/runner.py for the
 * length of a block.
 */
package app.ios.wda

import java.net.ServerSocket
import kotlin.test.fail

/**
 * Binds port 0 to get a free port and closes the socket on return, so the caller binds it anew.
 */
internal fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Polls [condition] for at most five seconds. */
internal fun waitUntil(condition: () -> Boolean) {
    // 5_000_000_000 nanoseconds is five seconds on the monotonic clock.
    val deadline = System.nanoTime() + 5_000_000_000
    while (!condition()) {
        if (System.nanoTime() > deadline) fail("condition not met within 5 s")
        Thread.sleep(5)
    }
}

/** Runs [block] against stubs/runner.py listening on [port]; the stand-in is stopped afterwards. */
internal fun <T> withRunner(udid: String, token: String? = null, port: Int = freePort(), block: (Int) -> T): T {
    val args = listOf("python3", "stubs/runner.py", "--port", "$port", "--udid", udid) +
        listOfNotNull(token?.let { "--token" }, token)
    // The process output is discarded, so it cannot fill a pipe and block the runner.
    val runner = ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    try {
        // Fails fast if the process exits before its port accepts connections.
        waitUntil { check(runner.isAlive) { "runner stand-in exited" }; SocketChecks.isConnectable("127.0.0.1", port) }
        return block(port)
    } finally {
        // Waiting after destroy makes sure the process is gone before the port is used again.
        runner.destroy()
        runner.waitFor()
    }
}
