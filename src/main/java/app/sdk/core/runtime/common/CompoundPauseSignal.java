/*
 * Combines several pause signals into one. It registers itself as a listener on each signal, and
 * every pause or resume of any of them re-checks all of them in order.
 */
package app.sdk.core.runtime.common;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.PauseSignal;

import java.util.Arrays;
import java.util.List;

/**
 * Paused while any of its signals is paused. It listens to each of them through their listener
 * sets and tells its own listeners when its state changes.
 */
public class CompoundPauseSignal extends PauseSignal implements PauseSignal.Listener {

    public final List<PauseSignal> signals;

    public CompoundPauseSignal(@NonNull String name, PauseSignal... signals) {
        super(name);
        // A fixed-size list backed by the varargs array.
        this.signals = Arrays.asList(signals);
        for (PauseSignal signal : signals) {
            signal.listeners.add(this);
        }
        // A new signal starts not paused, so this call pauses it at once when any given signal
        // already is; with no signals it stays resumed.
        update();
    }

    @Override
    public void onPause(@NonNull PauseSignal signal) {
        update();
    }

    @Override
    public void onResume(@NonNull PauseSignal signal) {
        update();
    }

    // Looks at every signal again, so changes arriving from several threads end in the right state.
    private synchronized void update() {
        for (PauseSignal signal : signals) {
            if (signal.isPaused()) {
                pause();
                return;
            }
        }
        resume();
    }
}
