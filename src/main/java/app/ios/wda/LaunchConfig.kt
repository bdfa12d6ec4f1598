package app.ios.wda

/** Signing for the device runner: the Apple team, and the runner's bundle id when it is overridden. */
data class LaunchConfig(
    val developmentTeam: String,
    val bundleId: String? = null,
)
