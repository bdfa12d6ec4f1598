package app.ios.wda

/**
 * Decides whether the runner ([isEnabled]) or the in-app SDK serves a session, and whether the SDK that
 * answered is the one this session waits for ([isAccepted]).
 */
class SwitchCondition(
    private val policy: Policy,
    private val udid: String,
    private val interpolator: Interpolator = Interpolator.default(),
    private val resolveString: (String) -> String = { interpolator.interpolate(it, mapOf("udid" to udid, "name" to udid)) },
    private val isResolved: (String) -> Boolean = { false },
    private val onOutput: (String) -> Unit = {},
) {
    enum class Policy {
        IN_APP_SDK,
        AUTO,
        WDA,
        ;

        companion object {
            fun default(): Policy = AUTO
        }
    }

    // Whether the in-app SDK refused the last connect or did not answer it.
    @Volatile
    private var sdkRefused = false

    /** True when the runner serves: always under WDA, under AUTO once the in-app SDK refused or was silent. */
    fun isEnabled(): Boolean =
        when (policy) {
            Policy.WDA -> true
            Policy.IN_APP_SDK -> false
            Policy.AUTO -> sdkRefused
        }

    /** The SDK is accepted when it serves this udid (any, for `booted`) and [token] resolves. */
    fun isAccepted(udid: String, token: String, logAcceptance: Boolean): Boolean {
        val accepted = (udid.equals(this.udid, ignoreCase = true) || this.udid == "booted") && isResolved(token)
        sdkRefused = !accepted
        if (logAcceptance) {
            val state = if (accepted) "accepted" else "refused"
            onOutput(resolveString(interpolator.interpolate(ACCEPTANCE_LINE, mapOf("state" to state))))
        }
        return accepted
    }

    private companion object {
        const val ACCEPTANCE_LINE = "In-app SDK {state} for {name} ({udid})"
    }
}
