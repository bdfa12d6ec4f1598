package app.ios.wda

/**
 * Parsed view of the iOS source tree.
 *
 * [nodes] is the flat node list; the [byText] / [byIdentifier] maps group the
 * nodes by exact text and identifier. [parents] holds each node's parent tree
 * index (indexed by [IosWdaNode.treeIndex]) and backs [hasAncestor].
 */
data class ParsedHierarchy(
    val nodes: List<IosWdaNode>,
    val byText: Map<String, List<IosWdaNode>> = nodes.groupBy { it.text },
    val byIdentifier: Map<String, List<IosWdaNode>> = nodes.groupBy { it.identifier },
    val parents: List<Int> = emptyList(),
) {
    companion object {
        /**
         * Passes empty maps explicitly and no parents, so hasAncestor is always false here.
         */
        val EMPTY = ParsedHierarchy(emptyList(), emptyMap(), emptyMap())
    }

    /**
     * True when [ancestor] is a strict ancestor of [node], found by walking the
     * [parents] pointers upwards from [node]. The walk is bounded by the size of
     * [parents] so a cyclic parent table cannot loop forever.
     */
    fun hasAncestor(node: IosWdaNode, ancestor: IosWdaNode): Boolean {
        // A negative index can never match a parent entry.
        if (ancestor.treeIndex < 0) return false
        // The walk starts at the node's parent, so a node is never its own ancestor; an index
        // outside parents means no parent.
        var cursor = if (node.treeIndex in parents.indices) parents[node.treeIndex] else -1
        var guard = 0
        while (cursor >= 0 && guard++ < parents.size) {
            if (cursor == ancestor.treeIndex) return true
            cursor = parents[cursor]
        }
        return false
    }

    // Treats the first node as the root; null when there are no nodes.
    val rootFrame: IosWdaFrame?
        get() = nodes.firstOrNull()?.frame
}
