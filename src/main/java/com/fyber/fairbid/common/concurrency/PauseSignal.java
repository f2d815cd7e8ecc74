/*
 * Holds one volatile flag that is switched under the object's lock. pause() and resume() return
 * early when the flag already has that value. Otherwise they notify every listener on the calling
 * thread while still holding the lock.
 */
package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A named on/off switch. pause() and resume() switch it; the listeners are told only when the
 * state actually changes. A new signal is not paused.
 */
public class PauseSignal {

    public final String name;
    /**
     * Copy-on-write, so listeners can be added while a notification loops over them; being a set,
     * adding the same listener twice registers it once.
     */
    public final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    // Read without the lock, so a listener can check other signals while one of them notifies.
    private volatile boolean paused = false;

    public PauseSignal(@NonNull String name) {
        this.name = name;
    }

    public synchronized void pause() {
        if (paused) {
            return;
        }
        paused = true;
        Logger.verbose(name + " - paused");
        for (Listener listener : listeners) {
            listener.onPause(this);
        }
    }

    public synchronized void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        Logger.verbose(name + " - resumed");
        for (Listener listener : listeners) {
            listener.onResume(this);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public interface Listener {
        void onPause(@NonNull PauseSignal signal);

        void onResume(@NonNull PauseSignal signal);
    }
}
