package app.ios.wda

/**
 * Builds a [ParsedHierarchy] from parsed WDA output and evaluates a [Selector] against it.
 */
class QueryEngine {
  fun search(source: String): ParsedHierarchy = buildResult(QueryParser.parse(source))

  /**
   * Build a [ParsedHierarchy] from WDA's flat list of nodes. Nodes with a non-empty frame that
   * intersects the root frame become entries; the parent index of every node is kept.
   */
  fun buildResult(result: ParseResult): ParsedHierarchy {
    val flags = computeMatchFlags(result.nodes)
    val list = result.nodes.indices.filter { result.nodes[it].frame.width > 0 && result.nodes[it].frame.height > 0 }
    // The root frame is the first node's if it is non-empty, else the largest non-empty frame.
    val rootFrame = result.nodes.firstOrNull()?.frame?.takeIf { it.width > 0 && it.height > 0 }?.let(::toFrame)
      ?: list.maxByOrNull { result.nodes[it].frame.width.toLong() * result.nodes[it].frame.height }?.let { toFrame(result.nodes[it].frame) }
      ?: return ParsedHierarchy.EMPTY
    return ParsedHierarchy(
      nodes = list
        .map { toEntry(result.nodes[it], flags[it], it) }
        .filter { it.frame.intersects(rootFrame) },
      parents = result.nodes.map { it.parentIndex }
    )
  }

  /**
   * For each node, whether its parent has element type 58, a non-empty label, or is itself flagged.
   * Only parents listed before the node count.
   */
  private fun computeMatchFlags(list: List<ParseNode>): BooleanArray {
    val flags = BooleanArray(list.size)
    list.indices.forEach { i ->
      val parentIndex = list[i].parentIndex
      // The bound keeps the index in range and relies on parents being listed first, so
      // flags[parentIndex] is already final when read. A negative or forward parent index yields
      // false.
      flags[i] = parentIndex in 0 until i && (flags[parentIndex] || list[parentIndex].elementType == 58 || list[parentIndex].label.isNotEmpty())
    }
    return flags
  }

  private fun toFrame(rect: Rect) = IosWdaFrame(rect.x.toDouble(), rect.y.toDouble(), rect.width.toDouble(), rect.height.toDouble())

  /**
   * index is the position in the unfiltered node list, so treeIndex lines up with parentIndices
   * even after frames are filtered out.
   */
  private fun toEntry(node: ParseNode, hasLabeledAncestor: Boolean, index: Int) =
    IosWdaNode(
      text = node.text,
      identifier = node.identifier,
      frame = toFrame(node.frame),
      elementType = node.elementType,
      enabled = node.enabled,
      selected = node.selected,
      focused = node.focused,
      // A blank value falls back to the accessibility label for element types that use it.
      value = node.value.ifBlank {
        if (node.elementType in IosElementTypes.getTextTypes()) {
          node.accessibilityLabel
        } else {
          ""
        }
      },
      placeholderValue = node.placeholderValue,
      web = hasLabeledAncestor,
      accessibilityLabel = node.accessibilityLabel,
      treeIndex = index,
      underKeyboard = node.underKeyboard
    )
  fun findOne(hierarchy: ParsedHierarchy, selector: Selector): IosWdaNode? =
    filterCandidates(hierarchy, selector).getOrNull(selector.index?.coerceAtLeast(0) ?: 0)
  fun findAll(hierarchy: ParsedHierarchy, selector: Selector): List<IosWdaNode> {
    val list = filterCandidates(hierarchy, selector)
    // Unlike findOne, a negative index here yields an empty list rather than the first match.
    return if (selector.index != null) listOfNotNull(list.getOrNull(selector.index)) else list
  }

  /** Canonical type name: the first alias of the element type, or the number itself. */
  fun nameOf(i: Int): String = IosElementTypes.getTypeAliases()[i]?.firstOrNull() ?: i.toString()

  private fun filterCandidates(hierarchy: ParsedHierarchy, selector: Selector): List<IosWdaNode> {
    val text = selector.text
    val name = selector.name
    val identifier = selector.identifier
    // Only the first set key of text, name or identifier picks the starting set; matches() still
    // checks every key.
    var list = when {
      text != null -> hierarchy.byText[text] ?: emptyList()
      name != null -> lookupByName(hierarchy, name)
      identifier != null -> hierarchy.byIdentifier[identifier] ?: emptyList()
      else -> hierarchy.nodes
    }

    // When the selector yields a tree filter, keep only the candidates it contains, ordered by it.
    val treeFilter = ElementTreeBuilder.buildSnapshot(hierarchy, selector) { filterCandidates(hierarchy, it) }
    if (treeFilter == null) {
      return filterRelated(list, hierarchy, selector)
    }
    list = filterRelated(list, hierarchy, selector).filter { it.treeIndex >= 0 && it.treeIndex in treeFilter }
    return treeFilter.sort(list) { it.treeIndex }
  }

