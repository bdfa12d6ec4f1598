/*
 * Fixed set of the two metric key names recorded for a launch.
 */
package app.ios.wda;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class LaunchMetricKeys {
    private static final Set<String> keys =
            SetsKt.setOf("launchMs", "xcodebuildLaunchMs");

    public static Set<String> getKeys() {
        return keys;
    }
}
