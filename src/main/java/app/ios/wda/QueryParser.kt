/*
 * Decodes the runner's view-hierarchy JSON array into ParseNode values, each missing field taking
 * its declared default.
 */
package app.ios.wda

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Rect(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 0.0,
    val height: Double = 0.0,
)

/** One node of the runner's `GET /viewHierarchy` array; absent keys take these defaults. */
@Serializable
data class ParseNode(
    val elementType: Int = 0,
    val text: String = "",
    val label: String = "",
    val identifier: String = "",
    val value: String = "",
    val placeholderValue: String = "",
    val accessibilityLabel: String = "",
    val frame: Rect = Rect(),
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val focused: Boolean = false,
    val underKeyboard: Boolean = false,
    val parentIndex: Int = -1,
)

data class ParseResult(val nodes: List<ParseNode>)

object QueryParser {
    private val json = Json {
        // Keys the node classes don't declare are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // A null for a non-nullable field falls back to that field's default.
        coerceInputValues = true
    }

    /**
     * Input whose top level is not an array throws a serialization exception.
     */
    fun parse(source: String): ParseResult = ParseResult(json.decodeFromString<List<ParseNode>>(source))
}
