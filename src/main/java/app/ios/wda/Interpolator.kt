package app.ios.wda

/** Fills `{key}` placeholders; a key with no value stays as written. */
class Interpolator {
    fun interpolate(template: String, values: Map<String, String>): String =
        placeholder.replace(template) { values[it.groupValues[1]] ?: it.value }

    companion object {
        private val placeholder = Regex("""\{(\w+)}""")
        private val DEFAULT = Interpolator()

        fun default(): Interpolator = DEFAULT

        /** Fills `{udid}` and `{name}`, the simulator's name as `simctl list devices` reports it. */
        fun resolve(executor: ShellExecutor, udid: String, text: String): String {
            val values = mutableMapOf("udid" to udid)
            if ("{name}" in text) {
                val lister = IosSimulatorLister(executor)
                val device = runCatching {
                    if (udid == "booted") lister.listBootedDevices().firstOrNull() else lister.listDevices().firstOrNull { it.udid == udid }
                }.getOrNull()
                device?.let { values["name"] = it.name }
            }
            return DEFAULT.interpolate(text, values)
        }
    }
}

object TemplateRenderer {
    fun render(template: String, token: String, params: Map<String, String>): String =
        Interpolator.default().interpolate(template, params + ("token" to token))
}
