package app.ios.wda

import java.util.UUID

/** Whether a token that a device offers belongs to this session. */
fun interface TemplateResolver {
    fun resolve(udid: String, token: String): ResolveResult
}

sealed interface ResolveResult {
    data object Resolved : ResolveResult

    data object Unresolved : ResolveResult
}

/** Resolves exactly [token], for any device. */
class MapTemplateResolver(private val token: String) : TemplateResolver {
    override fun resolve(udid: String, token: String): ResolveResult =
        if (token == this.token) ResolveResult.Resolved else ResolveResult.Unresolved
}

object TokenFactory {
    /** A fresh random token for a session on [udid]. */
    fun make(udid: String): String = "${ProcessTools.safeName(udid)}-${UUID.randomUUID()}"
}
