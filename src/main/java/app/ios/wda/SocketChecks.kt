package app.ios.wda

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object SocketChecks {
    /** Whether something accepts a TCP connection at [host]:[port] within a short wait. */
    @JvmStatic
    fun isConnectable(host: String, port: Int): Boolean =
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), 250) }
            true
        } catch (_: IOException) {
            false
        }
}
