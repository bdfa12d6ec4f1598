/*
 * Tests TunnelHolder.runObserver with a process launcher that records each started Process:
 * cancelling the coroutine must stop the observer process, and an observer that exits by itself
 * returns its exit code.
 */
package app.ios.wda

import ge.devtool.app.util.ProcessRunner
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class TunnelHolderTest {
    private val launched = mutableListOf<Process>()
    private val holder = TunnelHolder(object : TunnelHolder.ProcessLauncher {
        override fun launch(args: List<String>) = ProcessRunner.runStreaming(args) {}.also { launched += it }
    })

    @Test
    fun `the observer holds the device tunnel until cancelled, then its process is stopped`() {
        val udid = deviceUdid()
        // withTimeoutOrNull cancels runObserver after 500 ms; null shows it did not return by
        // itself, and the launched process must then be stopped.
        assertNull(runBlocking { withTimeoutOrNull(500) { holder.runObserver(udid) } })
        assertFalse(launched.single().isAlive)
    }

    @Test
    fun `an observer that ends returns its exit code`() {
        // For an unknown device the observer process ends on its own and runObserver returns exit
        // code 1.
        assertEquals(1, runBlocking { withTimeout(10_000) { holder.runObserver("no-such-device") } })
    }
}
