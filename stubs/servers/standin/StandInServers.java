/*
 * Stand-in for every server the app and its library call (test sources, not shipped): the config
 * server (api.example), the data upload API (data-api.example), the public IP service
 * (api.ipify.org), the speed-test servers (latency HEADs, download GETs, upload POSTs) and the
 * NDT lookup and websocket server (NdtServer, port 3001 and a port per test).
 * Plain JDK com.sun.net.httpserver on 127.0.0.1 ports 80 (HTTP) and 443 (HTTPS). The code's host
 * names reach it through JVM settings only (surefire's argLine): -Djdk.net.hosts.file=
 * stubs/servers/hosts, and -Djavax.net.ssl.trustStore= the keystore the build makes with keytool,
 * whose key the HTTPS server also serves.
 * Robolectric loads a copy of every test class in each of its sandboxes; all copies hand on to the
 * one that the JVM's class path loaded, so that one set of servers runs per JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

    private static final Class<?> OWNER = owner();
    private static DataApiServer dataApi;
    private static SpeedTestServer speedTest;
    private static HttpServer http;
    private static HttpsServer https;
    private static NdtServer ndt;
    private static ExecutorService executor;

    private StandInServers() {
    }

    /** Starts all servers once per JVM; later calls do nothing. Waits while another run holds the ports. */
    public static synchronized void start() throws Exception {
        if (OWNER != StandInServers.class) {
            callOwner("start");
            return;
        }
        if (http != null) {
            return;
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        if (dataApi == null) {
            dataApi = new DataApiServer();
            speedTest = new SpeedTestServer();
        }
        Map<String, HttpHandler> byHost = new HashMap<>();
        byHost.put("api.example", StandInServers::config);
        byHost.put("data-api.example", dataApi);
        byHost.put("api.ipify.org", StandInServers::publicIp);
        byHost.put("mlab-ns.appspot.com", NdtServer::lookup);
        HttpHandler handler = exchange -> byHost.getOrDefault(host(exchange), speedTest).handle(exchange);

        https = HttpsServer.create();
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create();
        for (HttpServer server : new HttpServer[] {https, http}) {
            int port = server == https ? 443 : 80;
            retryBind(() -> {
                server.bind(new InetSocketAddress("127.0.0.1", port), 0);
                return server;
            });
            server.createContext("/", handler);
            server.setExecutor(executor);
            server.start();
        }
        ndt = NdtServer.open();
    }

    /** Stops all servers (a test of the code's behaviour with its servers down); start() starts them again. */
    public static synchronized void stop() throws Exception {
        if (OWNER != StandInServers.class) {
            callOwner("stop");
        } else if (http != null) {
            http.stop(0);
            https.stop(0);
            ndt.stop(1000);
            executor.shutdownNow();
            http = null;
            https = null;
        }
    }

    /** The bodies (unzipped JSON) the upload API accepted at /android/v3/{endpoint}, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> uploads(String endpoint) throws Exception {
        return OWNER != StandInServers.class ? (List<String>) callOwner("uploads", endpoint) : dataApi.received(endpoint);
    }

    public static void clearUploads() throws Exception {
        if (OWNER != StandInServers.class) {
            callOwner("clearUploads");
        } else {
            dataApi.clear();
        }
    }

    /** The status the upload API answers from now on, e.g. 503 to make the sender count a failure. */
    public static void setUploadStatus(int status) throws Exception {
        if (OWNER != StandInServers.class) {
            callOwner("setUploadStatus", status);
        } else {
            dataApi.setStatus(status);
        }
    }

    /** Bytes the download servers sent and the upload servers read, since the start. */
    public static long[] speedTestBytes() throws Exception {
        return OWNER != StandInServers.class ? (long[]) callOwner("speedTestBytes")
                : new long[] {speedTest.bytesServed.get(), speedTest.bytesReceived.get()};
    }

    /** kbit/s that the download servers sent and the upload servers read, over the wall clock since the last call. */
    public static long[] speedTestKbps() throws Exception {
        return OWNER != StandInServers.class ? (long[]) callOwner("speedTestKbps")
                : new long[] {speedTest.served.takeKbps(), speedTest.received.takeKbps()};
    }

    private static Class<?> owner() {
        try {
            return Class.forName(StandInServers.class.getName(), false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StandInServers.class;
        }
    }

    private static Object callOwner(String name, Object... args) throws Exception {
        for (Method method : OWNER.getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Another test run on this machine may hold a port for a while: wait up to two minutes. */
    static <T> T retryBind(Callable<T> bind) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** The server key is the one in the trust store that the build made for the stand-in names. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
    }

    /** The known client's id (and secret, for the config) are the run's settings. */
    static boolean knownClient(HttpExchange exchange, boolean withSecret) {
        return setting("METEOR_CLIENT_ID").equals(exchange.getRequestHeaders().getFirst("X-CLIENT-ID"))
                && (!withSecret || setting("METEOR_CLIENT_SECRET").equals(
                        exchange.getRequestHeaders().getFirst("X-CLIENT-SECRET")));
    }

    static String setting(String name) {
        String value = System.getenv(name);
        return value == null ? "" : value;
    }

    static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** GET /config/back/?networkId=..: the config file beside this one, for a known client. */
    private static void config(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().startsWith("/config/back")) {
            reply(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        } else if (!knownClient(exchange, true)) {
            reply(exchange, 401, "application/json", "{\"error\":\"unknown client\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "application/json", Files.readAllBytes(Paths.get("stubs/servers/config.json")));
        }
    }

    /** GET /?format=txt: the caller's address as plain text. */
    private static void publicIp(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        reply(exchange, 200, "text/plain", address.getBytes(StandardCharsets.US_ASCII));
    }
}
