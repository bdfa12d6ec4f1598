package app.ios.wda

internal object ArgumentExpander {
    private val variable = Regex("""\$\{([^}]+)}""")

    /** `${name}` becomes storeVar(name), and a token `booted` becomes [deviceId]. */
    fun expand(tokens: List<String>, deviceId: String, storeVar: (String) -> String): List<String> =
        tokens.map { token ->
            if (token == "booted") deviceId else variable.replace(token) { storeVar(it.groupValues[1]) }
        }
}
