/*
 * Base for cached content whose underlying resource is freed only once no holder still uses it.
 * acquire increments a reference count and builds an output, and release decrements the count.
 * recycle either frees the resource at once through doRecycle or, while references are held, marks
 * a pending recycle that the release bringing the count to zero carries out.
 */
package org.lansaza.lib.content.cache;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import org.lansaza.lib.KLog;

public abstract class RefCountedContent<OutputType> {

    private static final String TAG = KLog.tagFor(RefCountedContent.class);
    private boolean mRecycled = false;
    private boolean mPendingRecycle = false;
    private final AtomicInteger mRefCount = new AtomicInteger(0);
    private long mTimestamp = System.currentTimeMillis();

    RefCountedContent() {}

    public boolean isCacheable() {
        return true;
    }

    public abstract int getSize();

    public long getTimestamp() {
        return mTimestamp;
    }

    @Nullable
    public abstract OutputType createOutput();

    public boolean isRecycled() {
        return mRecycled;
    }

    public synchronized OutputType acquire() {
        mRefCount.incrementAndGet();
        return createOutput();
    }

    protected abstract boolean doRecycle();

    public final synchronized void recycle() {
        if (mRefCount.get() > 0) {
            mPendingRecycle = true;
        } else if (!isRecycled()) {
            // The result of doRecycle decides whether the content counts as recycled; false lets a
            // later recycle call try again.
            mRecycled = doRecycle();
        }
    }

    public synchronized void release() {
        if (mRefCount.decrementAndGet() <= 0 && mPendingRecycle) {
            mPendingRecycle = false;
            recycle();
            mRefCount.set(0);
        }
    }
}
