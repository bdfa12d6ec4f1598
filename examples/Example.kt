/*
 * Exercises the library end to end on a booted simulator. It finds the simulator, starts and then
 * reconnects the runner, and opens a session. It launches a Python process that serves the in-app
 * SDK with the session token, then drives the UI through hierarchy queries. Next it installs a
 * tiny app, writes a file into its data container and runs device actions through
 * IosDeviceActions. The finally block disconnects the bridge and the runner and destroys the SDK
 * process, whether or not a step threw.
 */
package app.ios.wda.example

import app.ios.wda.AppDataManager
import app.ios.wda.Contact
import app.ios.wda.DriverSession
import app.ios.wda.IosDeviceActions
import app.ios.wda.IosSession
import app.ios.wda.IosSimulatorLister
import app.ios.wda.IosWdaManager
import app.ios.wda.PermissionAction
import app.ios.wda.PortProbe
import app.ios.wda.ScreenshotTaker
import app.ios.wda.Selector
import app.ios.wda.SocketChecks
import app.ios.wda.DefaultCommandRunner
import app.ios.wda.createSession
import java.io.File

// Runs the library as a caller would, against the stand-ins in stubs/ (see the README).
fun main() {
    val lister = IosSimulatorLister()
    lister.listDevices().forEach { println("simulator: ${it.name} ${it.udid} ${it.state}") }
    // checkNotNull throws IllegalStateException with this message when no simulator is booted, so
    // nothing below runs.
    val udid = checkNotNull(lister.findBootedUdid()) { "no booted simulator" }
    println("booted: $udid")

    println("runner port 22087 free: ${PortProbe.isPortFree(22087)}")
    // SimulatorDriverBuilder builds only on macOS: the stand-ins play the Mac host. (Set after the
    // JVM's networking has started, which picks its socket options by os.name.)
    System.setProperty("os.name", "Mac OS X")
    val manager = IosWdaManager()
    manager.connect(udid)
    println("runner started: ${manager.getTimings()}")
    // A second connect with the same udid; its printed timings sit beside the first call's for
    // comparison.
    manager.connect(udid)
    println("runner reused: ${manager.getTimings()}")

    val session = IosSession.createSession(simulatorUdid = udid, appBundleId = "com.example.app", onError = ::println)
    val token = checkNotNull(session.token)
    val sdkPort = IosSession.inAppSdkPort()
    // The SDK process gets the session token and udid on its command line, and inheritIO sends its
    // output to this console.
    val sdk = ProcessBuilder("python3", "runner.py", "--port", "$sdkPort", "--udid", udid, "--version", "1.4.0", "--token", token)
        .inheritIO().start()
    try {
        // Polls up to 50 times with 100 ms sleeps, about 5 seconds at most. repeat has no early
        // exit, so once the port answers the remaining rounds just return without sleeping. If the
        // port never answers, the bridge connects anyway.
        repeat(50) { if (!SocketChecks.isConnectable("127.0.0.1", sdkPort)) Thread.sleep(100) }
        session.bridge.connect(udid)
        println("in-app SDK serves: ${session.bridge.isAvailable()}, runner serves: ${session.condition?.isEnabled()}")

        val bridge = checkNotNull(session.deviceBridge)
        val engine = session.queryEngine
        var hierarchy = engine.search(bridge.dumpHierarchy(emptyList()))
        println("hierarchy: ${hierarchy.nodes.size} nodes")
        val field = checkNotNull(engine.findOne(hierarchy, Selector(kind = "TextField")))
        bridge.tap(field.centerX, field.centerY, emptyList())
        bridge.typeText("ana@example.com", emptyList())
        // The button is the one lying below the node whose identifier is login.email, matched in
        // the hierarchy read before typing.
        val button = checkNotNull(engine.findOne(hierarchy, Selector(kind = "Button", below = Selector(identifier = "login.email"))))
        bridge.tap(button.centerX, button.centerY, emptyList())
        // The hierarchy is read again because the earlier dump predates the typed text.
        hierarchy = engine.search(bridge.dumpHierarchy(emptyList()))
        println("typed: '${engine.findOne(hierarchy, Selector(identifier = "login.email"))?.value}', tapped '${button.text}'")

        // A small app installed through simctl, with a file in its data container.
        val tmp = File(System.getProperty("java.io.tmpdir"))
        val app = File(tmp, "Example.app").apply { mkdirs() }
        File(app, "Info.plist").writeText(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" +
                "<key>CFBundleIdentifier</key><string>com.example.app</string></dict></plist>\n",
        )
        DefaultCommandRunner.exec("install", udid, app.absolutePath)
        // trim drops the trailing newline from simctl's output before it becomes a path.
        val data = File(DefaultCommandRunner.exec("get_app_container", udid, "com.example.app", "data").trim())
        File(data, "Documents/notes.txt").writeText("draft")

        val actions = IosDeviceActions(
            session = DriverSession(port = sdkPort, token = token),
            shell = DefaultCommandRunner,
            appData = AppDataManager.simulator(udid),
            screenshots = ScreenshotTaker.simulator(udid, tmp),
            inAppSdkAvailable = { session.bridge.isAvailable() },
            physicalDevice = false,
            autoFallbackAllowed = { false },
        )
        actions.performAction("darkMode", emptyMap())
        actions.performAction("gpsLocation", mapOf("lat" to "48.8566", "long" to "2.3522"))
        actions.setPermissions("com.example.app", mapOf("camera" to PermissionAction.GRANT))
        actions.addContact(Contact("Ana Maria Lee", phone = "+15550100"))
        actions.openUrl("https://example.com/welcome")
        actions.performAction("screenshot", mapOf("name" to "welcome"))
        println("screenshot: ${File(tmp, "welcome.png")} (${File(tmp, "welcome.png").length()} bytes)")
        actions.performAction("clearAppData", mapOf("appId" to "com.example.app"))
        // drop(1) skips the container itself, since walk() yields the root first.
        println("data container after clearAppData: ${data.walk().drop(1).map { it.relativeTo(data).path }.sorted().toList()}")
        println("ui appearance: ${actions.runShellCommand("ui booted appearance") { "" }.trim()}")
        println("device log:\n" + actions.readUnifiedLog("2026-01-01", "subsystem == \"com.example.app\"").lines().takeLast(6).joinToString("\n"))
        println("app action: ${actions.runAppAction("seedUser", mapOf("name" to "ana"), 5_000)}")
    } finally {
        // Teardown runs in this order: bridge, then runner manager, then the SDK process.
        session.bridge.disconnect()
        manager.disconnect()
        sdk.destroy()
        println("disconnected")
    }
}
