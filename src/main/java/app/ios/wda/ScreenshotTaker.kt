package app.ios.wda

/** Captures the screen under an optional name; the caller hands it in. */
fun interface ScreenshotTaker {
    fun capture(name: String?)
}
