/*
 * Tests PortProbe and WdaStatusProbe against an in-process HTTP server whose /status answer the
 * tests change between probes, plus finding the runner project and reading its driver version from
 * the source.
 */
package app.ios.wda

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WdaStatusProbeTest {
    /**
     * Read by the handler on each request, so a test can change the answer between probes.
     */
    private var status = 200
    private var body = """{"value":{"ready":true,"driver":"DevScenarioDriver","version":"1.4.0","udid":"U-1"}}"""
    /**
     * Port 0 lets the system pick a free port for the server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/status") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `probes tell a free port and read a runner's status`() {
        assertFalse(PortProbe.isPortFree(server.address.port))
        assertTrue(WdaStatusProbe.isServerUp(url))
        assertEquals("1.4.0", WdaStatusProbe.fetchDriverVersion(url))
        assertEquals("U-1", WdaStatusProbe.fetchUdid(url))
        val free = freePort()
        assertTrue(PortProbe.isPortFree(free))
        // With nothing listening, the probe returns null instead of throwing.
        assertNull(WdaStatusProbe.fetchDriverVersion("http://127.0.0.1:$free"))
    }

    @Test
    fun `only a driver's 2xx status counts, and a blank udid is none`() {
        // Without a driver field the server does not count as up, and a blank udid is reported as
        // null.
        body = """{"value":{"version":"1.4.0","udid":" "}}"""
        assertFalse(WdaStatusProbe.isServerUp(url))
        assertNull(WdaStatusProbe.fetchUdid(url))
        body = """{"value":{"driver":"DevScenarioDriver","version":"1.4.0","udid":"U-1"}}"""
        // A 500 answer gives null for every value even though the body is well formed.
        status = 500
        assertNull(WdaStatusProbe.fetchDriverVersion(url))
        assertNull(WdaStatusProbe.fetchUdid(url))
    }

    @Test
    fun `the runner project is found a few levels up and its source names the driver version`() {
        val project = runnerProject.absoluteFile
        val userDir = System.getProperty("user.dir")
        try {
            // With the working directory set to the project itself, findRepoRoot returns the
            // project.
            System.setProperty("user.dir", project.path)
            assertEquals(project, WdaStatusProbe.findRepoRoot())
            assertEquals("1.4.0", WdaStatusProbe.readDriverVersionFromSource())
            // Three levels below the project, findRepoRoot gives null, so its upward search stops
            // before reaching the project.
            System.setProperty("user.dir", File(project, "DevtoolIosWdaUITests/a/b").path)
            assertNull(WdaStatusProbe.findRepoRoot())
        } finally {
            // Restored in finally so later tests resolve paths from the original working
            // directory.
            System.setProperty("user.dir", userDir)
        }
    }
}
