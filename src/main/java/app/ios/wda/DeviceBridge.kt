package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException

/** The element a selector-aware action acted on. */
typealias ActionResult = IosWdaFindResponse

typealias DoublePair = Pair<Double, Double>

/**
 * Contract for an iOS backend. Defaults either fall back to the coordinate action, return null or
 * a no-op, or throw.
 */
interface DeviceBridge {
    fun tap(x: Double, y: Double, attrs: List<String>)

    fun longPress(x: Double, y: Double, durationMs: Double, attrs: List<String>)

    /**
     * Selector-aware variants. By default they act on the coordinates alone
     * and return null.
     */
    fun tap(x: Double, y: Double, sel: ElementSelector, envBase: List<String>): ActionResult? {
        // The selector is ignored here. A null result means there is no selector-aware result.
        tap(x, y, envBase)
        return null
    }

    fun longPress(x: Double, y: Double, durationMs: Double, sel: ElementSelector, envBase: List<String>): ActionResult? {
        longPress(x, y, durationMs, envBase)
        return null
    }

    /**
     * Dismisses a visible dialog. By default the result reports that this
     * backend can't do it.
     */
    fun dismissDialog(x: Double, y: Double, envBase: List<String>): IosDialogDismissal {
        // Reports the failure instead of throwing, so callers can read the message and carry on.
        return IosDialogDismissal(dismissed = false, reason = "this backend can't dismiss dialogs")
    }

    fun typeText(text: String, attrs: List<String>)

    fun swipe(x: Double, y: Double, dx: Double, dy: Double, durationMs: Double, attrs: List<String>)

    /**
     * The extra n argument is ignored by default.
     */
    fun swipe(x: Double, y: Double, dx: Double, dy: Double, durationMs: Double, n: Double, attrs: List<String>) {
        swipe(x, y, dx, dy, durationMs, attrs)
    }

    fun pinch(x: Double, y: Double, scaleFactor: Double, durationMs: Double, spanX: Double, spanY: Double, attrs: List<String>)

    /**
     * span.first becomes spanX and span.second becomes spanY.
     */
    fun pinch(x: Double, y: Double, scaleFactor: Double, durationMs: Double, span: DoublePair, attrs: List<String>) {
        pinch(x, y, scaleFactor, durationMs, span.first, span.second, attrs)
    }

    fun pinch(x: Double, y: Double, scaleFactor: Double, durationMs: Double, n: Double, attrs: List<String>) {
        // Throws the unsupported-command type, whereas the clipboard, paste, clearAppData and
        // appAction defaults throw E2eExecutionException.
        throw E2eUnsupportedCommandException("pinch is not supported by this iOS bridge")
    }

    fun dumpHierarchy(attrs: List<String>): String

    /**
     * ex is ignored by default.
     */
    fun dumpHierarchy(attrs: List<String>, ex: String?): String {
        return dumpHierarchy(attrs)
    }

    /**
     * The default keeps no listener, so it is never called.
     */
    fun attachListener(listener: Listener) {}

    fun resetState(attrs: List<String>)

    /** Writes the device clipboard; not supported by default. */
    fun setClipboard(content: String, attrs: List<String>) {
        throw E2eExecutionException(
            "setClipboard is not supported by this iOS bridge — use in-app SDK mode"
        )
    }

    /** Pastes the clipboard into the focused input; not supported by default. */
    fun pasteText(attrs: List<String>) {
        throw E2eExecutionException(
            "pasteText is not supported by this iOS bridge — use in-app SDK mode"
        )
    }

    /**
     * Sets environment variables for subsequent bridge commands. A no-op by
     * default.
     */
    fun setEnvironment(vars: Map<String, String>, attrs: List<String>) {}

    /** Wipes an installed app's data; not supported by default. */
    fun clearAppData(bundleId: String, options: List<String>, attrs: List<String>): String {
        throw E2eExecutionException("clearAppData is not supported by this iOS bridge")
    }

    fun appAction(actionName: String, payload: Map<String, String>, timeoutMs: Long, attrs: List<String>): Map<String, String> {
        throw E2eExecutionException(
            "appAction is not supported by this iOS bridge — use in-app SDK mode"
        )
    }

    /** Sets the device orientation; not supported by default. */
    fun setDeviceOrientation(orientation: String, attrs: List<String>) {
        throw E2eUnsupportedCommandException(
            "setDeviceOrientation is not supported by this iOS bridge — switch to the XCUITest runner, which rotates via XCUIDevice"
        )
    }

    /**
     * Returns the live state of the element matching [selector], or null.
     * The default returns null.
     */
    fun readState(selector: ElementSelector, envBase: List<String>): IosWdaFindResponse? { return null }

    /**
     * Waits until [selector]'s element reaches the wanted state and returns
     * it, or null. The default returns null.
     */
    fun waitForState(selector: ElementSelector, timeoutMs: Long, wantRoot: Boolean, envBase: List<String>): IosWdaFindResponse? { return null }

    /**
     * Null when the backend can't capture a screenshot.
     */
    fun captureScreenshot(): ByteArray? = null

    /** Current session id, if available. */
    fun getSessionId(): String? = null

    /** Returns recent device/app log lines, or null on backends that don't expose logs. */
    fun getLogs(attrs: List<String>): List<String>? = null

    /** Performance snapshot over a window, null if unavailable. */
    fun measurePerformance(durationMs: Long, intervalMs: Long): IosAppIdle? = null
}
