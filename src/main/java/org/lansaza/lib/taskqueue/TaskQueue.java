/*
 * submit drops a unique task whose name is still pending. It schedules the rest on a single worker
 * after the largest matching prefix delay. Each run clears the name, sleeps out the throttle gap
 * and runs the body, with a timeout if one is set. It then publishes a TaskResult on a serialized
 * subject. Subscribers see only results published after they subscribe.
 */
package org.lansaza.lib.taskqueue;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * A named queue that runs its tasks one after the other on a scheduler's worker and publishes
 * each task's result. A delay can be scheduled for the tasks whose name starts with a prefix, a
 * timeout bounds each run and throttling keeps a minimum time between two runs.
 */
public class TaskQueue<T> {

    private final String name;
    /**
     * RxJava runs a worker's scheduled actions one at a time, so runs never overlap.
     */
    private final Scheduler.Worker worker;
    private final Subject<TaskResult<T>> results = PublishSubject.<TaskResult<T>>create().toSerialized();
    /**
     * Holds the names of unique tasks that are submitted but not yet started.
     */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();
    private volatile int timeoutMs = 0;
    private volatile int throttleMs = 0;
    private long lastRun = 0;

    private TaskQueue(String name, Scheduler scheduler) {
        this.name = name;
        this.worker = scheduler.createWorker();
    }

    public static <T> TaskQueue<T> create(String name) {
        return create(name, Schedulers.io());
    }

    public static <T> TaskQueue<T> create(String name, Scheduler scheduler) {
        return new TaskQueue<>(name, scheduler);
    }

    public String getName() {
        return name;
    }

    public void setTimeout(int millis) {
        timeoutMs = millis;
    }

    public void throttle(int millis) {
        throttleMs = millis;
    }

    /**
     * Delays by the given time every later task whose name starts with the prefix.
     */
    public void schedule(int millis, String prefix) {
        delays.put(prefix, millis);
    }

    public void submit(@NonNull Task2<T> task) {
        // The name is released when the run starts, so a task with the same name submitted during
        // a run is queued again.
        if (task.isUnique() && !pending.add(task.getName())) {
            return;
        }
        worker.schedule(() -> run(task), task.isSkipDelay() ? 0 : delayFor(task.getName()), TimeUnit.MILLISECONDS);
    }

    private long delayFor(String taskName) {
        // Prefixes may overlap and the longest delay wins: with "net" at 500 and "net.sync" at
        // 2000, "net.sync.1" waits 2000 ms and "net.x" waits 500 ms.
        long delay = 0;
        for (Map.Entry<String, Integer> entry : delays.entrySet()) {
            if (taskName.startsWith(entry.getKey())) {
                delay = Math.max(delay, entry.getValue());
            }
        }
        return delay;
    }

    private void run(Task2<T> task) {
        pending.remove(task.getName());
        // With a throttle of 1000 and the last run started at t=5000, a run due at t=5400 sleeps
        // 600 ms; the gap is measured from start to start.
        long wait = lastRun + throttleMs - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ignored) {
            }
        }
        lastRun = System.currentTimeMillis();
        try {
            // With a timeout, the body runs on the io scheduler while this worker blocks. Past the
            // limit, blockingGet throws a TimeoutException, which is published as the error. A
            // null from the body completes the Maybe empty, and blockingGet then gives null.
            T result = timeoutMs > 0
                    ? Maybe.fromCallable(task::execute).subscribeOn(Schedulers.io())
                            .timeout(timeoutMs, TimeUnit.MILLISECONDS).blockingGet()
                    : task.execute();
            results.onNext(new TaskResult<>(task.getName(), result, null));
        } catch (Throwable e) {
            results.onNext(new TaskResult<>(task.getName(), null, e));
        }
    }

    public Observable<TaskResult<T>> observe() {
        return results;
    }

    public Observable<TaskResult<T>> observe(Scheduler scheduler) {
        return results.observeOn(scheduler);
    }
}
