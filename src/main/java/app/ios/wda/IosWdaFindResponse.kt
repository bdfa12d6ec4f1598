package app.ios.wda

/**
 * Bounds are edges, not origin and size. A response left at its defaults has all bounds at zero.
 */
data class IosWdaFindResponse(
    val found: Boolean,
    val fallback: Boolean,
    val timedOut: Boolean = false,
    val left: Double = 0.0,
    val top: Double = 0.0,
    val right: Double = 0.0,
    val bottom: Double = 0.0,
    /** The matched candidate's own text or label. */
    val text: String = "",
    val identifier: String = "",
    /** The matched element's type code. Zero when the runner did not provide it. */
    val classNameCode: Int = 0,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val focused: Boolean = false,
    val keyboardTop: Double? = null,
    val underKeyboard: Boolean = false,
    val truncatedReason: String? = null,
    /** Neighbor page content enclosed by the match. */
    val foreignContent: List<String> = emptyList(),
    /** Whether the page was still loading when matched. */
    val webLoading: Boolean = false,
) {
    /**
     * The midpoint of the edges, e.g. left 10 and right 30 give 20.
     */
    val centerX: Double get() = (left + right) / 2.0
    val centerY: Double get() = (top + bottom) / 2.0
}
