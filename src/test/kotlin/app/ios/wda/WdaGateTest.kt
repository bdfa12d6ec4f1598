/*
 * Tests WdaGate, which lets one request run at a time per device. A waiting flow request queues in
 * order or times out, an inspector request is refused at once while busy, and an inspector
 * snapshot waits out a cooldown after a release. release frees a held gate, a caller that gives up
 * leaves the gate held until the hard cap, and a late end from an older task does not free a newer
 * owner.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.iosdriver.WdaGateBusyException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import kotlin.system.measureNanoTime
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class WdaGateTest {
    /**
     * Shared by the tests and counted down in stop, so any blocked task ends before its thread is
     * joined.
     */
    private val hold = CountDownLatch(1)
    private val threads = CopyOnWriteArrayList<Thread>()
    private val pool = Executors.newSingleThreadExecutor()

    @AfterEach
    fun stop() {
        hold.countDown()
        threads.forEach { it.join(5_000) }
        pool.shutdownNow()
    }

    /**
     * Runs block on a new tracked thread and completes the future with its result or its
     * exception.
     */
    private fun <T> inBackground(block: () -> T) = CompletableFuture<T>().also { result ->
        threads += thread { runCatching(block).fold(result::complete, result::completeExceptionally) }
    }

    @Test
    fun `while busy an inspector is refused and a flow request waits or times out`() {
        val gate = WdaGate("dev", hardCapMillis = 100)
        val order = CopyOnWriteArrayList<String>()
        // The block returns the value the gate passes to it; the assertion below expects 5_100,
        // the 5_000 ms wait plus the 100 ms hard cap.
        val first = inBackground { gate.execute(RequestKind.OTHER, 5_000) { hold.await(); order += "first"; it } }
        waitUntil { gate.isBusy }
        // An inspector request is refused at once with WdaGateBusyException instead of waiting.
        assertFailsWith<WdaGateBusyException> { gate.execute(RequestKind.OTHER, 5_000, DriverKind.INSPECTOR) {} }
        // The reported 150ms is the 50 ms wait plus the 100 ms hard cap.
        assertContains(assertFailsWith<E2eExecutionException> { gate.execute(RequestKind.OTHER, 50) {} }.message!!, "busy after 150ms")
        val second = inBackground { gate.execute(RequestKind.OTHER, 5_000) { order += "second" } }
        // Waits until the second thread is parked in a timed wait, so it is queued before the
        // first is released.
        waitUntil { threads.last().state == Thread.State.TIMED_WAITING }
        hold.countDown()
        assertEquals(5_100, first.get(5, SECONDS))
        second.get(5, SECONDS)
        // Queued requests run in arrival order.
        assertEquals(listOf("first", "second"), order)
    }

    @Test
    fun `after a release only an inspector's snapshot request waits out the cooldown`() {
        val gate = WdaGate("dev", cooldownMillis = 400)
        gate.execute(RequestKind.OTHER, 1_000) {}
        waitUntil { !gate.isBusy }
        // A tap is not a snapshot request, so even from the inspector it skips the 400 ms
        // cooldown.
        val other = measureNanoTime { gate.execute(RequestKind.fromPath("/tap"), 1_000, DriverKind.INSPECTOR) {} }
        waitUntil { !gate.isBusy }
        // An inspector's hierarchy request waits out the cooldown, so it takes more than 300 ms.
        val snapshot = measureNanoTime { gate.execute(RequestKind.fromPath("/viewHierarchy"), 1_000, DriverKind.INSPECTOR) {} }
        assertTrue(other < 300_000_000, "$other ns")
        assertTrue(snapshot > 300_000_000, "$snapshot ns")
    }

    @Test
    fun `a forced release frees the gate, a late end keeps the newer owner`() {
        val gate = WdaGate("dev", executor = pool)
        val running = CountDownLatch(1)
        val holdSecond = CountDownLatch(1)
        val first = inBackground { gate.execute(RequestKind.OTHER, 5_000) { hold.await() } }
        waitUntil { gate.isBusy }
        // release returns true when it freed a held gate and false when the gate was already free.
        assertTrue(gate.release())
        assertFalse(gate.isBusy)
        assertFalse(gate.release())
        val second = inBackground { gate.execute(RequestKind.OTHER, 5_000) { running.countDown(); holdSecond.await() } }
        waitUntil { gate.isBusy }
        // The first task ends only after the second took the gate, and the gate must stay held by
        // the second.
        hold.countDown()
        first.get(5, SECONDS)
        running.await(5, SECONDS)
        assertTrue(gate.isBusy)
        holdSecond.countDown()
        second.get(5, SECONDS)
        waitUntil { !gate.isBusy }
    }

    @Test
    fun `a caller giving up leaves the gate closed until the hard cap`() {
        val gate = WdaGate("dev", hardCapMillis = 10)
        // The caller stops waiting after 50 ms while its task still holds the gate.
        assertContains(assertFailsWith<E2eExecutionException> { gate.execute(RequestKind.OTHER, 50) { hold.await() } }.message!!, "timed out after 50ms")
        // The task still blocks on the latch, so the gate is held until the 10 ms hard cap frees
        // it.
        assertTrue(gate.isBusy)
        waitUntil { !gate.isBusy }
        // An exception from the block or from prepare reaches the caller unchanged, and the gate
        // is free afterwards.
        assertFailsWith<IllegalStateException> { gate.execute(RequestKind.OTHER, 1_000) { error("boom") } }
        assertFailsWith<IllegalStateException> { gate.execute(RequestKind.OTHER, 1_000, prepare = { error("prepare") }) {} }
        assertFalse(gate.isBusy)
    }
}
