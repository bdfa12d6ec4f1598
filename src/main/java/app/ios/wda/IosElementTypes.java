/*
 * Static lookup tables keyed by integer element type codes. They are built once when the class
 * loads and returned as-is by the getters. textTypes marks which codes count as text.
 * tappableTypes marks which codes can be tapped. typeAliases lists the names each code may be
 * matched by.
 */
package app.ios.wda;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class IosElementTypes {
    private static final Set<Integer> textTypes =
            SetsKt.setOf(8, 48);

    /**
     * The union of the fixed codes and whatever Flags.extraTappableTypes() returns, taken once at
     * class load, so later changes to that source are not seen. Duplicate codes collapse because
     * the result is a set.
     */
    private static final Set<Integer> tappableTypes = SetsKt.plus(
            SetsKt.setOf(9, 10, 11, 12, 14, 16, 17, 23, 40, 41, 75),
            Flags.extraTappableTypes()
    );

    /**
     * A code can carry several names, and one name can belong to several codes: "Input" appears
     * under 45, 49, 50, 51, 52 and 53. Codes 10, 12, 14, 16 and 17 are in the fixed tappable set
     * but have no entry here.
     */
    private static final Map<Integer, List<String>> typeAliases = MapsKt.mapOf(
            TuplesKt.to(8, CollectionsKt.listOf("StaticText", "Text")),
            TuplesKt.to(9, CollectionsKt.listOf("Button")),
            TuplesKt.to(11, CollectionsKt.listOf("Button", "Cell", "Item")),
            TuplesKt.to(23, CollectionsKt.listOf("Switch", "Toggle")),
            TuplesKt.to(40, CollectionsKt.listOf("Switch", "Toggle")),
            TuplesKt.to(41, CollectionsKt.listOf("Switch", "Toggle")),
            TuplesKt.to(42, CollectionsKt.listOf("Link")),
            TuplesKt.to(45, CollectionsKt.listOf("SearchField", "Input", "EditText")),
            TuplesKt.to(48, CollectionsKt.listOf("StaticText", "Text")),
            TuplesKt.to(49, CollectionsKt.listOf("TextField", "Input", "EditText")),
            TuplesKt.to(50, CollectionsKt.listOf("SecureTextField", "Input", "EditText")),
            TuplesKt.to(51, CollectionsKt.listOf("SearchField", "Input", "EditText")),
            TuplesKt.to(52, CollectionsKt.listOf("TextView", "TextField", "Input", "EditText")),
            TuplesKt.to(53, CollectionsKt.listOf("TextView", "Input", "EditText")),
            TuplesKt.to(75, CollectionsKt.listOf("Cell", "Item"))
    );

    public static Set<Integer> getTextTypes() {
        return textTypes;
    }

    public static Set<Integer> getTappableTypes() {
        return tappableTypes;
    }

    public static Map<Integer, List<String>> getTypeAliases() {
        return typeAliases;
    }
}
