/*
 * Runs an NDT-style network speed test over websockets: it looks up a server host through an HTTP
 * JSON lookup, opens a control socket on port 3001, logs in with the requested test flags and then
 * lets the server drive the session with typed binary messages. Each message is a type byte, a
 * two-byte length and a JSON body whose "msg" field carries the data. Control messages go first to
 * the active subtest (upload, download or meta), which runs its own small state machine and may
 * open its own data socket. Only when no subtest is active does the outer state machine handle
 * login, the test-id list, results and logout, all writing into the TestReport that start stores.
 */
package com.raltatia.datacollection.measurements.ndt;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.raltatia.datacollection.utils.Logger;
import com.raltatia.datacollection.websocket.WebSocketClient;

/**
 * A run is driven entirely by callbacks: the AsyncTask lookup, a resolver thread, the control
 * socket listener and, for uploads, a chain of sender threads all read and write the fields below
 * without any locking.
 */
public class NdtTest extends SpeedTestStage {

    /**
     * States for both the control session and the subtests; the control session uses only
     * LOGIN_SENT, WAIT_FOR_TEST_IDS and WAIT_FOR_MSG_RESULTS, and the other values belong to the
     * subtests.
     */
    private enum NdtState {
        WAIT_FOR_MSG_RESULTS, LOGIN_SENT, WAIT_FOR_TEST_PREPARE, WAIT_FOR_TEST_IDS,
        WAIT_FOR_TEST_FINALIZE, WAIT_FOR_TEST_MSG,
        WAIT_FOR_TEST_MSG_OR_TEST_FINISH, DONE, WAIT_FOR_TEST_START
    }

    private static final String logTag = NdtTest.class.getSimpleName();
    /**
     * True from just before the control socket is created until the server's logout; error paths
     * report a failure only while it is true, so errors caused by the deliberate disconnect after
     * logout are not reported.
     */
    private boolean connected = false;

    /**
     * Implemented by each subtest; it receives every control message while it is the current
     * subtest and returns true once it has seen its final message, which lets the next queued
     * subtest take over.
     */
    private interface ServerResponseHandler {
        boolean handleServerResponse(int messageType, JSONObject info);
    }

    /**
     * The control socket; subtests also send their replies through it rather than through their
     * own data sockets.
     */
    WebSocketClient webSocket;

    /**
     * Main control state, set to LOGIN_SENT when the control socket connects; each subtest keeps
     * its own state field that shadows this one.
     */
    private NdtState state;
    /**
     * Filled from the lookup's "fqdn" field; if the request or the parse fails the session still
     * continues with whatever value is here, which is empty on the first run.
     */
    private String serverHost = "";
    /**
     * Bit flags sent in the login message; resolveServerIps also compares them against exactly 2,
     * 4 and 6 to decide whether to fill the upload fields, the download fields or both.
     */
    private int testFlags;

    public NdtTest(int testFlags) {
        this.testFlags = testFlags;
    }

    /**
     * Subtest that owns incoming control messages, or null when the control state machine handles
     * them.
     */
    private ServerResponseHandler currentSubtest;
    /**
     * Queue of announced subtests, used as a stack: the id list is pushed in reverse and popped
     * from the end, so subtests run in the order the server listed them.
     */
    private ArrayList<ServerResponseHandler> pendingSubtests
            = new ArrayList<>();

    /**
     * 1048576 bytes (1 MiB), the size of each upload payload sent by the C2S subtest.
     */
    static private int bufferSize = 1048576;

    @Override
    void start(final TestReport result) {
        this.result = result;
        // A fresh object so that result lines from an earlier run do not mix with this run's.
        result.json = new JSONObject();
        // drop what an earlier run of this test that failed left in its subtest queue
        currentSubtest = null;
        pendingSubtests.clear();
        // Everything after this is asynchronous: server lookup first, then address resolution and
        // the control connection.
        beginSession();
    }

