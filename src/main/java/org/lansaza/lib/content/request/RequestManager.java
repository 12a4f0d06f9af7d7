/*
 * Keeps a process-wide registry of content requests by key and a queue of requests waiting to
 * load, exposed through static methods on a single instance. Builders register each request at
 * build time and may queue it; load also queues ALWAYS_QUEUE requests whose cache is outdated.
 * Worker code then either drains the queue, loading each stale request on its own thread, or calls
 * getReady. getReady downloads each source needed by due requests once and returns those requests.
 * The collecting flag makes hasRefreshable report false while getReady runs.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.content.source.ContentSource;
import org.lansaza.lib.content.source.SourceOptions;
import org.lansaza.lib.extensions.ContextExtensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class RequestManager {
    private static final String TAG = KLog.tagFor(RequestManager.class);
    private final static RequestManager INSTANCE = new RequestManager();
    private final ConcurrentHashMap<String, ContentRequest> requests = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<ContentRequest> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean collecting = new AtomicBoolean(false);
    private final AtomicLong lastChangeTime = new AtomicLong(0);

    private RequestManager() {
    }

    /**
     * Synchronized, so only one collection runs at a time. Each source is downloaded once with
     * force refresh, even when several requests share it. On success its ALWAYS_QUEUE requests are
     * queued for a later drain and all of its requests are returned. An IOException for one source
     * is logged and the remaining sources still run.
     */
    private synchronized @NonNull ContentRequest[] collectReady(@NonNull Context context, @Nullable UpdateFlags flags) {
        ArrayList<ContentRequest> downloaded = new ArrayList<>();
        collecting.set(true);
        HashMap<ContentSource<?>, List<ContentRequest>> items = groupBySource(context, flags);
        for (ContentSource<?> source : items.keySet()) {
            try {
                SourceOptions options = new SourceOptions.Builder()
                        .setNetworkInfo(ContextExtensions.getNetworkInfo(context))
                        .setForceRefresh(true)
                        .build();
                if (source.download(context, options) != null) {
                    List<ContentRequest> requests = items.get(source);
                    if (requests != null) {
                        // Now enqueue jobs that will use this source
                        for (ContentRequest request : requests) {
                            if (request.getLoadStrategy() == LoadStrategy.ALWAYS_QUEUE) {
                                enqueue(request);
                            }
                            downloaded.add(request);
                        }
                    }
                }
            } catch (IOException e) {
                KLog.warn(TAG, "Unable to download source", e);
            }
        }
        collecting.set(false);
        return downloaded.toArray(new ContentRequest[0]);
    }

    /**
     * Requests are grouped by source equality, so requests sharing a source share one download. A
     * request joins when its params match any of the given flags or it reports it should update.
     * Expired requests are removed only after the loop, not while iterating the map.
     */
    private @NonNull HashMap<ContentSource<?>, List<ContentRequest>> groupBySource(
            @NonNull Context context, @Nullable UpdateFlags flags) {
        HashMap<ContentSource<?>, List<ContentRequest>> items = new HashMap<>();
        ArrayList<String> garbage = new ArrayList<>();

        for (ContentRequest request : requests.values()) {
            if (request.isExpired()) {
                garbage.add(request.getKey());
                continue;
            }
            if (request.getParams().matchesAny(flags) || request.shouldUpdate(context)) {
                ContentSource<?> source = request.getSource();
                if (!items.containsKey(source)) {
                    items.put(source, new ArrayList<>());
                }
                List<ContentRequest> list = items.get(source);
                if (list != null) {
                    list.add(request);
                }
            }
        }

        for (String key : garbage) {
            KLog.info(TAG, "Removing content from queue, not available anymore: " + key);
            requests.remove(key);
        }

        return items;
    }

    /**
     * Returns false while getReady is collecting. Otherwise it returns true as soon as any
     * registered request should update.
     */
    private boolean checkRefreshable(@NonNull Context context) {
        // If collecting ready requests, skip
        if (collecting.get()) {
            return false;
        }

        // Check requests
        lastChangeTime.set(System.currentTimeMillis());
        for (ContentRequest<?, ?, ?> request: requests.values()) {
            if (request.shouldUpdate(context)) {
                return true;
            }
        }
        return false;
    }

    @AnyThread
    public static boolean hasQueued() {
        return !INSTANCE.queue.isEmpty();
    }

    @WorkerThread
    public static boolean hasRefreshable(@NonNull Context context) {
        return INSTANCE.checkRefreshable(context);
    }

    private ContentRequest pollQueue() {
        ContentRequest found = null;
        // The poll takes the same lock as enqueue, so it cannot slip between enqueue's remove and
        // add.
        synchronized (queue) {
            found = queue.poll();
        }
        return found;
    }

    public static String[] getKeysForGroup(@NonNull Context context, @NonNull String group, Boolean force) {
        return INSTANCE.findKeysForGroup(context, group, force);
    }

    /**
     * Loads every request in the group on this thread, forcing a download when force is true.
     * Returns the keys whose load produced an entry.
     */
    private @NonNull String[] findKeysForGroup(@NonNull Context context, @NonNull String group, Boolean force) {
        ArrayList<String> downloaded = new ArrayList<>();
        for (ContentRequest request : requests.values()) {
            if (group.equals(request.getGroup())
                    && request.load(context, LoadStrategy.NEVER_QUEUE, force) != null) {
                downloaded.add(request.getKey());
            }
        }
        return downloaded.toArray(new String[0]);
    }

    /**
     * Polls until the queue is empty or a polled request's cache is no longer stale. That request
     * has already left the queue, and later ones stay queued. Each load that returns an entry adds
     * its key and, when flags are given, merges the request's params into them for the caller.
     */
    private @NonNull String[] drainQueueKeys(@NonNull Context context, @Nullable UpdateFlags updateFlags) {
        ArrayList<String> downloaded = new ArrayList<>();
        ContentRequest request = pollQueue();
        while (request != null && request.isCacheStale(context)) {
            if (request.load(context, LoadStrategy.NEVER_QUEUE, false) != null) {
                downloaded.add(request.getKey());
                if (updateFlags != null) {
                    updateFlags.merge(request.getParams());
                }
            }
            request = pollQueue();
        }
        return downloaded.toArray(new String[0]);
    }

    @WorkerThread
    public static @NonNull String[] drainQueue(@NonNull Context context, @Nullable UpdateFlags updateFlags) {
        return INSTANCE.drainQueueKeys(context, updateFlags);
    }

    @WorkerThread
    public static @NonNull ContentRequest[] getReady(@NonNull Context context, @Nullable UpdateFlags updateFlags) {
        return INSTANCE.collectReady(context, updateFlags);
    }

    @MainThread
    public static @NonNull BitmapRequest.BitmapRequestBuilder createBitmapBuilder(@NonNull String key) {
        // Each factory appends a type suffix to the key, so requests of different types built from
        // the same key neither replace each other here nor share a memory cache entry.
        return new BitmapRequest.BitmapRequestBuilder(INSTANCE, key + "/type:bitmap");
    }

    @MainThread
    public static @NonNull CpuBitmapRequest.CpuBitmapRequestBuilder createGifDrawBuilder(@NonNull String key) {
        return new CpuBitmapRequest.CpuBitmapRequestBuilder(INSTANCE, key + "/type:gifdraw");
    }

    @MainThread
    public static @NonNull GifMetaRequest.GifMetaRequestBuilder createGifMetaBuilder(@NonNull String key) {
        return new GifMetaRequest.GifMetaRequestBuilder(INSTANCE, key + "/type:gifmeta");
    }

    @MainThread
    public static @NonNull GlBitmapRequest.GlBitmapRequestBuilder createGifTexBuilder(@NonNull String key) {
        return new GlBitmapRequest.GlBitmapRequestBuilder(INSTANCE, key + "/type:giftex");
    }

    @MainThread
    public static @NonNull JsonRequest.JsonRequestBuilder createJsonBuilder(@NonNull String key) {
        return new JsonRequest.JsonRequestBuilder(INSTANCE, key + "/type:json");
    }

    @MainThread
    public static @NonNull JsoupRequest.JsoupRequestBuilder createJsoupBuilder(@NonNull String key) {
        return new JsoupRequest.JsoupRequestBuilder(INSTANCE, key + "/type:jsoup");
    }

    @MainThread
    public static @NonNull PaletteRequest.PaletteRequestBuilder createPaletteBuilder(@NonNull String key) {
        return new PaletteRequest.PaletteRequestBuilder(INSTANCE, key + "/type:palette");
    }

    @MainThread
    public static @NonNull RssRequest.RssRequestBuilder createRssBuilder(@NonNull String key) {
        return new RssRequest.RssRequestBuilder(INSTANCE, key + "/type:rss");
    }

    @MainThread
    public static @NonNull RegexpRequest.RegexpRequestBuilder createRegexpBuilder(@NonNull String key) {
        return new RegexpRequest.RegexpRequestBuilder(INSTANCE, key + "/type:regexp");
    }

    @MainThread
    public static @NonNull TextRequest.TextRequestBuilder createTextBuilder(@NonNull String key) {
        return new TextRequest.TextRequestBuilder(INSTANCE, key + "/type:text");
    }

    @MainThread
    public static @NonNull UrlRequest.UrlRequestBuilder createUrlBuilder(@NonNull String key) {
        return new UrlRequest.UrlRequestBuilder(INSTANCE, key + "/type:url");
    }

    @MainThread
    public static @NonNull XpathRequest.XpathRequestBuilder createXpathBuilder(@NonNull String key) {
        return new XpathRequest.XpathRequestBuilder(INSTANCE, key + "/type:xpath");
    }

    void register(ContentRequest parser) {
        // A request with the same key replaces the registered one. The change also resets
        // lastChangeTime to 0.
        requests.put(parser.getKey(), parser);
        lastChangeTime.set(0);
    }

    /**
     * Because equality is by key, an existing request with that key is removed and the new one
     * added at the tail. Each key appears at most once, and a re-queued request moves to the back.
     */
    void enqueue(ContentRequest parser) {
        synchronized (queue) {
            if (queue.contains(parser)) {
                queue.remove(parser);
            }
            queue.add(parser);
        }
    }
}
