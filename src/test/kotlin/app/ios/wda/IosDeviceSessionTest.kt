/*
 * Tests `IosDeviceSession` with the working directory pointed at the "stubs" folder, where the
 * runner project and device tools are found. Each test gets its own port, and every session it
 * creates is disconnected afterwards. The injected sleeper records each requested wait but sleeps
 * only a tenth of it, so retry timing can be asserted quickly.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull

class IosDeviceSessionTest {
    private val port = freePort()
    /**
     * Taken from the device list that `xcrun devicectl` writes.
     */
    private val udid = deviceUdid()
    private val userDir = System.getProperty("user.dir")
    private val sessions = mutableListOf<IosDeviceSession>()
    private val sleeps = mutableListOf<Long>()

    @TempDir
    lateinit var logDir: File

    private fun session(
        team: LaunchConfig? = LaunchConfig("ABCDE12345"),
        launcher: ProcessLauncherWithConfig = XcodeTestRunner,
        version: (String) -> String? = WdaStatusProbe::fetchDriverVersion,
        maxAttempts: Int = 100,
    ) = IosDeviceSession(
        logDir, port, launcher,
        teamIdProvider = { team },
        driverVersionProvider = version,
        sleeper = { sleeps += it; Thread.sleep(it / 10) },
        maxAttempts = maxAttempts,
    ).also { sessions += it }

    // The runner project is looked up above the working directory.
    @BeforeEach
    fun inStubs() {
        System.setProperty("user.dir", File("stubs").absolutePath)
    }

    @AfterEach
    fun stop() {
        sessions.forEach { it.disconnect() }
        // Restores the real working directory so later tests are unaffected.
        System.setProperty("user.dir", userDir)
    }

    @Test
    fun `connect builds and launches the runner over the device tunnel, reuses it, and disconnect stops it`() {
        val session = session()
        session.connect(udid)
        assertEquals("http://127.0.0.1:$port", session.currentBaseUrl)
        assertEquals(udid, WdaStatusProbe.fetchUdid(session.currentBaseUrl))
        session.connect(udid)
        // After the reusing connect, only tunnel resolution was timed.
        assertEquals(setOf("tunnelResolveMs"), session.getTimings().keys)
        session.disconnect()
        // Once disconnected, nothing answers at the port.
        assertNull(WdaStatusProbe.fetchDriverVersion("http://127.0.0.1:$port"))
    }

    @Test
    fun `a ready runner is reused only at the source version, otherwise signing needs a team id`() {
        session().connect(udid)
        // No team id is needed here because the running runner's version matches the source.
        session(team = null).connect(udid)
        // A differing version forces a rebuild, which needs a team id to sign.
        val e = assertFailsWith<E2eExecutionException> { session(team = null, version = { "1.3.9" }).connect(udid) }
        assertContains(e.message!!, "Apple Developer Team ID")
    }

    @Test
    fun `a runner left at an older version is replaced by one built from the changed source`() {
        // A private copy of the driver lets the test change its source version.
        val root = File(logDir, "checkout").also { File("stubs/driver").copyRecursively(File(it, "driver")) }
        System.setProperty("user.dir", root.path)
        session().connect(udid)
        setDriverVersion(File(root, "driver/ios/src/iosWdaRunner"), "2.0.0")
        session().connect(udid)
        // Polls until the replaced runner reports the new version.
        waitUntil { WdaStatusProbe.fetchDriverVersion("http://127.0.0.1:$port") == "2.0.0" }
    }

    @Test
    fun `a device without a connected tunnel is refused before anything is built`() {
        val e = assertFailsWith<E2eExecutionException> { session().connect("00008110-0000000000000000") }
        assertContains(e.message!!, "tunnel for 00008110-0000000000000000 is not connected")
        // Refused before the derived-data folder is created.
        assertFalse(File(logDir, "derived-data-device").exists())
    }

    @Test
    fun `a runner that exits before it is ready fails at once with its exit and log tail`() {
        // Launching for the device "nope" makes the runner exit early with code 70.
        val failing = ProcessLauncherWithConfig { dir, run, _, p, team, log -> XcodeTestRunner.launch(dir, run, "nope", p, team, log) }
        val e = assertFailsWith<E2eExecutionException> { session(launcher = failing).connect(udid) }
        assertContains(e.message!!, "exited (exit=70) before the iOS driver became ready")
        assertContains(e.message!!, "unknown iOS device nope")
    }

    @Test
    fun `a runner that never answers times out after maxAttempts, with no sleep after the last`() {
        // Launches on another port, so nothing ever answers at the expected one.
        val elsewhere = ProcessLauncherWithConfig { dir, run, u, _, team, log -> XcodeTestRunner.launch(dir, run, u, freePort(), team, log) }
        val e = assertFailsWith<E2eExecutionException> { session(launcher = elsewhere, maxAttempts = 3).connect(udid) }
        assertContains(e.message!!, "did not become ready at http://127.0.0.1:$port on physical device $udid (timed out after 1s)")
        // Three attempts give two 500 ms waits, none after the last, reported as 1s.
        assertEquals(listOf(500L, 500L), sleeps)
    }
}

/** The physical device of the devicectl stand-in. */
internal fun deviceUdid(): String {
    val out = File.createTempFile("devices", ".json")
    try {
        ProcessBuilder("xcrun", "devicectl", "list", "devices", "--json-output", out.path).start().waitFor()
        // Takes the first udid in the JSON.
        return Regex(""""udid": "([^"]+)"""").find(out.readText())!!.groupValues[1]
    } finally {
        out.delete()
    }
}
