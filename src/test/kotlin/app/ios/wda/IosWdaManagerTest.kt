/*
 * Drives IosWdaManager against the booted simulator, launching the runner through
 * XcodebuildLauncher and checking reuse, reinstall rules, version upgrades and port conflicts from
 * the simctl subcommands RecordingShell records. All managers in a test share one URL on a free
 * port and a temporary data directory, and each is collected so stopAll disconnects it. The
 * internal helpers at the end are also used by ResourceCacheTest.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull

class IosWdaManagerTest {
    private val url = "http://127.0.0.1:${freePort()}"
    /**
     * The non-null assertion makes construction of the test class fail when no simulator is
     * booted.
     */
    private val udid = IosSimulatorLister().findBootedUdid()!!
    private val managers = mutableListOf<IosWdaManager>()

    @TempDir
    lateinit var dataDir: File

    /**
     * Waits are cut to a tenth to speed up polling, and every launched Process is appended to
     * launched so a test can check it was stopped.
     */
    private fun manager(shell: ShellExecutor = RecordingShell(), launched: MutableList<Process> = mutableListOf(), project: File = runnerProject) =
        IosWdaManager(
            shell, url, dataDir,
            processLauncher = { p, x, u, port, log -> XcodebuildLauncher.launch(p, x, u, port, log).also { launched += it } },
            sleeper = { Thread.sleep(it / 10) },
            stateFile = project,
            fileCopier = macBuilder,
        ).also { managers += it }

    // The simctl commands one connect of a fresh manager sends.
    private fun connect(failing: String? = null): List<String> =
        RecordingShell(failing).also { manager(it).connect(udid) }.calls

    /**
     * Also called in the middle of a test so the next connect finds the runner stopped.
     */
    @AfterEach
    fun stopAll() = managers.forEach { it.disconnect() }

    @Test
    fun `connect starts the runner on the booted simulator, reuses it, and disconnect stops it`() {
        val shell = RecordingShell()
        val manager = manager(shell)
        manager.connect(udid)
        // After connect, the runner answers on the URL with this simulator's udid and the version
        // from the runner project's source.
        assertEquals(udid, WdaStatusProbe.fetchUdid(url))
        assertEquals("1.4.0", WdaStatusProbe.fetchDriverVersion(url))
        val sent = shell.calls.toList()
        // A second connect on the same manager sends no simctl command; only the status probe
        // runs, so it is the only timing recorded.
        manager.connect(udid)
        assertEquals(setOf("statusProbeMs"), manager.getTimings().keys)
        assertEquals(sent, shell.calls)
        manager.disconnect()
        // After disconnect nothing answers on the URL, so the version probe gives null.
        assertNull(WdaStatusProbe.fetchDriverVersion(url))
    }

    @Test
    fun `the runner is reinstalled only when its fingerprint changed or its container is gone`() {
        // A fresh data directory has no install record, so the runner is terminated and installed.
        assertEquals(listOf("terminate", "install"), connect())
        // Installed and answering: adopted without a relaunch.
        assertEquals(listOf("get_app_container"), connect())
        stopAll()
        // Installed but not answering: relaunched without a reinstall.
        assertEquals(listOf("get_app_container", "terminate"), connect())
        stopAll()
        // Overwriting the recorded fingerprints makes the next connect reinstall without first
        // asking for the app container.
        File(dataDir, "installed").listFiles()!!.forEach { it.writeText("changed") }
        assertEquals(listOf("terminate", "install"), connect())
        stopAll()
        // A failing get_app_container counts as a missing container, so the runner is terminated
        // and installed again.
        assertEquals(listOf("get_app_container", "terminate", "install"), connect(failing = "get_app_container"))
    }

    @Test
    fun `a changed runner source is rebuilt, reinstalled and replaces the runner left at the old version`() {
        // A copy is edited so the shared runnerProject keeps version 1.4.0.
        val project = File(dataDir, "project").also { runnerProject.copyRecursively(it) }
        manager(project = project).connect(udid)
        // The runner from the first connect is still running at the old version when the source
        // changes.
        setDriverVersion(project, "2.0.0")
        // The new manager rebuilds from the changed source, stops the old runner and installs the
        // new build.
        assertEquals(listOf("terminate", "install"), RecordingShell().also { manager(it, project = project).connect(udid) }.calls)
        assertEquals("2.0.0", WdaStatusProbe.fetchDriverVersion(url))
    }

    @Test
    fun `a port held by another simulator's runner is refused and the launched runner stopped`() {
        // Needs a second simulator besides the booted one.
        val other = IosSimulatorLister().listDevices().first { it.udid != udid }.udid
        manager().connect(other)
        val launched = mutableListOf<Process>()
        // The runner launched for the booted simulator finds the shared port answering for the
        // other simulator, so connect fails.
        val e = assertFailsWith<E2eExecutionException> { manager(launched = launched).connect(udid) }
        assertContains(e.message!!, "serving simulator $other")
        // Exactly one process was launched, and it must have been stopped before the exception
        // reached the caller.
        assertFalse(launched.single().isAlive)
    }
}

/**
 * Resolved against the working directory of the test run.
 */
internal val runnerProject = File("stubs/driver/ios/src/iosWdaRunner")

/**
 * Rewrites the driverVersion string literal in the runner's Swift source, from which the reported
 * driver version is read.
 */
internal fun setDriverVersion(project: File, version: String) {
    val source = File(project, "DevtoolIosWdaUITests/DevtoolIosWdaServerTests.swift")
    source.writeText(source.readText().replace(Regex("driverVersion = \"[^\"]*\""), "driverVersion = \"$version\""))
}


/** SimulatorDriverBuilder, with the stand-ins playing the Mac host it requires. */
internal val macBuilder = FileCopier { project, derived ->
    // Networking and process start-up pick their implementation by os.name on first use.
    PortProbe.isPortFree(freePort())
    ProcessBuilder("true").start().waitFor()
    val os = System.getProperty("os.name")
    // Reset in finally even when copy throws, so later code reading os.name sees the real host.
    System.setProperty("os.name", "Mac OS X")
    try {
        SimulatorDriverBuilder.copy(project, derived)
    } finally {
        System.setProperty("os.name", os)
    }
}

/** simctl through the xcrun stand-in, recording each subcommand; [failing] fails as if simctl did. */
internal class RecordingShell(private val failing: String? = null) : ShellExecutor {
    /**
     * Holds only the first argument of each call, the simctl subcommand, in call order.
     */
    val calls = mutableListOf<String>()

    override fun exec(vararg args: String): String {
        calls += args[0]
        // The subcommand is recorded before the throw, so a failed call still shows up in calls.
        if (args[0] == failing) throw E2eExecutionException("simctl ${args[0]} failed")
        return DefaultCommandRunner.exec(*args)
    }
}
