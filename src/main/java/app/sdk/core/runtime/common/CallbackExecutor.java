/*
 * Keeps one shared executor that posts every command to the main looper. A command therefore
 * always runs later on the main thread, and never inline, even when execute() is called from the
 * main thread.
 */
package app.sdk.core.runtime.common;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Runs callbacks on the main thread, always by posting to the main looper.
 */
public class CallbackExecutor implements Executor {

    private static final CallbackExecutor instance = new CallbackExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private CallbackExecutor() {
    }

    public static CallbackExecutor getInstance() {
        return instance;
    }

    @Override
    public void execute(@NonNull Runnable command) {
        handler.post(command);
    }
}