    /**
     * Builds the login frame: type 11, a length whose high byte is always 0 and whose low byte is
     * the payload length, then the JSON. The single length byte holds only payloads shorter than
     * 256 characters. Bit 0x10 is always added to the requested flags; for example flags 6 are
     * sent as "22".
     */
    private byte[] buildLoginMessage(int testFlags) {
        // the first three bytes are overwritten with the message type and the payload length
        String str = "XXX { \"msg\": \"v3.5.5\", \"tests\": \"" + (testFlags | 0x10) + "\" }";
        // The string is all ASCII, so its character count equals the UTF-8 byte count used for the
        // frame.
        int len = str.length();
        byte[] bytes = str.getBytes(Charset.forName("UTF-8"));
        bytes[0] = 11;
        bytes[1] = 0;
        bytes[2] = (byte) (len - 3);
        return bytes;
    }

    /**
     * Builds a control frame: type byte, payload length as a big-endian 16-bit value, then the
     * JSON text including its trailing space. Example: an empty msg gives a 17-character string,
     * so bytes 1 and 2 become 0 and 14. msg is inserted unescaped, so it must not contain quotes
     * or backslashes for the body to stay valid JSON.
     */
    private byte[] buildMessage(int type, String msg) {
        String str = "XXX{ \"msg\": \"" + msg + "\" } ";
        // Uses the platform default charset while the length is counted in characters; the two
        // agree only for ASCII text.
        byte[] bytes = str.getBytes();
        bytes[0] = (byte) type;
        // Subtraction binds tighter than the shift, so this is (length - 3) shifted right by 8,
        // the high byte of the length.
        bytes[1] = (byte) ((str.length() - 3 >> 8) & 0xff);
        bytes[2] = (byte) ((str.length() - 3) & 0xff);
        return bytes;
    }

    /**
     * Splits a received frame into its three header bytes, boxed as Byte at indices 0 to 2, and
     * the rest decoded as a string at index 3. The length field is not checked against the real
     * size. Callers must pass at least three bytes, which onMessage checks before calling.
     */
    private Object[] parseMessage(byte[] bytes) {
        Object[] objs = new Object[4];
        byte[] msgbytes = Arrays.copyOfRange(bytes, 3, bytes.length);
        String msg = new String(msgbytes);
        for (int i = 0; i < 3; i++)
            objs[i] = bytes[i];
        objs[3] = msg;
        return objs;
    }

    /**
     * Creates, but does not connect, a websocket to the given port on the current server, with the
     * same handshake headers as the control socket apart from the subprotocol name ("c2s" or
     * "s2c"); callers call connect themselves.
     */
    private WebSocketClient openTestSocket(int port,
                                           String protocol,
                                           WebSocketClient.WebSocketListener listener) {
        List<Pair<String, String>> headers;
        String url = "ws" + "://" + serverHost + ":" + port + "/ndt_protocol";
        OkHttpClient client = new OkHttpClient();
        headers = Arrays.asList(
                new Pair<>("Sec-WebSocket-Protocol", protocol),
                new Pair<>("Sec-WebSocket-Version", "13"),
                new Pair<>("Upgrade", "websocket"),
                new Pair<>("Cache-control", "no-cache"),
                new Pair<>("Connection", "Upgrade"),
                new Pair<>("Accept-Encoding", "gzip, deflate, sdch"),
                new Pair<>("Accept-Language", "en,pt;q=0.8,en-US;q=0.6,es;q=0.4,fr;q=0.2"),
                new Pair<>("Sec-WebSocket-Extensions", "permessage-deflate; client_max_window_bit")
        );
        return new WebSocketClient(URI.create(url), listener, headers);
    }

