/*
 * Axis-aligned rectangle given by origin and size, with overlap and containment tests.
 */
package app.ios.wda

data class IosWdaFrame(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
) {
    fun intersects(other: IosWdaFrame): Boolean {
        // Strict comparisons, so frames that only share an edge (x 0 width 10 beside x 10) do not
        // intersect.
        return x < other.x + other.width &&
            x + width > other.x &&
            y < other.y + other.height &&
            y + height > other.y
    }

    fun contains(other: IosWdaFrame): Boolean {
        // True when this frame lies inside other, and true for equal frames.
        return x >= other.x &&
            y >= other.y &&
            x + width <= other.x + other.width &&
            y + height <= other.y + other.height
    }
}
