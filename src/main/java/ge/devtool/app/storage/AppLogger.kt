/*
 * Writes each message to standard error as "level/tag: message", adding the error's `toString` in
 * parentheses when one is given, e.g. "W/Net: slow (java.io.IOException: reset)".
 */
package ge.devtool.app.storage

/** Tagged log lines on standard error. */
object AppLogger {
    fun d(tag: String, message: String, error: Throwable? = null) = log("D", tag, message, error)

    fun i(tag: String, message: String, error: Throwable? = null) = log("I", tag, message, error)

    fun w(tag: String, message: String, error: Throwable? = null) = log("W", tag, message, error)

    fun e(tag: String, message: String, error: Throwable? = null) = log("E", tag, message, error)

    private fun log(level: String, tag: String, message: String, error: Throwable?) {
        System.err.println("$level/$tag: $message" + (error?.let { " ($it)" } ?: ""))
    }
}
