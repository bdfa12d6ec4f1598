package app.ios.wda

/**
 * Builds an `http://host:port` URL, bracketing IPv6 hosts.
 *
 * A bare IPv6 address contains `:`, so concatenating it directly produces an
 * ambiguous URL; the host must be given as `[addr]`. Hosts that already carry
 * brackets (or any non-IPv6 host) are used verbatim.
 */
internal fun buildHttpUrl(host: String, port: Int): String {
    val bracketed =
        if (":" in host && !host.startsWith("[")) {
            "[$host]"
        } else {
            host
        }
    return "http://$bracketed:$port"
}
