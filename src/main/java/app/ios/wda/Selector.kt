package app.ios.wda

import kotlin.reflect.KProperty1

/**
 * What a flow asks for in a hierarchy. Every key is optional; [index] picks one of the matches, and
 * [below], [above], [leftOf] and [rightOf] place the match beside the nodes their selectors find.
 */
data class Selector(
    val text: String? = null,
    val name: String? = null,
    val identifier: String? = null,
    val containing: String? = null,
    val pattern: String? = null,
    val valueText: String? = null,
    val anyText: String? = null,
    val kind: String? = null,
    val enabled: Boolean? = null,
    val selected: Boolean? = null,
    val hasSize: Boolean? = null,
    val index: Int? = null,
    val ancestor: Selector? = null,
    val below: Selector? = null,
    val above: Selector? = null,
    val leftOf: Selector? = null,
    val rightOf: Selector? = null,
)

typealias ElementSelector = Selector

object Selectors {
    private val positions = listOf(Selector::below, Selector::above, Selector::leftOf, Selector::rightOf)

    /** Each position key set on [selector], paired with its selector. */
    fun expand(selector: Selector): List<Pair<KProperty1<Selector, Selector?>, Selector>> =
        positions.mapNotNull { position -> position.get(selector)?.let { position to it } }

    fun hasPosition(selector: Selector): Boolean = positions.any { it.get(selector) != null }
}

/** The side of an anchor a node must lie on, by the selector key that asks for it. */
enum class ElementKind(private val key: String) {
    BELOW("below") {
        override fun gap(node: IosWdaFrame, anchor: IosWdaFrame) = node.y - (anchor.y + anchor.height)
    },
    ABOVE("above") {
        override fun gap(node: IosWdaFrame, anchor: IosWdaFrame) = anchor.y - (node.y + node.height)
    },
    LEFT_OF("leftOf") {
        override fun gap(node: IosWdaFrame, anchor: IosWdaFrame) = anchor.x - (node.x + node.width)
    },
    RIGHT_OF("rightOf") {
        override fun gap(node: IosWdaFrame, anchor: IosWdaFrame) = node.x - (anchor.x + anchor.width)
    },
    ;

    /** Distance from [anchor]'s edge to [node] on this side; negative when [node] is not wholly on it. */
    abstract fun gap(node: IosWdaFrame, anchor: IosWdaFrame): Double

    companion object {
        fun fromName(name: String): ElementKind = entries.first { it.key == name }
    }
}

/** One position constraint: its side, the tree indices of its anchors, and the anchor [index] picks. */
data class OrderedItem(
    val kind: ElementKind,
    val indices: List<Int>,
    val index: Int?,
)

/** The frames of a hierarchy's nodes, by tree index. */
class HierarchyOrder(hierarchy: ParsedHierarchy) {
    private val frames = hierarchy.nodes.associate { it.treeIndex to it.frame }

    fun frameOf(treeIndex: Int): IosWdaFrame? = frames[treeIndex]
}

/** The nodes that satisfy every position constraint, nearest anchor first. */
class Ordering(
    private val order: HierarchyOrder,
    private val items: List<OrderedItem>,
) {
    operator fun contains(treeIndex: Int): Boolean = items.all { distance(treeIndex, it) != null }

    fun <T> sort(list: List<T>, key: (T) -> Int): List<T> =
        list.sortedBy { element -> items.sumOf { distance(key(element), it) ?: 0.0 } }

    // The gap to the nearest anchor of [item] that the node lies beside, or null when there is none.
    private fun distance(treeIndex: Int, item: OrderedItem): Double? {
        val frame = order.frameOf(treeIndex) ?: return null
        val anchors = if (item.index != null) listOfNotNull(item.indices.getOrNull(item.index)) else item.indices
        return anchors.mapNotNull { order.frameOf(it) }
            .map { item.kind.gap(frame, it) }
            .filter { it >= 0.0 }
            .minOrNull()
    }
}
