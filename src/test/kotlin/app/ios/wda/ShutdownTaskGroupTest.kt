/*
 * Tests ShutdownTaskGroup together with IosWdaBackgroundStarter: starters sharing one group
 * install a single shutdown hook, and running that hook aborts starts still in progress.
 */
package app.ios.wda

import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ShutdownTaskGroupTest {
    @Test
    fun `one hook is installed, and at shutdown it aborts the starts still in flight`() {
        val hooks = mutableListOf<Thread>()
        // Hooks are collected in a list instead of being registered with the runtime, so the test
        // can run the hook itself.
        val group = ShutdownTaskGroup { hooks += it }
        val disconnects = AtomicInteger()
        fun starter(connect: () -> Unit) = IosWdaBackgroundStarter(
            object : BridgeSession {
                override fun connect(udid: String) = connect()
                override fun disconnect() { disconnects.incrementAndGet() }
            },
            WdaFallbackRunner("u"),
            group,
        )
        val results = LinkedBlockingQueue<Boolean>()
        // The first start finishes at once and reports true before the second begins.
        starter {}.startAsync("done") { results += it }.join()
        val inFlight = starter { Thread.sleep(60_000) }.startAsync("stuck") { results += it }
        // Two starters share the group, yet only one hook was installed.
        assertEquals(1, hooks.size)
        // Running the hook disconnects the stuck session, whose start then reports false, while
        // the finished session is not disconnected.
        hooks.single().run()
        inFlight.join(1_000)
        assertFalse(inFlight.isAlive)
        assertEquals(listOf(true, false), results.toList())
        assertEquals(1, disconnects.get())
    }
}
