package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A named on/off switch. b() pauses and c() resumes; the listeners in c are told only when the
 * state actually changes. A new signal is not paused.
 */
public class PauseSignal {

    public final String name;
    public final Set<Listener> c = new CopyOnWriteArraySet<>();
    // Read without the lock, so a listener can check other signals while one of them notifies.
    private volatile boolean paused = false;

    public PauseSignal(@NonNull String name) {
        this.name = name;
    }

    public synchronized void b() {
        if (paused) {
            return;
        }
        paused = true;
        Logger.verbose(name + " - paused");
        for (Listener listener : c) {
            listener.onPause(this);
        }
    }

    public synchronized void c() {
        if (!paused) {
            return;
        }
        paused = false;
        Logger.verbose(name + " - resumed");
        for (Listener listener : c) {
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
