/*
 * Pairs a name with a result-producing body and the two flags TaskQueue reads, unique and
 * skip-delay. TaskBlock bodies are wrapped so they return null.
 */
package org.lansaza.lib.taskqueue;

/**
 * A named unit of work for a {@link TaskQueue}. A unique task is dropped when a task of the same
 * name is still waiting in the queue; a task that skips the delay runs without the delay the queue
 * schedules for its name.
 */
public class Task2<T> {
    private final String name;
    private final Executable<T> body;
    private final boolean skipDelay;
    private final boolean unique;

    public Task2(String name, TaskBlock block) {
        this(name, block, false);
    }

    public Task2(String name, TaskBlock block, boolean skipDelay) {
        // The wrapper returns null, so a TaskBlock task's result is always null.
        this(name, () -> {
            block.run();
            return null;
        }, skipDelay, true);
    }

    public Task2(String name, Executable<T> body) {
        // Every public constructor sets unique to true; only TaskBuilder.setUnique(false) can
        // clear it.
        this(name, body, false, true);
    }

    private Task2(String name, Executable<T> body, boolean skipDelay, boolean unique) {
        this.name = name;
        this.body = body;
        this.skipDelay = skipDelay;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    boolean isUnique() {
        return unique;
    }

    boolean isSkipDelay() {
        return skipDelay;
    }

    /**
     * Any exception from the body passes to the caller, and TaskQueue turns it into an error
     * result.
     */
    T execute() throws Exception {
        return body.execute();
    }

    /**
     * A built task starts unique and does not skip the delay.
     */
    public static class TaskBuilder<T> {
        private final String name;
        private final Executable<T> body;
        private boolean unique = true;
        private boolean skipDelay = false;

        public TaskBuilder(String name, Executable<T> body) {
            this.name = name;
            this.body = body;
        }

        public TaskBuilder<T> setUnique(boolean unique) {
            this.unique = unique;
            return this;
        }

        public Task2<T> build() {
            return new Task2<>(name, body, skipDelay, unique);
        }
    }
}
