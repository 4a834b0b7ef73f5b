/*
 * A websocket client for the NDT test: it opens the socket with the given extra handshake headers,
 * hands text and binary messages to its listener, and counts what it has sent. The protocol work
 * is done by okhttp's websocket support over the library's shared HTTP client.
 */
package com.raltatia.datacollection.websocket;

import android.util.Pair;

import com.raltatia.datacollection.AppContext;

import java.net.URI;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okio.ByteString;

public class WebSocketClient {

    public interface WebSocketListener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI uri;
    private final WebSocketListener listener;
    private final List<Pair<String, String>> extraHeaders;
    private WebSocket socket;
    /** Bytes handed to send(); those still in okhttp's queue are not sent yet. */
    private long bytesQueued;

    public WebSocketClient(URI uri, WebSocketListener listener, List<Pair<String, String>> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    public void connect() {
        Request.Builder request = new Request.Builder().url(uri.toString());
        if (extraHeaders != null) {
            for (Pair<String, String> header : extraHeaders) {
                request.header(header.first, header.second);
            }
        }
        socket = AppContext.getHttpClient().newWebSocket(request.build(), new okhttp3.WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                listener.onConnect();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                listener.onMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    public void disconnect() {
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    public synchronized void send(byte[] data) {
        if (socket != null && socket.send(ByteString.of(data))) {
            bytesQueued += data.length;
        }
    }

    /** True while earlier messages are still waiting to go out. */
    public boolean isBusy() {
        return socket != null && socket.queueSize() > 0;
    }

    public synchronized long getBytesSent() {
        return socket == null ? 0 : bytesQueued - socket.queueSize();
    }
}
