// Stand-in for Parse's LiveQuery SubscriptionHandling: the callbacks of one subscription, given decoded Parse objects.
package com.parse;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class SubscriptionHandling<T extends ParseObject> {

    public enum Event { CREATE, ENTER, UPDATE, LEAVE, DELETE }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    final int requestId;
    final ParseQuery<T> query;
    private final Map<Event, List<HandleEventCallback<T>>> callbacks = new EnumMap<>(Event.class);

    SubscriptionHandling(int requestId, ParseQuery<T> query) {
        this.requestId = requestId;
        this.query = query;
        for (Event event : Event.values()) callbacks.put(event, new CopyOnWriteArrayList<HandleEventCallback<T>>());
    }

    /**
     * Only per-event callbacks can be registered. Parse's class also takes subscribe and error
     * callbacks and a handleEvents callback for all events.
     */
    public SubscriptionHandling<T> handleEvent(Event event, HandleEventCallback<T> callback) {
        callbacks.get(event).add(callback);
        return this;
    }

    void dispatch(Event event, JSONObject json) {
        T object = ParseObject.fromJSON(json, query.getClassName(), ParseDecoder.get());
        for (HandleEventCallback<T> callback : callbacks.get(event)) callback.onEvent(query, object);
    }
}
