/*
 * Fans each sent event out to every registered listener through that listener's executor, and
 * completes firstEvent with the first event sent.
 */
package com.fyber.fairbid.common.lifecycle;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Hands each event to every listener on the listener's executor. firstEvent completes with the
 * first event.
 */
public class EventStream<E> {

    public final SettableFuture<E> firstEvent = SettableFuture.create();
    private final Map<Listener<E>, Executor> listeners = new ConcurrentHashMap<>();

    public interface Listener<E> {
        void onEvent(E event);
    }

    public void addListener(@NonNull Listener<E> listener, @NonNull Executor executor) {
        // Keyed by listener, so adding the same listener again replaces its executor instead of
        // delivering twice; a listener added late misses earlier events.
        listeners.put(listener, executor);
    }

    public void sendEvent(@NonNull final E event) {
        // Later calls return false and leave firstEvent holding the first event.
        firstEvent.set(event);
        for (Map.Entry<Listener<E>, Executor> entry : listeners.entrySet()) {
            entry.getValue().execute(() -> entry.getKey().onEvent(event));
        }
    }
}
