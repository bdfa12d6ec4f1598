/*
 * Single shared catalog of fixed test data. It holds ten first names, ten last names, and a table
 * of permission aliases. The distinct permission service names are derived from that table. All
 * lists are built once at class load and returned directly by the getters.
 */
package app.ios.wda;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class TestDataCatalog {
    /**
     * The constructor is private, so this is the only instance. Its getters just read static
     * fields.
     */
    public static final TestDataCatalog INSTANCE = new TestDataCatalog();

    private static final List<String> firstNames = CollectionsKt.listOf(
        "Alice",
        "Bob",
        "Charlie",
        "Diana",
        "Ethan",
        "Fiona",
        "George",
        "Hannah",
        "Ivan",
        "Julia"
    );

    private static final List<String> lastNames = CollectionsKt.listOf(
        "Smith",
        "Johnson",
        "Williams",
        "Brown",
        "Jones",
        "Garcia",
        "Miller",
        "Davis",
        "Wilson",
        "Moore"
    );

    /**
     * Keys are the words a flow may use, and values are the service names they resolve to. Both
     * "mic" and "microphone" resolve to "microphone", and "media" resolves to "photos".
     */
    private static final Map<String, List<String>> permissionAliases = MapsKt.mapOf(
        TuplesKt.to("camera", CollectionsKt.listOf("camera")),
        TuplesKt.to("microphone", CollectionsKt.listOf("microphone")),
        TuplesKt.to("mic", CollectionsKt.listOf("microphone")),
        TuplesKt.to("photos", CollectionsKt.listOf("photos")),
        TuplesKt.to("media", CollectionsKt.listOf("photos")),
        TuplesKt.to("contacts", CollectionsKt.listOf("contacts")),
        TuplesKt.to("calendar", CollectionsKt.listOf("calendar")),
        TuplesKt.to("location", CollectionsKt.listOf("location")),
        TuplesKt.to("notifications", CollectionsKt.listOf("notifications")),
        TuplesKt.to("notification", CollectionsKt.listOf("notifications"))
    );

    /**
     * Kotlin's mapOf keeps insertion order, and distinct keeps first occurrences. The ten alias
     * entries therefore yield seven services, in this order: camera, microphone, photos, contacts,
     * calendar, location, notifications.
     */
    private static final List<String> permissionServices = CollectionsKt.distinct(
        CollectionsKt.flatten(
            permissionAliases.values()
        )
    );

    private TestDataCatalog() {
    }

    public List<String> getFirstNames() {
        return firstNames;
    }

    public List<String> getLastNames() {
        return lastNames;
    }

    public Map<String, List<String>> getPermissionAliases() {
        return permissionAliases;
    }

    public List<String> getPermissionServices() {
        return permissionServices;
    }
}
