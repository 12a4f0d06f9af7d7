/*
 * Gives RxJava 2 code its background scheduler, the shared I/O pool from Schedulers.io(); the
 * class itself is never instantiated.
 */
package org.lansaza.lib;

import androidx.annotation.NonNull;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The schedulers of the screens still written with RxJava 2 (see {@link RxSchedulers} for RxJava 3).
 */
public class SchedulerProvider {

    private SchedulerProvider() {
    }

    @NonNull
    public static Scheduler backgroundScheduler() {
        return Schedulers.io();
    }
}
