/*
 * Two kinds of driver: one for flows, one for the inspector.
 */
package app.ios.wda;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DriverKind {
    FLOW,
    INSPECTOR;

    private static final EnumEntries<DriverKind> entries = EnumEntriesKt.enumEntries(values());
}
