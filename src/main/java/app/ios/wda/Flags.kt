package app.ios.wda

/** Switches read from the environment. */
object Flags {
    /** Element type codes that also count as tappable: DEVSCENARIO_IOS_EXTRA_TAPPABLE_TYPES, a comma list. */
    @JvmStatic
    fun extraTappableTypes(): Set<Int> =
        System.getenv("DEVSCENARIO_IOS_EXTRA_TAPPABLE_TYPES").orEmpty()
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()
}
