package app.ios.wda

object ElementTreeBuilder {
    /**
     * Builds an [Ordering] from the parts of [selector], resolving each part's
     * tree indices through [childrenOf] and dropping negative ones.
     *
     * Returns null if the selector expands to no parts.
     */
    fun buildSnapshot(hierarchy: ParsedHierarchy, selector: Selector, childrenOf: (Selector) -> List<IosWdaNode>): Ordering? {
        val parts = Selectors.expand(selector)
        if (parts.isEmpty()) return null

        // Each part pairs an iOS selector, which gives the kind, with a CSS selector, which gives
        // the child indices and its own index.
        val items = parts.map { (iosSelector, cssSelector) ->
            val kind = ElementKind.fromName(iosSelector.name)
            val indices = childrenOf(cssSelector)
                .map { it.treeIndex }
                .filter { it >= 0 }
            OrderedItem(kind, indices, cssSelector.index)
        }

        return Ordering(HierarchyOrder(hierarchy), items)
    }
}
