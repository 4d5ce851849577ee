// Stand-in for Parse's LiveQuery client (ParseLiveQueryClient): one shared client subscribing queries over the configured server's LiveQuery WebSocket.
package com.parse;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseLiveQueryClient {

    public static class Factory {
        private static ParseLiveQueryClient client;

        public static synchronized ParseLiveQueryClient getClient() {
            if (client == null) client = new ParseLiveQueryClient();
            return client;
        }
    }

    private final OkHttpClient http = new OkHttpClient();
    private final Map<Integer, SubscriptionHandling<?>> subscriptions = new LinkedHashMap<>();
    private WebSocket socket;
    private boolean connected;
    private int nextRequestId = 1;

    public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(nextRequestId++, query);
        subscriptions.put(handling.requestId, handling);
        if (socket == null) connect();
        else if (connected) socket.send(subscribeFrame(handling));
        return handling;
    }

    public synchronized <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        for (SubscriptionHandling<?> handling : new ArrayList<>(subscriptions.values())) {
            if (handling.query == query || sameQuery(handling.query, query)) {
                subscriptions.remove(handling.requestId);
                if (connected) socket.send(json("op", "unsubscribe", "requestId", handling.requestId).toString());
            }
        }
    }

    public synchronized void disconnect() {
        if (socket != null) socket.close(1000, null);
        socket = null;
        connected = false;
        subscriptions.clear();
    }

    private void connect() {
        String url = ParseRESTCommand.server.toString().replaceAll("/+$", "").replaceFirst("^http", "ws");
        socket = http.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.send(json("op", "connect", "applicationId", ParsePlugins.get().applicationId(),
                        "sessionToken", ParseUser.getCurrentSessionToken()).toString());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    received(webSocket, new JSONObject(text));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                dropped(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                dropped(webSocket);
            }
        });
    }

    private void received(WebSocket webSocket, JSONObject message) throws JSONException {
        SubscriptionHandling<?> handling;
        synchronized (this) {
            if (webSocket != socket) return;
            if (message.getString("op").equals("connected")) {
                connected = true;
                for (SubscriptionHandling<?> each : subscriptions.values()) socket.send(subscribeFrame(each));
                return;
            }
            handling = subscriptions.get(message.optInt("requestId", -1));
        }
        // Server messages without an object, such as subscribed or error, are dropped here.
        // Parse's client passes those to the subscription's subscribe and error callbacks, which
        // this stub does not offer.
        if (handling == null || !message.has("object")) return;
        try {
            handling.dispatch(SubscriptionHandling.Event.valueOf(message.getString("op").toUpperCase(Locale.ROOT)),
                    message.getJSONObject("object"));
        } catch (RuntimeException e) {
            Log.e("ParseLiveQueryClient", "Event callback failed", e);
        }
    }

    private synchronized void dropped(WebSocket webSocket) {
        if (webSocket != socket) return;
        socket = null;
        connected = false;
    }

    private static JSONObject json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }

    private static JSONObject where(ParseQuery<?> query) {
        return (JSONObject) PointerEncoder.get().encode(query.getBuilder().build().constraints());
    }

    private static String subscribeFrame(SubscriptionHandling<?> handling) {
        return json("op", "subscribe", "requestId", handling.requestId,
                "query", json("className", handling.query.getClassName(), "where", where(handling.query)),
                "sessionToken", ParseUser.getCurrentSessionToken()).toString();
    }

    private static boolean sameQuery(ParseQuery<?> a, ParseQuery<?> b) {
        try {
            return a.getClassName().equals(b.getClassName())
                    && ParseRESTCommand.toDeterministicString(where(a)).equals(ParseRESTCommand.toDeterministicString(where(b)));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
