/*
 * Carries timing and long-press options for a drag gesture.
 */
package app.ios.wda

data class IosDragRequest(
    val pressSeconds: Double,
    val holdSeconds: Double,
    val moveSeconds: Double? = null,
    val longPress: Boolean = false,
)
