package app.ios.wda

/**
 * A single accessibility node from an iOS UI hierarchy. [centerX]/[centerY] give
 * the center point of the node's [frame].
 */
data class IosWdaNode(
    val text: String,
    val identifier: String,
    val frame: IosWdaFrame,
    val elementType: Int,
    val enabled: Boolean,
    val selected: Boolean,
    val focused: Boolean,
    val placeholderValue: String,
    val value: String,
    val web: Boolean,
    val accessibilityLabel: String,
    val treeIndex: Int,
    val underKeyboard: Boolean,
) {
    /**
     * With frame x=10 and width=100, centerX is 10 + 100/2 = 60.0.
     */
    val centerX: Double get() = frame.x + frame.width / 2.0
    val centerY: Double get() = frame.y + frame.height / 2.0

    /**
     * Selected always counts as checked; otherwise only the listed element types can be checked,
     * and only when value is exactly "1".
     */
    val isChecked: Boolean
        get() = selected || (elementType in inputElementTypes && value == "1")

    private companion object {
        // Element types whose checked state is reported as "1" in `value`.
        private val inputElementTypes = setOf(12, 23, 40, 41)
    }
}
