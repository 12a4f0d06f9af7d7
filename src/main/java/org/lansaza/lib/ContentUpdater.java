/*
 * Runs two debounced RxJava pipelines, one for content requests and one for status requests, and
 * feeds the update flags they produce into one replayed stream that UI code reads through
 * observeFlags. A caller pushes an application context into a pipeline with requestContentUpdate
 * or requestStatusUpdate. Each of these starts its pipeline on first use or after the pipeline has
 * terminated. The content pipeline merges the parameters of ready RequestManager requests and,
 * when any were ready, asks for a status run. The status pipeline drains the RequestManager queue
 * and then always asks for a content run. Results from both pipelines, and flags posted directly
 * with postFlags, reach resultSubject on the main thread, where empty flags are dropped.
 */
package org.lansaza.lib;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.ReplaySubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.lansaza.lib.content.request.ContentRequest;
import org.lansaza.lib.content.request.RequestManager;

/**
 * A RxJava-based system to trigger global updates, with proper throttling and scheduling
 */
public class ContentUpdater {
    private static final String TAG = KLog.tagFor(ContentUpdater.class);

    /**
     * Created lazily by the first getInstance call and then returned by every later call.
     */
    private static volatile ContentUpdater instance;

    private static final int DEBOUNCE_MILLIS = 1000;
    private static final int FAST_DEBOUNCE_MILLIS = 250;
    private static final int BUFFER_SIZE = 10;

    /**
     * Replays up to BUFFER_SIZE (10) of the latest flags to each new subscriber. It is serialized
     * so onNext may be called from any thread.
     */
    private final Subject<UpdateFlags> resultSubject;

    /**
     * The input side of each pipeline: each onNext supplies the context that the next debounced
     * run will use.
     */
    private final Subject<Context> contextSubject;
    private final Subject<Context> statusContextSubject;

    /**
     * Null until the first request. After an error ends a subscription, its disposable reports
     * disposed, so the next request starts a fresh pipeline.
     */
    private Disposable contentDisposable;
    private Disposable statusDisposable;

    private ContentUpdater() {
        resultSubject = ReplaySubject.<UpdateFlags>createWithSize(BUFFER_SIZE).toSerialized();
        contextSubject = PublishSubject.<Context>create().toSerialized();
        statusContextSubject = PublishSubject.<Context>create().toSerialized();
    }

    public static ContentUpdater getInstance() {
        if (instance == null) {
            instance = new ContentUpdater();
        }
        return instance;
    }

    /**
     * The debounce keeps only the last context of a burst. With three requests 300 ms apart, a
     * single loadContent runs 1000 ms after the third request.
     */
    @NonNull
    private Disposable startContentUpdates() {
        /* Each context request is rate limited, turned into the flags of the ready
         * content requests and then emitted to the resultSubject */
        return contextSubject
                .observeOn(RxSchedulers.singleScheduler())
                .debounce(DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
                .toFlowable(BackpressureStrategy.LATEST)
                .map(this::loadContent)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::emitFlags, ContentUpdater::onContentError);
    }

