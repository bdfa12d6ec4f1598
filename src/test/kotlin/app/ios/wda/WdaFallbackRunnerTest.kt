/*
 * Tests WdaFallbackRunner against stubs/runner.py: gestures and typing, caching of the view
 * hierarchy per endpoint, gate release on resetState, ResponseCache timing, and the booted alias
 * in WdaGateRegistry. reads counts hierarchy requests in the runner log to tell cache hits from
 * real fetches.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.junit.jupiter.api.Test

class WdaFallbackRunnerTest {
    /**
     * A fresh udid per test instance keeps log lines, cache entries and gates apart from other
     * tests.
     */
    private val udid = "FALLBACK-" + UUID.randomUUID()
    private val engine = QueryEngine()

    /**
     * Counts the GET /viewHierarchy lines for this udid in stubs.log under DEVSCENARIO_STUB_HOME.
     */
    private fun reads() = File(System.getenv("DEVSCENARIO_STUB_HOME"), "stubs.log").readLines()
        .count { "runner($udid) GET /viewHierarchy" in it }

    @Test
    fun `taps, types, long-presses, swipes and pinches through the runner`(): Unit = withRunner(udid) { port ->
        val bridge = WdaFallbackRunner(udid, start = { "http://127.0.0.1:$port/" })
        val email = engine.findOne(engine.search(bridge.dumpHierarchy(emptyList())), Selector(identifier = "login.email"))!!
        bridge.tap(email.centerX, email.centerY, emptyList())
        bridge.typeText("ana@example.com", emptyList())
        bridge.longPress(email.centerX, email.centerY, 500.0, emptyList())
        bridge.swipe(195.0, 600.0, 0.0, -300.0, 200.0, emptyList())
        bridge.pinch(195.0, 400.0, 2.0, 300.0, 100.0 to 0.0, emptyList())
        val after = engine.search(bridge.dumpHierarchy(emptyList()))
        // Typed text shows up as the value of the email field.
        assertEquals("ana@example.com", engine.findOne(after, Selector(identifier = "login.email"))?.value)
    }

    @Test
    fun `the hierarchy is read again only after an action or a reset`(): Unit = withRunner(udid) { port ->
        val errors = mutableListOf<Exception>()
        val bridge = WdaFallbackRunner(udid, start = { "http://127.0.0.1:$port" }, onError = { errors += it })
        bridge.dumpHierarchy(emptyList())
        bridge.dumpHierarchy(emptyList())
        // The second dump is served from the cache, so only one read reaches the runner.
        assertEquals(1, reads())
        // Another endpoint of the same device has a cache entry of its own.
        withRunner(udid) { other -> WdaFallbackRunner(udid, start = { "http://127.0.0.1:$other" }).dumpHierarchy(emptyList()) }
        assertEquals(2, reads())
        val gate = WdaGateRegistry.gateFor(udid)
        val hold = CountDownLatch(1)
        // Holds this device's gate with a task that waits on the latch, so the gate stays busy.
        val stuck = thread { runCatching { gate.execute(RequestKind.OTHER, 5_000) { hold.await() } } }
        waitUntil { gate.isBusy }
        // resetState frees the held gate and clears the cached hierarchy.
        bridge.resetState(emptyList())
        assertFalse(gate.isBusy)
        bridge.dumpHierarchy(emptyList())
        // The runner answers a tap at negative coordinates with 404; the error goes to onError and
        // the tap throws.
        assertFailsWith<E2eExecutionException> { bridge.tap(-5.0, -5.0, emptyList()) }
        assertContains(errors.single().message!!, "(404)")
        // The failed action also clears the cache, so this is the fourth read.
        bridge.dumpHierarchy(emptyList())
        assertEquals(4, reads())
        // Lets the held task finish so the thread can be joined.
        hold.countDown()
        stuck.join()
    }

    @Test
    fun `a response is served for two seconds, a null one is never stored`() {
        val key = "$udid/response"
        assertEquals("a", ResponseCache.cachedFetch(key) { "a" })
        // Within the window the cached "a" is returned and the new block is not used.
        assertEquals("a", ResponseCache.cachedFetch(key) { "b" })
        ResponseCache.invalidate(key)
        assertEquals("c", ResponseCache.cachedFetch(key) { "c" })
        Thread.sleep(2_050)
        // After more than two seconds the entry has expired; a null result is not stored, so the
        // next call runs its block.
        assertNull(ResponseCache.cachedFetch(key) { null })
        assertEquals("d", ResponseCache.cachedFetch(key) { "d" })
    }

    @Test
    fun `the booted alias shares the gate of the booted simulator`() {
        // The alias resolves to the booted simulator's udid, and both names get the same gate
        // instance.
        val booted = WdaGateRegistry.resolveUdid("booted")
        assertEquals(IosSimulatorLister().findBootedUdid(), booted)
        assertSame(WdaGateRegistry.gateFor(booted), WdaGateRegistry.gateFor("booted"))
    }
}
