/*
 * Static lookup of RxJava schedulers under role names. Every method except singleThreadScheduler
 * returns one of RxJava's shared schedulers rather than one of its own. Ten of the seventeen
 * methods return Schedulers.io, five return Schedulers.computation, and lowPriorityScheduler
 * returns Schedulers.newThread.
 */
package org.lansaza.lib;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.Executors;

/**
 * A class that contains the different type of Schedulers available.
 */
public class RxSchedulers {

    /**
     * Created when the class is initialized and shared by every caller of singleThreadScheduler.
     * Its single executor thread runs the scheduled tasks one at a time, in submission order.
     */
    private static final Scheduler singleThread = Schedulers.from(Executors.newSingleThreadExecutor());
    private RxSchedulers() {
    }

    @NonNull
    public static Scheduler computationScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler ioScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler trampolineScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler singleScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler defaultScheduler() {
        return Schedulers.computation();
    }

    @NonNull
    public static Scheduler newThreadScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler backgroundScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler uiScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler lowPriorityScheduler() {
        // Schedulers.newThread starts a fresh thread for each worker instead of reusing a pool.
        return Schedulers.newThread();
    }

    @NonNull
    public static Scheduler batchScheduler() {
        return Schedulers.computation();
    }

    @NonNull
    public static Scheduler timerScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler singleThreadScheduler() {
        return singleThread;
    }

    @NonNull
    public static Scheduler networkScheduler() {
        return Schedulers.computation();
    }

    @NonNull
    public static Scheduler fileScheduler() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler renderScheduler() {
        return Schedulers.computation();
    }

    /**
     * Runs the update and job queues of preset flows.
     */
    @NonNull
    public static Scheduler flowsIO() {
        return Schedulers.io();
    }

    @NonNull
    public static Scheduler syncScheduler() {
        return Schedulers.computation();
    }

}
