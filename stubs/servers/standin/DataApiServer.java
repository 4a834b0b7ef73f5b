/*
 * Stand-in for the data upload API, https://data-api.example/android/v3/{core,session,report,
 * wifiscan,speed,daily} (SendSingleDb, DailySender). It checks the client id, the X-hmac header
 * (uppercase hex HMAC-SHA256 of the exact body, keyed as SendSingleDb keys it from the
 * METEOR_HMAC_KEY setting) and, with Content-Encoding: gzip, that the body unzips. Each accepted
 * body is kept (StandInServers.uploads) and written to target/stand-in-uploads/ for a run to read
 * back; it answers the status set by StandInServers.setUploadStatus (or -Dstandin.status, default 200).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

public final class DataApiServer implements HttpHandler {

    private static final List<String> ENDPOINTS = Arrays.asList("core", "session", "report", "wifiscan", "speed", "daily");

    /** Each accepted upload: its endpoint name and its (unzipped) JSON text. */
    private final List<String[]> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger count = new AtomicInteger();
    private volatile int status = Integer.getInteger("standin.status", 200);

    /** Starts with an empty target/stand-in-uploads/. */
    DataApiServer() throws IOException {
        Path dir = Files.createDirectories(Paths.get("target", "stand-in-uploads"));
        try (Stream<Path> old = Files.list(dir)) {
            for (Path file : (Iterable<Path>) old::iterator) {
                Files.delete(file);
            }
        }
    }

    List<String> received(String endpoint) {
        List<String> bodies = new ArrayList<>();
        for (String[] upload : received) {
            if (upload[0].equals(endpoint)) {
                bodies.add(upload[1]);
            }
        }
        return bodies;
    }

    void clear() {
        received.clear();
    }

    void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] raw = readAll(exchange.getRequestBody());
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/android/v3/" + endpoint)
                || !ENDPOINTS.contains(endpoint)) {
            error(exchange, 404, "not found");
        } else if (!StandInServers.knownClient(exchange, false)) {
            error(exchange, 401, "unknown client");
        } else if (!hmac(raw).equals(exchange.getRequestHeaders().getFirst("X-hmac"))) {
            error(exchange, 401, "bad hmac");
        } else {
            byte[] body = raw;
            if ("gzip".equalsIgnoreCase(encoding)) {
                try {
                    body = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
                } catch (IOException e) {
                    error(exchange, 400, "bad gzip");
                    return;
                }
            }
            received.add(new String[] {endpoint, new String(body, StandardCharsets.UTF_8)});
            Path dir = Files.createDirectories(Paths.get("target", "stand-in-uploads"));
            Files.write(dir.resolve(String.format("%03d-%s.json", count.incrementAndGet(), endpoint)), body);
            StandInServers.reply(exchange, status, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Uppercase hex HMAC-SHA256; the key bytes as SendSingleDb.computeHmac makes them (okio ByteString). */
    static String hmac(byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] key = ByteString.decodeBase64(StandInServers.setting("METEOR_HMAC_KEY")).toByteArray();
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return ByteString.of(mac.doFinal(body)).hex().toUpperCase();
        } catch (Exception e) {
            return "invalid key: " + e;
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        StandInServers.reply(exchange, status, "application/json",
                ("{\"error\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
