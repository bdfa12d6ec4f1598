/*
 * Eight states an iOS app connection can be in, from READY to MAIN_THREAD_BUSY.
 */
package app.ios.wda;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum IosAppState {
    READY,
    UNNAMED,
    FOREIGN_APP,
    UNAUTHORIZED,
    NOT_READY,
    NOTHING_LISTENING,
    NO_REPLY,
    MAIN_THREAD_BUSY;

    private static final EnumEntries<IosAppState> entries = EnumEntriesKt.enumEntries(values());
}
