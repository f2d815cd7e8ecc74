/*
 * Holds the one Executor given at construction; a TaskFuture keeps an instance as its taskContext
 * field.
 */
package app.common.util;

import java.util.concurrent.Executor;

/**
 * What a TaskFuture runs in: the executor its outcome is handed on.
 */
public class TaskContext {

    public final Executor executor;

    public TaskContext(Executor executor) {
        this.executor = executor;
    }
}
