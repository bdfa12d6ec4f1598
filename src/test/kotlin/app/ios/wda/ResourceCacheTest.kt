/*
 * Tests ResourceCache, which builds one session per simulator key through its factory and starts
 * it on a background starter thread when request is called. request returns true only when it
 * launches a new start; a start that is running or has succeeded blocks another until it fails or
 * the session reports an error.
 */
package app.ios.wda

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.Semaphore
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ResourceCacheTest {
    @Test
    fun `a requested runner starts in the background once per simulator`(@TempDir dataDir: File) {
        val udid = IosSimulatorLister().findBootedUdid()!!
        val url = "http://127.0.0.1:${freePort()}"
        val managers = mutableListOf<IosWdaManager>()
        // The factory receives the shell and builds a manager; the list counts how many managers
        // were created.
        val cache = ResourceCache { shell ->
            IosWdaManager(shell, url, dataDir, sleeper = { Thread.sleep(it / 10) }, stateFile = runnerProject, fileCopier = macBuilder)
                .also { managers += it }
        }
        try {
            val starter = cache.get(udid, DefaultCommandRunner)
            assertTrue(cache.request(udid, starter))
            // starter.starter is the background thread running connect, joined for up to 30
            // seconds.
            starter.starter!!.join(30_000)
            assertEquals(udid, WdaStatusProbe.fetchUdid(url))
            // get returns the cached starter, the finished start blocks a second one, and only one
            // manager was ever built.
            assertFalse(cache.request(udid, cache.get(udid, DefaultCommandRunner)))
            assertEquals(1, managers.size)
        } finally {
            managers.forEach { it.disconnect() }
        }
    }

    @Test
    fun `a key starts again only after a failed run or a driver error`() {
        // connect blocks on the semaphore until finish releases one permit, so requests can be
        // made while a start is still running.
        val gate = Semaphore(0)
        var fails = true
        var error: String? = null
        val session = object : BridgeSession {
            override fun connect(udid: String) {
                gate.acquire()
                check(!fails) { "no runner" }
            }
            override fun disconnect() {}
            override fun getErrorMessage() = error
        }
        val cache = ResourceCache { session }
        val starter = cache.get("sim", DefaultCommandRunner)
        fun finish() = gate.release().also { starter.starter!!.join(5_000) }
        assertTrue(cache.request("sim", starter))
        // A start already in flight for the key is not started again.
        assertFalse(cache.request("sim", starter))
        // The released connect throws "no runner", so this run ends as a failure.
        finish()
        fails = false
        // After the failed run the key can start again.
        assertTrue(cache.request("sim", starter))
        finish()
        // After a successful run with no error message, no new start is made.
        assertFalse(cache.request("sim", starter))
        error = "runner exited"
        // A non-null error message from the session makes the key eligible again.
        assertTrue(cache.request("sim", starter))
        finish()
    }
}
