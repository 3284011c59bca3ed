// Part of the server stand-ins: the loopback HTTP server they share.
package sr.pago.sdk.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** What the server stand-ins share: an HTTP server on 127.0.0.1 that hands every request to handle. */
public abstract class LoopbackServer {

    private HttpServer server;

    /** Serves on 127.0.0.1 at the given port (0 picks a free one). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;
}
