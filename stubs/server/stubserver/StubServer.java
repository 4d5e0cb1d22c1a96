/*
 * Stand-in for the servers the app and its SDKs call (the app's API and radio streams, the ad server,
 * the consent and analytics endpoints), none of which can be reached here. One HTTP server on this
 * machine, at the address that the app's URL settings name (127.0.0.1, port 8765); each area adds its
 * routes in a class of its own, listed in start(). StubServerRunner starts it before the app, for the
 * tests and the start command.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    /** One request as the server received it, for tests to check what was sent. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Request(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Every request received since the start, oldest first. */
    public static final List<Request> requests = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    /**
     * The same routes over TLS on 127.0.0.1:443, for the hosts that the code fixes (zc.example, the
     * Pinpoint endpoint): the tests map them to this machine (-Djdk.net.hosts.file=stubs/server/hosts)
     * and trust the certificate of stubs/server/stub-tls.p12 (-Djavax.net.ssl.trustStore).
     */
    private static HttpsServer tlsServer;

    private StubServer() {
    }

    /** Starts the server; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (java.net.BindException e) {
            throw new IOException("port " + PORT + " is taken by another process; run tests one build at a time, "
                    + "or each in its own network namespace: unshare -n sh -c 'ip link set lo up && mvn -o ...'", e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        try (InputStream keys = new java.io.FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stub-tls.p12"))) {
            java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
            store.load(keys, "stubpass".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, "stubpass".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            // Sets up the JDK's TLS classes now, with the JDK's providers: once a sandbox runs,
            // Robolectric puts its own provider (Conscrypt) first, which they can't start with.
            tls.createSSLEngine();
            tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            tlsServer.setExecutor(server.getExecutor());
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IOException("TLS stub server: " + e, e);
        }
        // Each area's routes:
        AppRoutes.install();
        AdServerRoutes.install();
        InteractiveRoutes.install();
        AnalyticsRoutes.install();
        ConsentRoutes.install();
        server.start();
        tlsServer.start();
    }

    /** Adds a route under a path prefix; the handler records each request before answering it. */
    public static void route(String prefix, Handler handler) {
        com.sun.net.httpserver.HttpHandler recording = exchange -> {
            try {
                byte[] body = readAll(exchange.getRequestBody());
                Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), body);
                requests.add(request);
                handler.handle(request, exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
        server.createContext(prefix, recording);
        tlsServer.createContext(prefix, recording);
    }

    public interface Handler {
        void handle(Request request, HttpExchange exchange) throws IOException;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
