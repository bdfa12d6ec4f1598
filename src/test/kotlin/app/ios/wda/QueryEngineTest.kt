/*
 * Checks how QueryEngine matches selectors on two hierarchies: screen, parsed by search from
 * stubs/hierarchy.json, and row, built by buildResult from hand-made ParseNodes. findAll returns
 * every match in hierarchy or distance order, findOne returns a single match, and ids reduces
 * matches to their identifiers.
 */
package app.ios.wda

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class QueryEngineTest {
    private val engine = QueryEngine()
    private val screen = engine.search(File("stubs/hierarchy.json").readText())

    // Cell A: b0, b1 (disabled), b2 in a row. Cell B: b3, outside its frame. t7: inside B's frame, not its child.
    private val row = engine.buildResult(ParseResult(listOf(
        node(2, "app", 0, 0, 390, 844, parent = -1),
        node(75, "cellA", 0, 0, 390, 50, parent = 0, text = ""),
        node(9, "b0", 0, 5),
        node(9, "b1", 100, 5, enabled = false),
        node(9, "b2", 200, 5),
        node(75, "cellB", 0, 100, 390, 100, parent = 0, text = ""),
        node(9, "b3", 0, 180, parent = 5),
        node(48, "t7", 200, 150, parent = 0, selected = true),
    )))

    /**
     * By default a node is 80 by 40, enabled, shows the text Go and is a child of the node at
     * index 1, cellA.
     */
    private fun node(type: Int, id: String, x: Int, y: Int, w: Int = 80, h: Int = 40, parent: Int = 1, enabled: Boolean = true, text: String = "Go", selected: Boolean = false) =
        ParseNode(type, text, identifier = id, enabled = enabled, selected = selected, parentIndex = parent, frame = Rect(x.toDouble(), y.toDouble(), w.toDouble(), h.toDouble()))

    private fun ids(selector: Selector, hierarchy: ParsedHierarchy = screen) = engine.findAll(hierarchy, selector).map { it.identifier }

    @Test
    fun `finds the runner's elements by text and by kind below another`() {
        assertEquals("welcome.title", engine.findOne(screen, Selector(text = "Welcome"))?.identifier)
        assertEquals("Log in", engine.findOne(screen, Selector(kind = "Button", below = Selector(identifier = "login.email")))?.text)
    }

    @Test
    fun `text, name, identifier, valueText and anyText match by their own rules`() {
        // Text matching is case-sensitive: "welcome" finds nothing although "Welcome" is on
        // screen.
        assertEquals(emptyList(), ids(Selector(text = "welcome")))
        // The fragment "email" matches by name but not by identifier, which here needs more than
        // the fragment.
        assertEquals(listOf("login.email"), ids(Selector(name = "email")))
        assertEquals(emptyList(), ids(Selector(identifier = "email")))
        assertEquals(listOf("login.email"), ids(Selector(valueText = "Email")))
        // valueText also matches a toggle's value "0".
        assertEquals(listOf("login.remember"), ids(Selector(valueText = "0")))
        assertEquals(emptyList(), ids(Selector(valueText = "Welcome")))
        // anyText matches either the visible text or the identifier.
        assertEquals(listOf("login.submit"), ids(Selector(anyText = "Log in")))
        assertEquals(listOf("login.submit"), ids(Selector(anyText = "login.submit")))
    }

    @Test
    fun `kind, enabled, selected and index narrow matches, an empty selector and the Application match none`() {
        assertEquals(listOf("login.remember"), ids(Selector(kind = "toggle")))
        // A kind given as a number is matched against the raw element type.
        assertEquals(listOf("login.email"), ids(Selector(kind = "49")))
        // Kind names match regardless of case: "cell" and "toggle" are lowercase.
        assertEquals(listOf("cellA", "cellB"), ids(Selector(kind = "cell"), row))
        assertEquals(listOf("b1"), ids(Selector(kind = "Button", enabled = false), row))
        assertEquals(listOf("t7"), ids(Selector(selected = true), row))
        // index picks among the matches in order, so index 1 is the second button, b1.
        assertEquals(listOf("b1"), ids(Selector(kind = "Button", index = 1), row))
        // A negative index makes findAll return nothing, while findOne with the same selector
        // falls back to the first match, b0.
        assertEquals(emptyList(), ids(Selector(kind = "Button", index = -1), row))
        assertEquals("b0", engine.findOne(row, Selector(kind = "Button", index = -1))?.identifier)
        // Index 4 is past the four buttons, so there is no result.
        assertNull(engine.findOne(row, Selector(kind = "Button", index = 4)))
        // An empty selector matches nothing, even when findOne is given index 0, and the root app
        // node is never a match.
        assertEquals(emptyList(), ids(Selector(), row))
        assertNull(engine.findOne(row, Selector(index = 0)))
        assertEquals(emptyList(), ids(Selector(identifier = "app"), row))
    }

    @Test
    fun `ancestor and relative positions keep the nodes beside their anchor, nearest first`() {
        // b3 counts as a child of cellB though it lies partly outside the cell's frame, and t7
        // counts by lying inside the frame though its parent is the app.
        assertEquals(listOf("b3", "t7"), ids(Selector(text = "Go", ancestor = Selector(identifier = "cellB")), row))
        assertEquals(listOf("login.email", "login.remember", "login.submit"), ids(Selector(below = Selector(text = "Welcome"))))
        // Matches above the anchor come nearest first: remember, then email, then the title.
        assertEquals(listOf("login.remember", "login.email", "welcome.title"), ids(Selector(above = Selector(identifier = "login.submit"))))
        // The disabled b1 still counts, and t7 lower down comes after the two buttons in b0's row.
        assertEquals(listOf("b1", "b2", "t7"), ids(Selector(rightOf = Selector(identifier = "b0")), row))
        assertEquals(listOf("b1", "b0", "b3"), ids(Selector(leftOf = Selector(identifier = "b2")), row))
        // An anchor selector can use index: the second button, b1, is the anchor, leaving b2 and
        // t7.
        assertEquals(listOf("b2", "t7"), ids(Selector(rightOf = Selector(kind = "Button", index = 1)), row))
    }
}