    /**
     * Starts the status update flow, which requests a content update after each run
     * @return the subscription disposable
     */
    @NonNull
    private Disposable startStatusUpdates() {
        // The status run follows 250 ms after the last request in a burst. LATEST backpressure
        // keeps only the newest context while a previous loadStatus is still being processed
        // downstream.
        return statusContextSubject
                .observeOn(RxSchedulers.defaultScheduler())
                .debounce(FAST_DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS)
                .toFlowable(BackpressureStrategy.LATEST)
                .map(this::loadStatus)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::emitFlags, ContentUpdater::onStatusError);
    }

    /**
     * Returns the shared immutable NONE_FLAGS when there is no context or nothing is refreshable;
     * emitFlags then drops it because it is empty.
     */
    private UpdateFlags loadContent(Context context) throws Throwable {
        if (context == null) {
            KLog.w(TAG, "Null context on content update!");
            return UpdateFlags.NONE_FLAGS;
        }
        if (RequestManager.hasRefreshable(context)) {
            UpdateFlags flags = new UpdateFlags();
            // The parameters of each ready request are OR-ed into a fresh mutable instance,
            // because merging into a shared constant throws.
            ContentRequest[] requests = RequestManager.getReady(context, null);
            if (requests.length > 0) {
                for (ContentRequest request : requests) {
                    flags.merge(request.getParams());
                }
                // A status run is requested only when some request was ready. Since loadStatus
                // always asks for another content run, this is what ends the content, status,
                // content cycle once nothing is ready.
                requestStatusUpdate(context);
            }
            return flags;
        }
        return UpdateFlags.NONE_FLAGS;
    }

    /**
     * Only logs the error. The error still ends the subscription, so the next requestContentUpdate
     * restarts the pipeline.
     */
    private static void onContentError(Throwable error) throws Throwable {
        KLog.w(TAG, "Failed to update content", error);
    }

    private UpdateFlags loadStatus(Context context) throws Throwable {
        if (context == null) {
            KLog.w(TAG, "Null context on content update!");
            return UpdateFlags.NONE_FLAGS;
        }
        UpdateFlags flags = new UpdateFlags();
        if (RequestManager.hasQueued()) {
            long startTime = System.currentTimeMillis();
            // flags is passed to drainQueue, and that same instance is what this run returns.
            String[] requests = RequestManager.drainQueue(context, flags);
            if (requests.length > 0) {
                long elapsedTime = System.currentTimeMillis() - startTime;
            }
        }
        // A content run always follows a status run, even when the queue was empty or there was
        // nothing queued.
        requestContentUpdate(context);
        return flags;
    }

    private static void onStatusError(Throwable error) throws Throwable {
        KLog.w(TAG, "Failed to load content", error);
    }

    /**
     * Starts from a new mutable instance because the buffered items may be shared immutable
     * constants. An empty list yields empty flags.
     */
    private static UpdateFlags mergeFlags(List<UpdateFlags> flags) throws Throwable {
        UpdateFlags merged = new UpdateFlags();
        for (UpdateFlags flag : flags) {
            merged.merge(flag);
        }
        return merged;
    }

    /**
     * The common sink for both pipelines and for postFlags; null or empty flags never reach
     * subscribers.
     */
    private void emitFlags(@Nullable UpdateFlags flags) {
        if (flags != null && !flags.isEmpty()) {
            resultSubject.onNext(flags);
        }
    }

    /**
     * Restarts the pipeline if it is missing or has terminated, and then queues the application
     * context rather than the caller's own context.
     */
    public void requestContentUpdate(@NonNull Context context) {
        if (this.contentDisposable == null || this.contentDisposable.isDisposed()) {
            this.contentDisposable = startContentUpdates();
        }
        contextSubject.onNext(context.getApplicationContext());
    }

    public void requestStatusUpdate(@NonNull Context context) {
        if (this.statusDisposable == null || this.statusDisposable.isDisposed()) {
            this.statusDisposable = startStatusUpdates();
        }
        statusContextSubject.onNext(context.getApplicationContext());
    }

    /**
     * Returns a stream emitting the flags merged from everything posted since the previous emission
     *
     * @return the observable
     */
    public Observable<UpdateFlags> observeFlags(int minFrameRateMs) {
        // The sampled copy of resultSubject emits at most once per minFrameRateMs, and each of its
        // emissions closes the current buffer. For example, with 16 ms, flags arriving at 2, 5 and
        // 9 ms are merged into one UpdateFlags. A new subscriber is first replayed up to the ten
        // most recent flags.
        return resultSubject
                .observeOn(RxSchedulers.syncScheduler())
                .buffer(resultSubject.sample(minFrameRateMs, TimeUnit.MILLISECONDS))
                .map(ContentUpdater::mergeFlags)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Lets code outside the two pipelines inject flags into the same result stream.
     */
    public void postFlags(@Nullable UpdateFlags flags) {
        if (flags == null || flags.isEmpty()) {
            return;
        }
        emitFlags(flags);
    }
}
