/*
 * Tests how iOS sessions choose between an in-app SDK and a runner. The `runner` records each
 * connect, and `lister` answers every device query with one booted iPhone 16 line, which supplies
 * the device name in log lines. `session()` builds a factory session whose cache always hands back
 * that runner, with token "tok" and no SDK answering at its port, so outcomes depend only on the
 * policy.
 */
package app.ios.wda

import app.ios.wda.SwitchCondition.Policy
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class IosSessionFactoryTest {
    private val udid = "00000000-0000-0000-0000-0000000000A1"
    private val lines = CopyOnWriteArrayList<String>()
    private val runner = object : BridgeSession {
        val calls = CopyOnWriteArrayList<String>()
        // Records each connect, so tests can count runner use.
        override fun connect(udid: String) { calls += "connect $udid" }
        override fun disconnect() {}
        override fun getErrorMessage() = "runner error"
    }
    private val lister = object : ShellExecutor {
        override fun exec(vararg args: String) = "iPhone 16 ($udid) (Booted)"
    }

    private fun session(policy: Policy = Policy.AUTO) = IosSessionFactory.createSessionWithOptions(
        udid, null, 1_000, freePort(), executor = lister, cache = ResourceCache { runner },
        onOutput = { lines += it }, token = "tok", policy = policy,
    )

    @Test
    fun `createSession serves through an in-app SDK naming its token`() {
        val port = freePort()
        val session = IosSession.createSession(port = port, appBundleId = "com.example.app", onError = { lines += it })
        withRunner("ANY-DEVICE", session.token, port) {
            session.bridge.connect("com.example.app")
            assertTrue(session.bridge.isAvailable())
            assertEquals("com.example.app", session.label)
            // The name comes from the device list; the session stays on "booted".
            assertEquals(listOf("In-app SDK accepted for iPhone 16 (booted)"), lines)
            assertContains(session.deviceBridge!!.dumpHierarchy(emptyList()), "login.submit")
            // The event log holds exactly one entry, the hierarchy GET.
            assertTrue(session.events.events().single().endsWith("GET /viewHierarchy"))
        }
    }

    @Test
    fun `under AUTO a silent in-app SDK hands every call to the runner`() {
        val session = session()
        // Before any connect, AUTO does not use the runner, since nothing has refused yet.
        assertFalse(session.condition!!.isEnabled())
        session.bridge.connect("app")
        assertTrue(session.condition!!.isEnabled())
        assertEquals(listOf("connect app"), runner.calls)
        assertEquals("runner error", session.bridge.getErrorMessage())
        // The silent SDK is logged as refused, and the udid comes from the device list.
        assertEquals(listOf("In-app SDK refused for iPhone 16 ($udid)"), lines)
    }

    @Test
    fun `WDA never asks the SDK and IN_APP_SDK never falls back`() {
        session(Policy.WDA).bridge.connect("app")
        assertEquals(listOf("connect app"), runner.calls)
        // WDA never asks the SDK, so nothing is logged.
        assertEquals(emptyList(), lines)
        val sdkOnly = session(Policy.IN_APP_SDK).bridge
        sdkOnly.connect("app")
        assertFalse(sdkOnly.isAvailable())
        assertContains(sdkOnly.getErrorMessage()!!, "did not answer")
        // Under IN_APP_SDK the runner count stays at one: no fallback.
        assertEquals(listOf("connect app"), runner.calls)
    }

    @Test
    fun `a given starter bypasses the cache and startWarm starts it`() {
        val starter = IosWdaBackgroundStarter(runner, WdaFallbackRunner(udid), ShutdownTaskGroup {})
        IosSessionFactory.createSessionWithOptions(
            udid, null, 1_000, freePort(), wdaStarter = starter, startWarm = true, cache = ResourceCache { error("no lookup") },
        )
        // Waits up to 5 s for the warm start's thread.
        starter.starter!!.join(5_000)
        assertEquals(listOf("connect $udid"), runner.calls)
    }

    @Test
    fun `accepts the SDK for this udid or any for booted, with its token`() {
        val condition = SwitchCondition(Policy.AUTO, "ABC", isResolved = { it == "t" }, onOutput = { lines += it })
        // Wrong udid: refused and logged, and the refusal switches AUTO to the runner.
        assertFalse(condition.isAccepted("XYZ", "t", true))
        assertTrue(condition.isEnabled())
        // The udid matches case-insensitively, which switches back to the SDK.
        assertTrue(condition.isAccepted("abc", "t", false))
        assertFalse(condition.isEnabled())
        // Right udid, unresolved token: refused.
        assertFalse(condition.isAccepted("ABC", "other", false))
        // "booted" accepts any udid.
        assertTrue(SwitchCondition(Policy.AUTO, "booted", isResolved = { true }).isAccepted("XYZ", "t", false))
        // Only the first check logged; name and udid both resolve to "ABC".
        assertEquals(listOf("In-app SDK refused for ABC (ABC)"), lines)
    }

    @Test
    fun `driver modes pick the bridge and device sessions refuse the booted alias`() {
        assertSame(runner, IosSessionFactory.createSession(udid, null, 1_000, IosDriverMode.WDA, runner).bridge)
        val sdk = IosSessionFactory.createSession(udid, null, 1_000, IosDriverMode.IN_APP_SDK, runner)
        assertEquals(IosSession.inAppSdkPort(), sdk.port)
        assertIs<SelectingSession>(sdk.bridge)
        assertFailsWith<IllegalArgumentException> { IosSession.createStream("booted") }
        // A blank udid is refused as well.
        assertFailsWith<IllegalArgumentException> { IosSessionFactory.createDeviceSession(" ", null, 1_000, IosDeviceSession()) }
    }

    @Test
    fun `a callback session reaches its SDK and accepts only its own token`() {
        val port = freePort()
        val session = IosSession.createStream("CALLBACK-1", inspectorPort = port, appBundleId = "com.example.app")
        withRunner("CALLBACK-1", session.token, port) {
            session.bridge.connect("com.example.app")
            assertTrue(session.bridge.isAvailable())
            assertEquals("com.example.app", session.label)
            // Accepts only its own token.
            assertTrue(session.acceptsRequest(session.token!!))
            assertFalse(session.acceptsRequest("other"))
            assertContains(session.deviceBridge!!.dumpHierarchy(emptyList()), "login.email")
        }
    }

    @Test
    fun `a device session connects its runner before the first request`(): Unit = withRunner("DEVICE-1") { port ->
        val device = IosDeviceSession(
            port = port, tunnelResolver = { "127.0.0.1" }, readyCheck = { true }, driverVersionProvider = { "1" },
        )
        val session = IosSessionFactory.createDeviceSession("DEVICE-1", null, 1_000, device)
        assertSame(device, session.bridge)
        // The first request connects the runner, which sets the base URL.
        assertContains(session.deviceBridge!!.dumpHierarchy(emptyList()), "login.remember")
        assertEquals("http://127.0.0.1:$port", device.currentBaseUrl)
    }
}