  private fun lookupByName(hierarchy: ParsedHierarchy, name: String): List<IosWdaNode> {
    val byIdentifier = hierarchy.byIdentifier[name]
    if (byIdentifier != null) {
      return byIdentifier
    }
    // An exact identifier hit in the index returns only those nodes. Otherwise a suffix after the
    // last '/' or '.' also matches, so name "Login" finds "app.Login".
    return hierarchy.nodes.filter { it.identifier == name || it.identifier.substringAfterLast('/') == name || it.identifier.substringAfterLast('.') == name }
  }

  private fun filterRelated(list: List<IosWdaNode>, hierarchy: ParsedHierarchy, selector: Selector): List<IosWdaNode> {
    val ancestors = selector.ancestor
      ?.let { candidate -> findAll(hierarchy, candidate) }
    // Element type 2 (Application) never matches. With an ancestor selector, a node must descend
    // from one of its matches or lie inside its frame.
    return list.filter { node -> node.elementType != 2 && matches(node, selector) && (ancestors == null || ancestors.any { hierarchy.hasAncestor(node, it) || node.frame.contains(it.frame) }) }
  }

  private fun matches(node: IosWdaNode, selector: Selector): Boolean {
    val results = mutableListOf<Boolean>()
    selector.text?.let { if (node.text != it) return false }
    selector.containing?.let { results.add(containsText(node, it)) }
    // The regex is compiled for each node, and an invalid pattern throws PatternSyntaxException.
    selector.pattern?.let { results.add(Regex(it).containsMatchIn(node.text)) }
    selector.name?.let {
      if (node.identifier != it && node.identifier.substringAfterLast('/') != it && node.identifier.substringAfterLast('.') != it) return false
    }
    selector.identifier?.let {
      if (node.identifier != it) return false
    }
    // Text element types match only on placeholderValue; other types also match on value
    selector.valueText?.let { if (node.placeholderValue != it && (node.elementType in IosElementTypes.getTextTypes() || node.value != it)) return false }
    selector.anyText?.let {
      // anyText is tested only when no other text-like key is set. Otherwise it is ignored here
      // but still satisfies the final check.
      val exact = if (selector.text != null || selector.containing != null || selector.name != null || selector.identifier != null || selector.pattern != null || selector.valueText != null) {
        null
      } else {
        it
      }
      if (exact != null) {
        if (node.text != exact && node.identifier != exact) return false
      }
    }
    // containing and pattern results are checked together after the exact-match keys have
    // passed.
    if (results.any { !it }) return false
    selector.kind?.let { if (!matchesKind(node, it)) return false }
    selector.enabled?.let {
      if (node.enabled != it) {
        return false
      }
    }
    selector.selected?.let {
      if (node.selected != it) return false
    }
    selector.hasSize?.let {
      val hasSize = node.frame.width > 0.0 && node.frame.height > 0.0
      if (hasSize != it) return false
    }
    // A node matches only if the selector has a text-like key or some other constraint, so an
    // empty selector matches nothing.
    return selector.text != null || selector.containing != null || selector.pattern != null || selector.name != null || selector.identifier != null || selector.valueText != null || selector.anyText != null || isUnconstrained(
      selector
    )
  }

  private fun isUnconstrained(selector: Selector): Boolean = selector.text == null && selector.containing == null && selector.pattern == null && selector.name == null && selector.identifier == null && selector.anyText == null && (
      selector.kind != null || selector.enabled != null || selector.selected != null || selector.hasSize != null || Selectors.hasPosition(selector)
      )

  private fun matchesKind(node: IosWdaNode, kind: String): Boolean {
    val lowered = kind.lowercase()
    // A numeric kind matches only that exact type number. Any other kind matches when some alias
    // contains it, ignoring case.
    return node.elementType.toString() == lowered || (IosElementTypes.getTypeAliases()[node.elementType] ?: emptyList()).any { it.contains(lowered, ignoreCase = true) }
  }

  private fun containsText(node: IosWdaNode, text: String): Boolean = node.text.contains(text, ignoreCase = true) || node.identifier.contains(text, ignoreCase = true)
}
