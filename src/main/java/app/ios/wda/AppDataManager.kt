package app.ios.wda

/** Wipes an installed app's data; the caller hands it in. */
fun interface AppDataManager {
    fun clear(bundleId: String)
}
