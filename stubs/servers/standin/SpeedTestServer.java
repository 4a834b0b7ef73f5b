/*
 * Stand-in for the speed-test servers (LatencyProbe, DownloadTest, UploadTest): the latency hosts
 * answer HEAD with an empty 200; a download GET streams random bytes until the client stops
 * reading and closes; an upload POST (chunked multipart) is read to its end and discarded, then
 * answered 201. It counts the bytes it served and received, and the rate of each over the wall
 * clock, so a test can compare them with what the engine reports.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public final class SpeedTestServer implements HttpHandler {

    final AtomicLong bytesServed = new AtomicLong();
    final AtomicLong bytesReceived = new AtomicLong();
    final Span served = new Span();
    final Span received = new Span();

    private final byte[] block = new byte[64 * 1024];

    SpeedTestServer() {
        new Random().nextBytes(block);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        try {
            if ("GET".equals(method)) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                while (true) {
                    out.write(block);
                    bytesServed.addAndGet(block.length);
                    served.add(block.length);
                }
            } else if ("POST".equals(method)) {
                InputStream in = exchange.getRequestBody();
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytesReceived.addAndGet(n);
                    received.add(n);
                }
                exchange.sendResponseHeaders(201, -1);
            } else {
                exchange.sendResponseHeaders("HEAD".equals(method) ? 200 : 405, -1);
            }
        } catch (IOException e) {
            // the client stopped (end of its test window): nothing more to send
            if ("GET".equals(method)) {
                served.add(0); // the span ends at its close, not at the last write that the buffers took
            }
        } finally {
            exchange.close();
        }
    }

    /** The bytes of one direction and the wall-clock span from its first to its last byte (or a download's end). */
    static final class Span {
        private long bytes;
        private long first;
        private long last;

        synchronized void add(long count) {
            last = System.nanoTime();
            first = bytes == 0 ? last : first;
            bytes += count;
        }

        /** kbit/s over the span since the last call; the next call counts from then. */
        synchronized long takeKbps() {
            long kbps = last > first ? 8_000_000 * bytes / (last - first) : 0;
            bytes = 0;
            return kbps;
        }
    }
}
