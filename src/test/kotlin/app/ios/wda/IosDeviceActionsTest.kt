/*
 * Tests `IosDeviceActions` against a recording shell: each `exec` call is stored as its argument
 * list and answers "out", and the screenshot callback is recorded as a "screenshot <value>" call.
 * The `sdk` and `fallback` flags are read through lambdas at call time, so a test can flip them
 * midway. Cases that need an SDK or runner use `withRunner`, which supplies a port; the default
 * session's port has no runner behind it, so its SDK requests fail.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

class IosDeviceActionsTest {
    private val calls = mutableListOf<List<String>>()
    /**
     * Captured inside `exec` because `addContact` deletes the vCard file once the call returns.
     */
    private val vcards = mutableMapOf<File, String>()
    private var sdk = true
    private var fallback = false
    private val shell = object : ShellExecutor {
        override fun exec(vararg args: String): String {
            // Reads each .vcf argument while the file still exists.
            args.filter { it.endsWith(".vcf") }.forEach { vcards[File(it)] = File(it).readText() }
            calls += args.toList()
            return "out"
        }
    }

    /**
     * Joins each call with spaces for one-string comparisons.
     */
    private fun lines() = calls.map { it.joinToString(" ") }

    private fun actions(session: DriverSession = DriverSession(freePort(), "tok"), physical: Boolean = false) = IosDeviceActions(
        session, shell, AppDataManager.simulator("booted"), { calls += listOf("screenshot", "$it") }, { sdk }, physical, { fallback },
    )

    @Test
    fun `runs SDK actions, and simctl commands on the device the SDK names`(): Unit = withRunner("SDK-DEVICE", "tok") { port ->
        val actions = actions(DriverSession(port, "tok"))
        // The reply echoes the parameters plus the action name, a status and the timeout as text.
        val answer = actions.runAppAction("seedUser", mapOf("name" to "ana"), 5_000)
        assertEquals(mapOf("name" to "ana", "action" to "seedUser", "status" to "done", "timeoutMs" to "5000"), answer)
        actions.setSystemProperties(mapOf("locale" to "fr_FR"))
        actions.performAction("darkMode", emptyMap())
        actions.runShellCommand("ui booted appearance") { "" }
        sdk = false
        // With the SDK gone, rotation goes to the runner.
        actions(DriverSession(freePort(), "tok", runnerUrl = "http://127.0.0.1:$port")).setOrientation(" Landscape ")
        // Both simctl commands had "booted" replaced by the device the SDK reported; darkMode
        // became "appearance dark", and the system properties and rotation went over HTTP, so they
        // are absent here.
        assertEquals(listOf("ui SDK-DEVICE appearance dark", "ui SDK-DEVICE appearance"), lines())
        assertContains(DriverClient().get("http://127.0.0.1:$port/orientation"), "landscapeLeft")
        assertContains(DriverClient().get("http://127.0.0.1:$port/systemProperties"), "fr_FR")
    }

    @Test
    fun `an SDK without app actions gets a hint, other failures pass through`() {
        withRunner("SDK-DEVICE") { port ->
            val e = assertFailsWith<E2eExecutionException> { actions(DriverSession(port, "tok", accepts = { _, _ -> true })).runAppAction("x", emptyMap(), 1_000) }
            assertContains(e.message!!, "registerAction")
        }
        val e = assertFailsWith<E2eExecutionException> { actions().runAppAction("x", emptyMap(), 1_000) }
        // With no runner at the port, the error names the failed endpoint.
        assertContains(e.message!!, "/appAction failed")
    }

    @Test
    fun `actions needing the other driver refuse, naming an Auto fallback`() {
        val actions = actions()
        // Rotation is refused while the SDK serves.
        assertContains(assertFailsWith<E2eExecutionException> { actions.setOrientation("portrait") }.message!!, "cannot rotate")
        sdk = false
        // With the SDK off, an unknown orientation still fails.
        assertFailsWith<E2eExecutionException> { actions.setOrientation("sideways") }
        // An empty property map throws nothing even without the SDK.
        actions.setSystemProperties(emptyMap())
        assertContains(assertFailsWith<E2eExecutionException> { actions.runAppAction("x", emptyMap(), 1) }.message!!, "SDK driver")
        fallback = true
        // Once the fallback flag is on, the refusal mentions the Auto fallback.
        assertContains(assertFailsWith<E2eExecutionException> { actions.setSystemProperties(mapOf("a" to "b")) }.message!!, "Auto fallback")
    }

    @Test
    fun `simulator actions send their simctl commands`() {
        val actions = actions()
        // "long" is accepted as the longitude key.
        actions.performAction("gpsLocation", mapOf("latitude" to "48.85", "long" to "2.35"))
        // With no coordinates a fixed default location is set.
        actions.performAction("gpsLocation", emptyMap())
        // " FALSE " is trimmed and matched case-insensitively, giving the two no-match
        // notifications.
        actions.performAction("fingerprint", mapOf("match" to " FALSE "))
        // Screenshots go to the callback, not the shell.
        actions.performAction("screenshot", mapOf("value" to "home"))
        assertEquals("out", actions.readUnifiedLog("1h", "p"))
        actions.addMedia("/tmp/p.png")
        actions.openUrl("app://x")
        // An unknown action throws and records no command.
        assertFailsWith<E2eExecutionException> { actions.performAction("shake", emptyMap()) }
        assertEquals(listOf(
            "location booted set 48.85 2.35",
            "location booted set 41.6938 44.8015",
            "spawn booted notifyutil -p com.apple.BiometricKit_Sim.pearl.nomatch",
            "spawn booted notifyutil -p com.apple.BiometricKit_Sim.fingerTouch.nomatch",
            "screenshot home",
            "spawn booted log show --style compact --start 1h --predicate p",
            "addmedia booted /tmp/p.png",
            "openurl booted app://x",
        ), lines())
    }

    @Test
    fun `clearAppData empties the app's data container, then revokes its grants`() {
        val app = File("target/Demo.app").apply { mkdirs() }
        File(app, "Info.plist").writeText("<plist><dict><key>CFBundleIdentifier</key><string>com.demo</string></dict></plist>")
        DefaultCommandRunner.exec("install", "booted", app.path)
        val data = File(DefaultCommandRunner.exec("get_app_container", "booted", "com.demo", "data").trim())
        File(data, "Documents/notes.txt").writeText("draft")
        File(data, ".com.apple.mobile_container_manager.metadata.plist").writeText("meta")
        // `appId` is used over `value`: the revoke names com.demo.
        actions().performAction("clearAppData", mapOf("appId" to "com.demo", "value" to "com.b"))
        // Keeps files and empty folders, so a folder that was emptied still shows.
        val left = data.walk().filter { it.isFile || it.list()!!.isEmpty() }.map { it.relativeTo(data).path }.toSet()
        // notes.txt is gone while the container metadata file and the standard folders remain.
        assertEquals(setOf(".com.apple.mobile_container_manager.metadata.plist", "Documents", "Library/Caches", "Library/Preferences", "SystemData", "tmp"), left)
        // Only the revoke goes through the shell; the container is emptied on disk.
        assertEquals(listOf("privacy booted revoke all com.demo"), lines())
        assertContains(assertFailsWith<E2eExecutionException> { actions().performAction("clearAppData", mapOf("appId" to "com.none")) }.message!!, "not installed")
    }

    @Test
    fun `a physical device refuses simulator-only actions`() {
        val actions = actions(physical = true)
        listOf(
            { actions.performAction("fingerprint", emptyMap()) },
            { actions.performAction("clearAppData", mapOf("value" to "com.a")) },
            { actions.readUnifiedLog("1m", "p") },
            { actions.addContact(Contact("Ana")) },
        ).forEach { assertFailsWith<E2eExecutionException> { it() } }
        // Every refusal happens before any shell call.
        assertEquals(emptyList(), calls)
    }

    @Test
    fun `permissions resolve aliases and all, an unknown name throws after earlier ones ran`() {
        // Insertion order matters: "Mic" and "all" run before "Face-ID" throws.
        val names = linkedMapOf("Mic" to PermissionAction.GRANT, "all" to PermissionAction.REVOKE, "Face-ID" to PermissionAction.GRANT)
        assertFailsWith<IllegalArgumentException> { actions().setPermissions("com.a", names) }
        val all = listOf("camera", "microphone", "photos", "contacts", "calendar", "location", "notifications")
        // "Mic" maps to microphone, and "all" expands to seven revokes.
        assertEquals(listOf("privacy booted grant microphone com.a") + all.map { "privacy booted revoke $it com.a" }, lines())
    }

    @Test
    fun `shell commands keep quoted parts whole and expand variables`() {
        // Every `${...}` takes the lambda's value, even inside single quotes; double quotes keep
        // "a b" whole, and "" becomes an empty argument.
        assertEquals("out", actions().runShellCommand("spawn booted defaults write \"a b\" '\${v}' k\${v} \"\"") { "x y" })
        assertEquals(listOf(listOf("spawn", "booted", "defaults", "write", "a b", "x y", "kx y", "")), calls)
    }

    @Test
    fun `a contact goes to addmedia as an escaped vCard file, then removed`() {
        actions().addContact(Contact("Ana; Maria, Lee", phone = "+1555"))
        val (file, text) = vcards.entries.single()
        assertEquals("addmedia booted $file", lines().single())
        // `;` and `,` are backslash-escaped; the last word becomes the family name, the rest the
        // given names; lines end with CRLF.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ana\\; Maria\\,;;;\r\nFN:Ana\\; Maria\\, Lee\r\nTEL;TYPE=CELL:+1555\r\nEND:VCARD\r\n", text)
        assertFalse(file.exists())
    }
}
