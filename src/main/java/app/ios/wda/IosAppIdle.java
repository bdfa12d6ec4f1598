/*
 * Immutable record of whether the app was idle and focused, and how many milliseconds were waited.
 * Only idle and focused have accessors. waitedMs appears only in toString, equals and hashCode.
 */
package app.ios.wda;

public final class IosAppIdle {
    private final boolean idle;
    private final boolean focused;
    private final long waitedMs;

    public IosAppIdle(boolean idle, boolean focused, long waitedMs) {
        this.idle = idle;
        this.focused = focused;
        this.waitedMs = waitedMs;
    }

    public final boolean isIdle() {
        return this.idle;
    }

    public final boolean isFocused() {
        return this.focused;
    }

    @Override
    public String toString() {
        return "IosAppIdle(idle=" + this.idle + ", focused=" + this.focused + ", waitedMs=" + this.waitedMs + ")";
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiplier of 31, in the same order equals
        // compares them.
        return (((Boolean.hashCode(this.idle) * 31) + Boolean.hashCode(this.focused)) * 31) + Long.hashCode(this.waitedMs);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IosAppIdle)) {
            return false;
        }
        IosAppIdle iosAppIdle = (IosAppIdle) other;
        // Two results are equal only when all three fields match, so identical idle and focus
        // flags with different wait times are not equal.
        if (this.idle != iosAppIdle.idle || this.focused != iosAppIdle.focused || this.waitedMs != iosAppIdle.waitedMs) {
            return false;
        }
        return true;
    }
}
