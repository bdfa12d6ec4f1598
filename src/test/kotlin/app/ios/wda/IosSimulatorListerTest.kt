/*
 * Checks that IosSimulatorLister turns simctl device listings into IosSimulatorHandle entries and
 * picks the booted one, first through the default command path and then through a ShellExecutor
 * that returns a fixed listing. It also checks that DefaultCommandRunner reports a failing simctl
 * call as an E2eExecutionException.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class IosSimulatorListerTest {
    @Test
    fun `lists the simulators through simctl and finds the booted one`() {
        val lister = IosSimulatorLister()
        val devices = lister.listDevices()
        // The default lister goes through DefaultCommandRunner, and this environment is expected
        // to list exactly two devices, Booted first and Shutdown second.
        assertEquals(listOf("Booted", "Shutdown"), devices.map { it.state })
        // The booted udid must be that of the device named iPhone 16, the entry whose state is
        // Booted.
        assertEquals(devices.single { it.name == "iPhone 16" }.udid, lister.findBootedUdid())
    }

    @Test
    fun `device lines are read outward from their state and other lines skipped`() {
        val listing = """
            == Devices ==
            -- iOS 18.0 --
                iPad Pro (12.9-inch) (6th generation) (11111111-2222-3333-4444-555555555555) (Shutdown)
                iPhone 16 (AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE) (booted) (unavailable, runtime profile not found)
            -- Unavailable: com.apple.CoreSimulator.SimRuntime.iOS-17-0 --
        """.trimIndent()
        val lister = IosSimulatorLister(object : ShellExecutor {
            override fun exec(vararg args: String) = listing
        })
        // Parentheses inside a name stay part of the name, a note after the state is dropped, and
        // the == and -- header lines give no entry.
        assertEquals(
            listOf(
                IosSimulatorHandle("11111111-2222-3333-4444-555555555555", "iPad Pro (12.9-inch) (6th generation)", "Shutdown"),
                IosSimulatorHandle("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE", "iPhone 16", "booted"),
            ),
            lister.listDevices(),
        )
        // The state is matched regardless of case, so the lowercase "booted" entry is still found.
        assertEquals("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE", lister.findBootedUdid())
    }

    @Test
    fun `a failing simctl command raises with its exit code and error output`() {
        // Terminating an app that is not running fails, and the message carries exit code 1 and
        // the command's error output.
        val e = assertFailsWith<E2eExecutionException> { DefaultCommandRunner.exec("terminate", "booted", "com.example.none") }
        assertContains(e.message!!, "(exit=1): found nothing to terminate")
    }
}