    /**
     * Fetches the server lookup on a background AsyncTask and runs callback afterwards on the main
     * thread. The callback runs even when the request or the JSON parse failed, so it cannot
     * assume serverHost was updated.
     */
    private void findServer(final Runnable callback) {
        final OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url("http://mlab-ns.appspot.com/ndt?format=json")
                .header("Connection", "Keep-Alive")
                .header("Charset", "UTF-8")
                .get().build();
        Log.d(logTag, "findNDTserver");
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Log.d(logTag, "findNDTserver doInBackground");
                try {
                    // A blocking network call, which is allowed here because doInBackground runs
                    // off the main thread.
                    String hostJson = client.newCall(request).execute().body().string();
                    try {
                        JSONObject jObject = new JSONObject(hostJson);
                        serverHost = jObject.getString("fqdn");
                    } catch (JSONException e) {
                        Logger.logError(logTag, e, "findNDTserver() JSONException");
                    }
                    Logger.log(logTag, "server found ", serverHost);

                } catch (IOException e) {
                    Logger.logError(logTag, e, "findNDTserver() error");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                callback.run();
            }
        };
        task.execute();
    }

    /**
     * Once the lookup is done, address resolution starts on its own thread and the control
     * connection right after, so the two run concurrently; both depend on serverHost, which is why
     * they wait for the lookup.
     */
    private void beginSession() {
        findServer(new Runnable() {
            @Override
            public void run() {
                resolveServerIps();
                connectControlSocket();
            }
        });
    }

    /**
     * Opens the control socket on port 3001; all further control flow of the session happens
     * inside this listener.
     */
    private void connectControlSocket() {
        List<Pair<String, String>> headers;

        headers = Arrays.asList(
                new Pair<>("Sec-WebSocket-Protocol", "ndt"),
                new Pair<>("Sec-WebSocket-Version", "13"),
                new Pair<>("Upgrade", "websocket"),
                new Pair<>("Cache-control", "no-cache"),
                new Pair<>("Connection", "Upgrade"),
                new Pair<>("Accept-Encoding", "gzip, deflate, sdch"),
                new Pair<>("Accept-Language", "en,pt;q=0.8,en-US;q=0.6,es;q=0.4,fr;q=0.2"),
                new Pair<>("Sec-WebSocket-Extensions", "permessage-deflate; client_max_window_bit")
        );
        // Set before connecting so that a failure during the connect itself reaches notifyError.
        connected = true;
        webSocket = new WebSocketClient(
                URI.create("ws" + "://" + serverHost + ":3001/ndt_protocol"),
                new WebSocketClient.WebSocketListener() {

                    @Override
                    public void onConnect() {
                        Log.d(logTag, "Connected!");
                        // Login goes out as soon as the socket opens; the state then waits for
                        // queue and login replies.
                        webSocket.send(buildLoginMessage(testFlags));
                        state = NdtState.LOGIN_SENT; //wait for srv_queue
                    }

                    @Override
                    public void onMessage(String text) {

                    }

                    @Override
                    public void onMessage(byte[] bytes) {

                        // Shorter frames lack a full header and would make parseMessage throw.
                        if (bytes == null || bytes.length < 3) {
                            return;
                        }
                        Object[] objects = parseMessage(bytes);
                        byte message_type = (byte) objects[0];
                        String msg_buffer = (String) objects[3];
                        // Stays null when the body is not valid JSON; the null is then handed on
                        // to the subtest or checked in the branches below.
                        JSONObject msg_body = null;
                        try {
                            msg_body = new JSONObject(msg_buffer);
                        } catch (JSONException e) {
                            Log.e(logTag, "JSON problem", e);
                        }
                        // Example: ids "2 4 32" are pushed as 32, 4, 2, so the first pop yields
                        // the C2S test, then S2C, then meta. The next subtest is taken only when a
                        // message arrives, and that message is the first one it sees.
                        if (currentSubtest == null && pendingSubtests.size() > 0) {
                            currentSubtest = pendingSubtests.remove(pendingSubtests.size() - 1);
                        }

                        if (currentSubtest != null) {
                            Log.d(logTag, "Calling a subtest");
                            // A subtest keeps every message until it returns true; messages it
                            // does not expect are dropped by it and never reach the control state
                            // machine.
                            if (currentSubtest.handleServerResponse(
                                    message_type, msg_body)) {
                                currentSubtest = null;
                                Log.d(logTag, "Subtest complete");
                            }
                        } else {
                            Logger.log(logTag, "STATE ", state);
                            Logger.log(logTag, "message_type ", (int) message_type);
                            try {
                                // In LOGIN_SENT, type 1 queue messages are answered only for
                                // "9990" (with an empty type 10 message); "9977" is logged as a
                                // failure but does not change the state.
                                if (state == NdtState.LOGIN_SENT) {
                                    if (message_type == 1) {
                                        if (msg_body != null) {
                                            // org.json get throws JSONException when "msg" is
                                            // absent, which lands in the catch at the end and
                                            // reports an error while connected.
                                            if (("" + msg_body.get("msg")).equals("9990")) {
                                                webSocket.send(buildMessage(10, ""));

                                            } else if (("" + msg_body.get("msg")).equals("9977")) {
                                                Log.e(logTag, "TestFailureException");
                                            }
                                            Log.i(logTag, "Got SRV_QUEUE. Ignoring and waiting for MSG_LOGIN");
                                        }
                                    } else if (message_type == 2) {
                                        if (!(msg_body == null || msg_body.get("msg") == null)) {
                                            // The login reply should carry a version string
                                            // starting with "v"; any other value is only logged
                                            // and the session still moves on to reading test ids.
                                            if (!((String) msg_body.get("msg"))
                                                    .startsWith("v")) {
                                                Log.e(logTag, "Bad MSG " + msg_body.get("msg"));
                                            }
                                            state = NdtState.WAIT_FOR_TEST_IDS;
                                        }
                                    } else {
                                        Log.e(logTag, "Expected type 1 (SRV_QUEUE) or 2 (MSG_LOGIN) but got " + message_type);
                                    }
                                } else if (state == NdtState.WAIT_FOR_TEST_IDS) {
                                    // The test-id list arrives as a type 2 message of
                                    // space-separated ids; other types in this state are dropped
                                    // without logging.
                                    if (message_type == 2) {
                                        // queue a subtest for each announced test id
                                        if (!(msg_body == null || msg_body.get("msg") == null)) {
                                            String[] testIds = ((String) msg_body
                                                    .get("msg")).split(" ");
                                            // Walks backwards so that popping from the end of
                                            // pendingSubtests gives the server's order; empty
                                            // tokens from repeated spaces are skipped silently and
                                            // unknown ids are logged and skipped.
                                            for (int i = testIds.length - 1; i >= 0; i--) {
                                                if (testIds[i].equals("2")) {
                                                    Log.i(logTag, "new NdtC2sTest()");
                                                    pendingSubtests.add(new NdtC2sTest());
                                                } else if (testIds[i].equals("4")) {
                                                    pendingSubtests.add(new NdtS2cTest());
                                                } else if (testIds[i].equals("32")) {
                                                    pendingSubtests.add(new NdtMetaTest());
                                                } else if (!testIds[i].equals("")) {
                                                    Log.e(logTag, "Unknown test type");
                                                }
                                            }
                                            state = NdtState.WAIT_FOR_MSG_RESULTS; //wait for results
                                        }
                                    }
                                } else if (state == NdtState.WAIT_FOR_MSG_RESULTS) {
                                    // Messages reach this state only while no subtest is active.
                                    // Every type 8 message is merged into result.json; type 9 ends
                                    // the session.
                                    if (message_type == 8) {
                                        Log.d(logTag, "MSG_RESULTS " + msg_body);
                                        handleResults(msg_body);
                                    } else if (message_type == 9) {
                                        Log.d(logTag, "logging out ");
                                        notifyFinished();
                                        // Cleared before disconnecting so that the callbacks
                                        // caused by the disconnect do not report an error.
                                        connected = false;
                                        webSocket.disconnect();
                                    }
                                }
                            } catch (JSONException e) {
                                // Only errors during an active session are reported; after logout
                                // they are dropped.
                                if (connected) {
                                    Log.e(logTag, "onMessage JSONException", e);
                                    notifyError();
                                }
                            }
                        }
                    }

                    @Override
                    public void onDisconnect(int code, String reason) {
                        // Only logged; completion is signalled from the logout message, not from
                        // the socket closing.
                        Logger.log(logTag, String.format("Disconnected! Code: %d Reason: %s", code, reason));
                    }

                    @Override
                    public void onError(Exception e) {
                        // Errors are reported only while the session is active, then always
                        // logged.
                        if (connected) {
                            Log.e(logTag, "onMessage JSONException", e);
                            notifyError();
                        }
                        Log.e(logTag, "Error on main NDT socket!", e);
                    }
                },
                headers
        );
        webSocket.connect();
    }

    /**
     * Merges a results block into result.json one line at a time. Example: "CurMSS: 1448" stores
     * key CurMSS with string value 1448. Lines without ": " are skipped, text after a second ": "
     * is dropped, and a repeated key overwrites the earlier value. Throws JSONException when "msg"
     * is missing.
     */
    private void handleResults(JSONObject json) throws JSONException {
        String results = json.getString("msg");
        String results_lines[] = results.split("\n");
        for (String result : results_lines) {
            String[] line_tokens = result.split(": ");
            if (line_tokens.length < 2) {
                continue;
            }
            String key = line_tokens[0];
            String value = line_tokens[1];
            this.result.json.put(key, value);
        }
    }

    /**
     * Resolves the server address on a new thread because the DNS lookup blocks. The URL only
     * serves to extract the host. If resolution fails, both values stay empty and the empty
     * address is still stored. Flag values other than 2, 4 and 6 store nothing.
     */
    private void resolveServerIps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] ip_vals = {"", ""};
                try {
                    URL url = new URL("http://" + serverHost + ":7123");
                    InetAddress address = InetAddress.getByName(
                            url.getHost()
                    );
                    // InetAddress.toString gives "hostname/literal-address", so index 1 is the
                    // numeric address even when the hostname part is empty.
                    ip_vals = address.toString().split("/");
                } catch (UnknownHostException e) {
                    Logger.logError(logTag, e, "setIp() UnknownHostException");
                } catch (MalformedURLException e) {
                    Logger.logError(logTag, e, "setIp() MalformedURLException");
                }
                if (testFlags == 4 || testFlags == 6) { //4: S2C 2: C2S
                    result.setDownloadIp(ip_vals[1]);
                    result.setDownloadHost(serverHost);
                    result.setDownloadThreads(1);
                    result.setDownloadStreams(10000);
                }
                if (testFlags == 2 || testFlags == 6) { //6: both
                    result.setUploadIp(ip_vals[1]);
                    result.setUploadHost(serverHost);
                    result.setUploadThreads(1);
                    result.setUploadStreams(10000);
                }
            }
        }).start();
    }

    /**
     * Upload subtest: on type 3 it opens a "c2s" data socket on the port given in msg, on type 4
     * it starts a timed send loop, on type 5 it takes the server's speed figure and on type 6 it
     * finishes.
     */
    private class NdtC2sTest implements ServerResponseHandler {

        int serverPort;

        WebSocketClient socket;
        long startTime;
        long now;
        /**
         * The subtest's own state, shadowing the outer control state.
         */
        NdtState state = NdtState.WAIT_FOR_TEST_PREPARE;
        byte[] payload;
        /**
         * Set by the data socket's onConnect; until then the send loop runs but sends nothing.
         */
        boolean sending = false;

        /**
         * Time of the last progress report, used to limit reports to about one per 50 ms.
         */
        long lastReportTime = 0;

        /**
         * The formula yields codes 32 to 125, all printable ASCII; for example i=0 gives 32 and
         * i=1 gives 39. The buffer is built once per subtest and resent unchanged.
         */
        public NdtC2sTest() {
            payload = new byte[bufferSize];

            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) (((101 * i) % 94) + 32);
            }
        }

        /**
         * One step of the upload loop: sends the payload when the data socket is connected and
         * idle, reports progress, and, while under 10 s have passed since startTime, schedules the
         * next step on a fresh thread. Returns false once time is up or on any exception,
         * otherwise true. The local result shadows the outer field, hence NdtTest.this.result
         * below.
         */
        private boolean keepSendingData() {
            boolean result = true;
            try {

                now = System.currentTimeMillis();
                // A busy socket skips this step's send instead of queueing more data behind it.
                if (!(socket == null || socket.isBusy())) {
                    if (sending) {
                        socket.send(payload);
                    }
                }

                // now > startTime keeps deltaTime above zero before it is used as a divisor.
                if (now - lastReportTime > 50 && now > startTime) {
                    lastReportTime = now;
                    long deltaTime = now - startTime;
                    long dataSent = 0;
                    if (socket != null)
                        dataSent = socket.getBytesSent();
                    // Bytes times 8 over milliseconds gives kbit/s; for example 1,250,000 bytes
                    // after 1000 ms gives 10000.
                    NdtTest.this.result.sampleSpeed = ((8L * dataSent) / ((float) deltaTime));
                    NdtTest.this.result.setOsUploadSize(dataSent);
                    NdtTest.this.result.setOsUploadTime(deltaTime);
                }

                if (now < startTime + 10000) {
                    // keep sending from a new thread until ten seconds have passed
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        keepSendingData();
                                    }
                                }).start();
                            } catch (Exception e) {
                                Logger.logError(logTag, e, "NdtC2sTest keepSendingData thread");
                            }
                        }
                    }).start();
                } else {
                    // Past the 10 s window no further step is scheduled, so the chain of sender
                    // threads ends here.
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        @Override
        public boolean handleServerResponse(int message_type, JSONObject msg_body) {
            boolean rval = false;
            try {
                Log.d(logTag, "NdtC2sTest handleServerResponse called");
                if (state == NdtState.WAIT_FOR_TEST_PREPARE && message_type == 3) {
                    Log.d(logTag, "NdtC2sTest WAIT_FOR_TEST_PREPARE");
                    // The prepare message's msg is the data port number.
                    serverPort = msg_body.getInt("msg");
                    Log.d(logTag, "NdtC2sTest serverPort " + serverPort);
                    socket = openTestSocket(serverPort,
                            "c2s", new WebSocketClient.WebSocketListener() {
                                @Override
                                public void onConnect() {
                                    sending = true;
                                }

                                @Override
                                public void onMessage(String text) {

                                }

                                @Override
                                public void onMessage(byte[] bytes) {

                                }

                                @Override
                                public void onDisconnect(int code, String reason) {

                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                    // Sending stays off until this socket's onConnect sets sending.
                    socket.connect();
                    state = NdtState.WAIT_FOR_TEST_START;
                } else if (state == NdtState.WAIT_FOR_TEST_START && message_type == 4) {
                    Log.d(logTag, "NdtC2sTest TEST_START");
                    // The start time is taken at the server's start signal, not at connect, so the
                    // 10 s window and the speed figures count from here.
                    startTime = System.currentTimeMillis();
                    notifyTestStarted();
                    keepSendingData();
                    state = NdtState.WAIT_FOR_TEST_MSG;
                } else if (state == NdtState.WAIT_FOR_TEST_MSG && message_type == 5) {
                    Log.d(logTag, "NdtC2sTest TEST_MSG");
                    // The server's figure replaces the client-side estimate written by the send
                    // loop.
                    result.sampleSpeed = msg_body.getInt("msg");
                    state = NdtState.WAIT_FOR_TEST_FINALIZE;
                } else if (state == NdtState.WAIT_FOR_TEST_FINALIZE && message_type == 6) {
                    Log.d(logTag, "NdtC2sTest TEST_FINALIZE");
                    state = NdtState.DONE;
                    // Returning true hands control back so that the next queued subtest or the
                    // results state takes over.
                    rval = true;
                } else {
                    Logger.log(logTag, "handleServerResponse state ", state);
                    Logger.log(logTag, "handleServerResponse message_type ", (int) message_type);
                }
            } catch (JSONException e) {
                Logger.logError(logTag, e, "handleServerResponse JSONException ");
            }
            return rval;
        }

    }

    /**
     * Download subtest: it opens an "s2c" data socket, counts received bytes plus estimated frame
     * headers, and on the server's first type 5 sends its own computed speed back over the control
     * socket before collecting result lines until type 6.
     */
    private class NdtS2cTest implements ServerResponseHandler {

        int serverPort;
        WebSocketClient socket;
        long startTime;
        /**
         * Stays 0 until the first type 5 message fixes it.
         */
        long endTime;
        /**
         * Includes the estimated websocket frame header bytes, not only payload.
         */
        long bytesReceived;

        NdtState state = NdtState.WAIT_FOR_TEST_PREPARE;

        long lastReportTime = 0;

        @Override
        public boolean handleServerResponse(int message_type, JSONObject msg_body) {
            boolean rval = false;
            try {
                Log.d(logTag, "NdtS2cTest handleServerResponse called");
                if (state == NdtState.WAIT_FOR_TEST_PREPARE && message_type == 3) {
                    Log.d(logTag, "NdtS2cTest WAIT_FOR_TEST_PREPARE");
                    serverPort = msg_body.getInt("msg");
                    Log.d(logTag, "NdtS2cTest serverPort " + serverPort);
                    // create a new NDT socket
                    socket = openTestSocket(serverPort,
                            "s2c", new WebSocketClient.WebSocketListener() {
                                @Override
                                public void onConnect() {
                                    // Here the timer starts at connect, unlike the upload test,
                                    // which starts at the server's signal.
                                    startTime = System.currentTimeMillis();
                                }

                                @Override
                                public void onMessage(String text) {
                                    Log.i(logTag, "DL Speed onMessage string");
                                }

                                @Override
                                public void onMessage(byte[] bytes) {
                                    // The header sizes follow websocket framing: 2 bytes for
                                    // payloads up to 125 bytes, 4 bytes with a 16-bit length up to
                                    // 65535, and 10 bytes with a 64-bit length above that.
                                    int len_byte_array = bytes.length;
                                    int overheadBytes = 2;
                                    // header is at least 2 bytes.
                                    if (len_byte_array >= 126)
                                        overheadBytes = 4;
                                    if (len_byte_array >= 65536)
                                        overheadBytes = 10;

                                    // Example: an 8192-byte message is counted as 8196 bytes.
                                    int total_msg_size = len_byte_array + overheadBytes;
                                    bytesReceived += total_msg_size;
                                    long now = System.currentTimeMillis();
                                    if (now - lastReportTime > 50 && now > startTime) {
                                        lastReportTime = now;

                                        long deltaTime = now - startTime;
                                        result.setDownloadSize(bytesReceived);
                                        result.setDownloadTime(deltaTime);
                                    }

                                }

                                @Override
                                public void onDisconnect(int code, String reason) {
                                    Log.e(logTag, "DL Speed onDisconnect");
                                }

                                @Override
                                public void onError(Exception e) {
                                    // Unlike errors on the upload socket, an error here fails the
                                    // whole test.
                                    notifyError();
                                    Log.e(logTag, "DL Speed onError", e);
                                }

                            });
                    socket.connect();
                    state = NdtState.WAIT_FOR_TEST_START;
                } else if (state == NdtState.WAIT_FOR_TEST_START && message_type == 4) {
                    Log.d(logTag, "NdtS2cTest TEST_START");
                    notifyTestStarted();
                    state = NdtState.WAIT_FOR_TEST_MSG;
                } else if (state == NdtState.WAIT_FOR_TEST_MSG && message_type == 5) {
                    if (endTime == 0)
                        endTime = System.currentTimeMillis();
                    // Long division truncates; bits per millisecond give kbit/s, so 12,500,000
                    // bytes over 10,000 ms gives 10000.
                    result.meanSpeed = 8 * bytesReceived / (endTime - startTime);
                    // The client's figure is sent over the control socket, not the data socket.
                    webSocket.send(buildMessage(5,
                            "" + result.meanSpeed));
                    state = NdtState.WAIT_FOR_TEST_MSG_OR_TEST_FINISH;
                } else if (state == NdtState.WAIT_FOR_TEST_MSG_OR_TEST_FINISH
                        && message_type == 5) {
                    // Each further type 5 message carries result lines that are merged into
                    // result.json.
                    handleResults(msg_body);
                } else if (state == NdtState.WAIT_FOR_TEST_MSG_OR_TEST_FINISH
                        && message_type == 6) {
                    rval = true;
                } else {
                    Logger.log(logTag, "handleServerResponse state ", state);
                    Logger.log(logTag, "handleServerResponse message_type ", (int) message_type);
                }
            } catch (JSONException e) {
                Logger.logError(logTag, e, "handleServerResponse JSONException ");
            }
            return rval;
        }

    }

    /**
     * Meta subtest: it opens no socket; after type 3 and then type 4 it sends one key:value pair
     * followed by an empty message, both as type 5 frames on the control socket, and finishes on
     * type 6. Messages arriving out of this order are ignored without logging.
     */
    private class NdtMetaTest implements ServerResponseHandler {

        NdtState state = NdtState.WAIT_FOR_TEST_PREPARE;

        public NdtMetaTest() {
        }

        public boolean handleServerResponse(int message_type,
                                            JSONObject msg_body) {
            boolean rval = false;
            Log.d(logTag, "NdtS2cTest handleServerResponse called");
            if (state == NdtState.WAIT_FOR_TEST_PREPARE && message_type == 3) {
                Log.d(logTag, "NdtS2cTest WAIT_FOR_TEST_PREPARE");
                state = NdtState.WAIT_FOR_TEST_START;
            } else if (state == NdtState.WAIT_FOR_TEST_START && message_type == 4) {
                Log.d(logTag, "NdtC2sTest TEST_START");
                webSocket.send(buildMessage(5, "client.os.name:NDTacme"));
                webSocket.send(buildMessage(5, ""));
                state = NdtState.WAIT_FOR_TEST_FINALIZE;
            } else if (state == NdtState.WAIT_FOR_TEST_FINALIZE && message_type == 6) {
                rval = true;
            }

            return rval;
        }

    }
}
