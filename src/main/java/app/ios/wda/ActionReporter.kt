/*
 * Turns a failed step into an E2eExecutionException; checkAppId fails on an empty or
 * whitespace-only app id.
 */
package app.ios.wda

import ge.devtool.app.e2e.engine.E2eExecutionException

internal object ActionReporter {
    /** Fails the step with [message]. */
    fun fail(message: String): Nothing = throw E2eExecutionException(message)

    fun checkAppId(appId: String) {
        if (appId.isBlank()) fail("appId must not be blank")
    }
}
