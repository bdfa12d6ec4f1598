/*
 * Tests whether a local TCP port is usable. It first tries to connect on loopback, then tries to
 * bind a fresh server socket to the port.
 */
package app.ios.wda;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import kotlin.io.CloseableKt;

public final class PortProbe {

    // A port counts as free only when nothing answers on loopback and it can be bound.
    public static boolean isPortFree(int port) {
        if (SocketChecks.isConnectable("127.0.0.1", port)) {
            return false;
        }
        try {
            ServerSocket socket = new ServerSocket();
            Throwable error = null;
            try {
                // Turning off address reuse makes the bind fail rather than succeed on a port
                // another socket still holds.
                socket.setReuseAddress(false);
                socket.bind(new InetSocketAddress(port));
                return true;
            } catch (Throwable th) {
                error = th;
                throw th;
            } finally {
                // Closes the socket on every path, including success, so the port is free again
                // before true is returned.
                CloseableKt.closeFinally(socket, error);
            }
        } catch (IOException e) {
            // Covers failures both from creating the socket and from binding it, and reports them
            // as not free.
            return false;
        }
    }
}
