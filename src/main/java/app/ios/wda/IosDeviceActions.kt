/*
 * Carries out iOS device actions for a test flow, mostly by handing the shell executor a
 * subcommand, the session's current device id and arguments. Orientation, system properties and
 * app actions go through the session client at the session endpoint instead, always after
 * ensureConnected. Before doing any work, methods check their input and the device kind. Physical
 * devices are reported as failures for simulator-only work. The inAppSdkAvailable flag decides
 * which driver-only actions may run. The device id is read from the session on every call rather
 * than stored.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import java.io.File

internal class IosDeviceActions(
    private val session: DriverSession,
    private val shell: ShellExecutor,
    private val appData: AppDataManager,
    private val screenshots: ScreenshotTaker,
    private val inAppSdkAvailable: () -> Boolean,
    private val physicalDevice: Boolean,
    private val autoFallbackAllowed: () -> Boolean,
) {
    private fun deviceId(): String = session.deviceId()

    /**
     * Dispatches a named action and reports unknown names through ActionReporter.fail. For
     * gpsLocation, lat is tried before latitude (and long before longitude). A value that does not
     * parse falls through to the next key and then to fixed defaults, so lat="x" with
     * latitude="10" gives 10.0.
     */
    fun performAction(type: String, params: Map<String, String>) {
        when (type) {
            "screenshot" -> screenshots.capture(params["name"] ?: params["value"])
            "fingerprint" -> simulateFingerprint(params)
            "clearAppData" -> clearAppData(params)
            "lightMode" -> shell.exec("ui", deviceId(), "appearance", "light")
            "darkMode" -> shell.exec("ui", deviceId(), "appearance", "dark")
            "gpsLocation" ->
                setLocation(
                    params["lat"]?.toDoubleOrNull() ?: params["latitude"]?.toDoubleOrNull() ?: 41.6938,
                    params["long"]?.toDoubleOrNull() ?: params["longitude"]?.toDoubleOrNull()
                        ?: 44.8015,
                )
            else -> ActionReporter.fail("iOS device action '$type' is not supported")
        }
    }

    private fun simulateFingerprint(params: Map<String, String>) {
        if (physicalDevice) {
            ActionReporter.fail("fingerprint can't simulate Face ID / Touch ID on a physical iOS device; run the flow on a simulator.")
        }
        // Only an explicit false turns matching off: " FALSE " gives nomatch, while a missing
        // value or "no" gives match.
        val match = params["match"]?.trim()?.equals("false", ignoreCase = true) != true
        val suffix = if (match) "match" else "nomatch"
        // Posts one notification per listed service, e.g. com.apple.BiometricKit_Sim.pearl.match
        // and then the fingerTouch one, with the same suffix.
        for (service in biometricSimServices) {
            shell.exec("spawn", deviceId(), "notifyutil", "-p", "com.apple.BiometricKit_Sim.$service.$suffix")
        }
    }

    private fun clearAppData(params: Map<String, String>) {
        // appId takes precedence over value when both are present.
        val bundleId = params["appId"] ?: params["value"]
            ?: ActionReporter.fail("clearAppData requires appId")

        if (physicalDevice) {
            ActionReporter.fail("clearAppData cannot wipe app data on a physical iOS device; use uninstallApp + installApp to start from a clean install, or run the flow on a simulator.")
        }

        // Clears the stored data first, then revokes all privacy permissions for the same bundle
        // id.
        appData.clear(bundleId)
        shell.exec("privacy", deviceId(), "revoke", "all", bundleId)
    }

    fun setLocation(latitude: Double, longitude: Double) {
        shell.exec("location", deviceId(), "set", latitude.toString(), longitude.toString())
    }

    /**
     * Permission names are applied in map order. A name resolving to no services throws only when
     * reached, after earlier names were already applied, so a failure can leave permissions partly
     * changed.
     */
    fun setPermissions(appId: String, permissions: Map<String, PermissionAction>) {
        ActionReporter.checkAppId(appId)
        if (permissions.isEmpty()) {
            throw IllegalArgumentException("permissions command requires at least one permission action")
        }
        permissions.forEach { (name, action) ->
            val services = resolvePrivacyServices(name)
            if (services.isEmpty()) {
                throw IllegalArgumentException("No iOS privacy services resolved for '$name'")
            }
            services.forEach { service ->
                shell.exec("privacy", deviceId(), permissionVerb(action), service, appId)
            }
        }
    }

    fun setOrientation(value: String) {
        // The value is validated before the driver check, so a bad value throws
        // E2eExecutionException in any mode. " Landscape" maps to landscapeLeft.
        val target = when (value.lowercase().trim()) {
            "portrait" -> "portrait"
            "landscape" -> "landscapeLeft"
            else -> throw E2eExecutionException("Unknown orientation: '$value'. Use 'portrait' or 'landscape'.")
        }
        // Rotation is only attempted when the in-app SDK is not available.
        if (inAppSdkAvailable()) {
            ActionReporter.fail("setDeviceOrientation needs the XCUITest runner on iOS: the in-app SDK cannot rotate the device. Switch the iOS driver mode to the XCUITest runner for this flow.")
        }
        session.ensureConnected()
        session.client().setOrientation(target, session.endpoint())
    }

    fun setSystemProperties(properties: Map<String, String>) {
        // An empty map returns before any driver check or connection.
        if (properties.isEmpty()) return
        if (!inAppSdkAvailable()) {
            // fallbackMessage is non-null only when auto fallback is allowed; otherwise the longer
            // explanation about linking the in-app SDK is used.
            val message = fallbackMessage(
                "setSystemProperty",
                "The values were not applied.",
            ) ?: "setSystemProperty needs the in-app SDK driver " +
                "(the app links DevScenarioAppInstrumentation and Driver settings select the in-app SDK); the " +
                "XCUITest runner runs outside the app process. The values were not applied."
            ActionReporter.fail(message)
        }
        session.ensureConnected()
        session.client().setSystemProperties(properties, session.endpoint())
    }

    fun runAppAction(name: String, params: Map<String, String>, timeoutMs: Long): Map<String, String> {
        // App actions run inside the app's process, so they need the in-app SDK.
        if (!inAppSdkAvailable()) {
            val message = fallbackMessage("appAction", "The XCUITest runner can't run app code.")
                ?: "appAction needs the in-app SDK driver " +
                "(the app links DevScenarioAppInstrumentation and Driver settings select the in-app SDK); the " +
                "XCUITest runner can't run app code."
            ActionReporter.fail(message)
        }
        session.ensureConnected()
        return try {
            session.client().runAppAction(name, params, timeoutMs, session.endpoint())
        } catch (e: E2eExecutionException) {
            // A (404) in the message is treated as an in-app SDK without app-action support. Every
            // other error is rethrown unchanged.
            if (e.message?.contains("(404)") == true) {
                ActionReporter.fail("appAction needs an in-app SDK that supports " +
                    "app actions (DevScenarioAppInstrumentation.registerAction)")
            }
            throw e
        }
    }

    fun runShellCommand(command: String, storeVar: (String) -> String): String {
        if (command.isBlank()) throw IllegalArgumentException("shell command must not be blank")
        val tokens = tokenizeCommand(command)
        // Expansion runs on the already split tokens, with the device id and storeVar handed to
        // ArgumentExpander.
        val expandedTokens = ArgumentExpander.expand(tokens, deviceId(), storeVar)
        return shell.exec(*expandedTokens.toTypedArray())
    }

    fun readUnifiedLog(since: String, predicate: String): String {
        // The unified log is only read on simulators.
        if (physicalDevice) ActionReporter.fail("the unified log can only be read on a simulator")
        return shell.exec("spawn", deviceId(), "log", "show", "--style", "compact",
            "--start", since, "--predicate", predicate)
    }

    fun addMedia(path: String) {
        if (path.isBlank()) {
            throw IllegalArgumentException("Media path must not be blank")
        }
        shell.exec("addmedia", deviceId(), path)
    }

    /**
     * Add [contact] to the simulator: it is written to a temporary vCard file and passed
     * to `addmedia`. iOS simulators only.
     */
    fun addContact(contact: Contact) {
        if (physicalDevice)
            ActionReporter.fail("addContact works on iOS simulators only, not on a physical device")
        val vcard = File.createTempFile("devscenario-contact", ".vcf")
        try {
            vcard.writeText(toVCard(contact))
            shell.exec("addmedia", deviceId(), vcard.absolutePath)
        } finally {
            // Runs even when writing or exec throws, so the temporary vCard is not left behind.
            // The result of delete is ignored.
            vcard.delete()
        }
    }

    fun openUrl(url: String) {
        if (url.isBlank()) throw IllegalArgumentException("URL must not be blank")
        shell.exec("openurl", deviceId(), url)
    }

    private fun resolvePrivacyServices(name: String): List<String> {
        // Normalizes the name by dropping everything but letters and digits and lowercasing, e.g.
        // "Photos-Add" becomes photosadd. Only the exact key all returns every service; unknown
        // keys give an empty list.
        val key = name.filter { it.isLetterOrDigit() }.lowercase()
        if (key == "all") return TestDataCatalog.INSTANCE.permissionServices
        return TestDataCatalog.INSTANCE.permissionAliases[key] ?: emptyList()
    }

    private fun permissionVerb(action: PermissionAction): String =
        when (action) {
            PermissionAction.GRANT -> "grant"
            PermissionAction.REVOKE -> "revoke"
        }

    // Splits on whitespace, keeping double- or single-quoted parts together without the quotes.
    private fun tokenizeCommand(command: String): List<String> {
        // Example: log show "a b" 'c' gives [log, show, a b, c]. A quote inside a word stays
        // literal: a"b c" gives [a"b, c"].
        val token = Regex("\"([^\"]*)\"|'([^']*)'|(\\S+)")
        return token.findAll(command).map { m ->
            m.groupValues[1].ifEmpty { m.groupValues[2].ifEmpty { m.groupValues[3] } }
        }.toList()
    }

    /**
     * Returns null to let each caller supply its own message when auto fallback is not allowed.
     */
    private fun fallbackMessage(action: String, detail: String): String? =
        if (autoFallbackAllowed()) {
            "$action needs the in-app SDK, but the app's SDK didn't answer, " +
                "so this session moved to the XCUITest runner (Auto fallback). $detail"
        } else {
            null
        }

    private companion object {
        private val biometricSimServices = listOf("pearl", "fingerTouch")
    }
}
