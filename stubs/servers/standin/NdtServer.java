/*
 * Stand-in for the NDT service that NdtTest uses: the mlab-ns lookup
 * (http://mlab-ns.appspot.com/ndt?format=json answers the server's fqdn, ndt.example) and the NDT
 * server's websockets (org.java-websocket): the control socket ws://ndt.example:3001/ndt_protocol
 * (subprotocol "ndt") and, for each test, a test socket on a port of its own ("s2c" or "c2s").
 * Each message is one binary frame: [type][length, 2 bytes][JSON {"msg": ...}]. It runs the tests
 * that the login asks for: S2C streams bytes to the client for ten seconds, C2S reads what the
 * client sends for ten seconds; each is measured on the server's side and reported back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

/** One NDT websocket server: the control server (port 3001) or a test server (a free port). */
public final class NdtServer extends WebSocketServer {

    private static final String FQDN = "ndt.example";
    private static final int CONTROL_PORT = 3001;
    private static final int SRV_QUEUE = 1, LOGIN = 2, PREPARE = 3, START = 4, MSG = 5, FINALIZE = 6,
            RESULTS = 8, LOGOUT = 9, EXTENDED_LOGIN = 11;
    private static final int TEST_C2S = 2, TEST_S2C = 4;
    private static final long TEST_MILLIS = 10000;

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    /** On a test server: the client's test socket, and the bytes it sent. */
    private final CountDownLatch connected = new CountDownLatch(1);
    private volatile WebSocket client;
    private final AtomicLong bytesFromClient = new AtomicLong();

    private NdtServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port), Collections.<Draft>singletonList(new Draft_6455(
                Collections.emptyList(), Arrays.asList(new Protocol("ndt"), new Protocol("s2c"), new Protocol("c2s")))));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** The control server on port 3001. */
    static NdtServer open() throws Exception {
        return StandInServers.retryBind(() -> new NdtServer(CONTROL_PORT).started());
    }

    private NdtServer started() throws Exception {
        start();
        started.await(10, TimeUnit.SECONDS);
        if (failure != null) {
            throw failure;
        }
        return this;
    }

    /** GET /ndt?format=json: where the NDT server is. */
    static void lookup(HttpExchange exchange) throws IOException {
        boolean found = exchange.getRequestURI().getPath().equals("/ndt");
        StandInServers.reply(exchange, found ? 200 : 404, "application/json", (found
                ? "{\"fqdn\": \"" + FQDN + "\", \"ip\": [\"127.0.0.1\"], \"port\": \"" + CONTROL_PORT + "\"}"
                : "{}").getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        if (connection == null) {
            failure = e;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        if ("ndt".equals(handshake.getFieldValue("Sec-WebSocket-Protocol"))) {
            Session session = new Session(connection);
            connection.setAttachment(session);
            Thread thread = new Thread(session::run, "stand-in NDT session");
            thread.setDaemon(true);
            thread.start();
        } else {
            client = connection;
            connected.countDown();
        }
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        Session session = connection.getAttachment();
        if (session == null) {
            bytesFromClient.addAndGet(message.remaining());
        } else {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            session.incoming.add(bytes);
        }
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    /** One client's exchange on the control socket. */
    private static final class Session {
        private final WebSocket control;
        final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        private final StringBuilder results = new StringBuilder();

        Session(WebSocket control) {
            this.control = control;
        }

        void run() {
            try {
                int tests = Integer.parseInt(field(receive(EXTENDED_LOGIN), "tests"));
                send(SRV_QUEUE, "0");
                send(LOGIN, "v3.5.5");
                send(LOGIN, (((tests & TEST_C2S) != 0 ? "2 " : "") + ((tests & TEST_S2C) != 0 ? "4" : "")).trim());
                if ((tests & TEST_C2S) != 0) {
                    clientToServer();
                }
                if ((tests & TEST_S2C) != 0) {
                    serverToClient();
                }
                send(RESULTS, results.toString());
                send(LOGOUT, "");
            } catch (Exception e) {
                control.close();
            }
        }

        /** C2S: reads what the client sends for ten seconds, then tells it the rate seen here. */
        private void clientToServer() throws Exception {
            NdtServer test = StandInServers.retryBind(() -> new NdtServer(0).started());
            try {
                send(PREPARE, String.valueOf(test.getPort()));
                test.awaitClient();
                long start = System.currentTimeMillis();
                send(START, "");
                Thread.sleep(TEST_MILLIS);
                long millis = System.currentTimeMillis() - start;
                long bytes = test.bytesFromClient.get();
                test.client.close();
                send(MSG, String.valueOf(8 * bytes / millis));
                send(FINALIZE, "");
                results.append("c2s.bytes: ").append(bytes).append("\nc2s.millis: ").append(millis)
                        .append("\nc2s.kbps: ").append(8 * bytes / millis).append('\n');
            } finally {
                test.stop(1000);
            }
        }

        /** S2C: streams bytes for ten seconds, then trades rates with the client. */
        private void serverToClient() throws Exception {
            NdtServer test = StandInServers.retryBind(() -> new NdtServer(0).started());
            try {
                send(PREPARE, String.valueOf(test.getPort()));
                WebSocket socket = test.awaitClient();
                send(START, "");
                byte[] block = new byte[64 * 1024];
                new Random().nextBytes(block);
                long start = System.currentTimeMillis();
                long bytes = 0;
                while (System.currentTimeMillis() - start < TEST_MILLIS && socket.isOpen()) {
                    if (socket.hasBufferedData()) {
                        Thread.sleep(1);
                    } else {
                        socket.send(block);
                        bytes += block.length;
                    }
                }
                long millis = System.currentTimeMillis() - start;
                socket.close();
                send(MSG, (8 * bytes / millis) + " 0 " + bytes);
                String clientKbps = field(receive(MSG), "msg");
                String variables = "s2c.bytes: " + bytes + "\ns2c.millis: " + millis + "\ns2c.kbps: "
                        + 8 * bytes / millis + "\ns2c.clientKbps: " + clientKbps + "\n";
                send(MSG, variables);
                send(FINALIZE, "");
                results.append(variables);
            } finally {
                test.stop(1000);
            }
        }

        private void send(int type, String msg) {
            byte[] json = ("{\"msg\": \"" + msg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                    + "\"}").getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(3 + json.length);
            frame.put((byte) type).putShort((short) json.length).put(json).flip();
            control.send(frame);
        }

        /** The JSON text of the client's next message of this type (others are skipped). */
        private String receive(int type) throws Exception {
            while (true) {
                byte[] message = incoming.poll(30, TimeUnit.SECONDS);
                if (message == null) {
                    throw new IOException("no message " + type + " from the client");
                }
                if (message.length >= 3 && message[0] == type) {
                    return new String(message, 3, message.length - 3, StandardCharsets.UTF_8);
                }
            }
        }

        private static String field(String json, String name) throws IOException {
            Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            if (!matcher.find()) {
                throw new IOException("no " + name + " in " + json);
            }
            return matcher.group(1);
        }
    }

    private WebSocket awaitClient() throws Exception {
        if (!connected.await(30, TimeUnit.SECONDS)) {
            throw new IOException("the client did not open its test socket");
        }
        return client;
    }
}
