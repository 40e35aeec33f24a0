/*
 * Stand-in for the platform's servers (sign-in, API, payment and the game's pages): one plain-HTTP
 * server on 127.0.0.1:80, which stubs/hosts makes every sandbox host name ("*-sb.talveren.net")
 * reach. Each area's endpoints live in their own file in this package and are registered here with
 * one line; what they issue (tokens, users) is kept in PlatformState.
 */
package stub.platform;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class PlatformServer {
    /** The running server, kept where every class loader sees it (each Robolectric sandbox loads this class anew). */
    private static final String RUNNING = "stub.platform.server";
    private static HttpServer sServer;

    /**
     * Starts the server once; later calls do nothing. A server that another class loader's copy of
     * this class started is stopped first, so the endpoints run with the caller's classes and state.
     */
    public static synchronized void start() {
        synchronized (System.class) {
            Object running = System.getProperties().get(RUNNING);
            if (running != null && running == sServer) {
                return;
            }
            if (running instanceof HttpServer) {
                ((HttpServer) running).stop(0);
            }
            sServer = create();
            System.getProperties().put(RUNNING, sServer);
        }
    }

    /** Waits up to two minutes for the port while another process's stand-in holds it. */
    private static HttpServer create() {
        try {
            HttpServer server = null;
            for (int wait = 0; server == null; wait++) {
                try {
                    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                } catch (BindException e) {
                    if (wait == 480) {
                        throw e;
                    }
                    Thread.sleep(250);
                }
            }
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "PlatformServer");
                t.setDaemon(true);
                return t;
            }));
            CoreEndpoints.register(server);
            AuthEndpoints.register(server);
            SocialEndpoints.register(server);
            NotificationEndpoints.register(server);
            GameEndpoints.register(server);
            PaymentEndpoints.register(server);
            server.start();
            return server;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("platform stand-in could not listen on 127.0.0.1:80", e);
        }
    }
}
