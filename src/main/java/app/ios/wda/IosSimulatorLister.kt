/*
 * Lists simulators by running the injected command runner with list devices and parsing each
 * trimmed output line. Lines that do not match the device pattern are dropped. The booted-only
 * filter and the first-booted lookup both build on listDevices.
 */
package app.ios.wda

class IosSimulatorLister(private val commandRunner: ShellExecutor = DefaultCommandRunner) {
    fun listDevices(): List<IosSimulatorHandle> {
        val output = commandRunner.exec("list", "devices")
        return parseDeviceList(output)
    }

    fun listBootedDevices(): List<IosSimulatorHandle> {
        // The comparison ignores case, so both Booted and booted count.
        return listDevices().filter { it.state.equals("Booted", ignoreCase = true) }
    }

    fun findBootedUdid(): String? {
        // Takes the first booted device in output order, or null if none is booted.
        return listBootedDevices().firstOrNull()?.udid
    }

    fun parseDeviceList(output: String): List<IosSimulatorHandle> = output
        .lineSequence()
        .map(String::trim)
        .mapNotNull(::parseDeviceLine)
        .toList()

    private fun parseDeviceLine(line: String): IosSimulatorHandle? {
        // matchEntire requires the whole trimmed line to fit the pattern. The groups hold name,
        // UDID and state, in that order.
        val match = deviceLinePattern.matchEntire(line) ?: return null
        return IosSimulatorHandle(
            name = match.groupValues[1].trim(),
            udid = match.groupValues[2].trim(),
            state = match.groupValues[3].trim(),
        )
    }

    private companion object {
        // "iPhone 16 (UUID) (Booted)" -- name can contain spaces or parens, so match outward to the last suffix.
        val deviceLinePattern = Regex("""(.+) \(([0-9A-Fa-f-]{36})\) \(([^)]+)\)(?: .*)?""")
    }
}
