/*
 * Runs shell command lines on a background scheduler and caches each one's output, so callers get
 * the last known result at once and trigger a rerun only when it is older than their timeout in
 * seconds. queryCommand fetches or creates a CommandEntry under a normalized key, queues it
 * through a serialized subject and lazily subscribes the pipeline. runCommand starts "sh -c" with
 * a ProcessWaiter thread that drains both pipes, waits up to three seconds and stores output,
 * error and exit code on the entry. Back on the main thread, onCommandDone dispatches the shell
 * update flags so callers query again and read the fresh output.
 */
package org.lansaza.lib.brokers;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.RxSchedulers;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.annotation.Event;
import org.lansaza.lib.utils.StringUtils;

/**
 * Broker running shell commands and caching their output.
 */

public class ShellBroker extends Broker {

    private static final String TAG = KLog.tagFor(ShellBroker.class);
    /**
     * Milliseconds given to join, so each run waits at most three seconds whatever the entry's own
     * timeout, which only sets how often it reruns.
     */
    private static final int EXEC_TIMEOUT = 3000;

    private Disposable mExecObserver;
    private final ConcurrentHashMap<String, CommandEntry> mCache;
    private final Subject<CommandEntry> mExecPublisher;

    protected ShellBroker(BrokerManager manager) {
        super(manager);
        mCache = new ConcurrentHashMap<>();
        // Serializing lets queryCommand call onNext from any thread.
        mExecPublisher = PublishSubject.<CommandEntry>create().toSerialized();
    }

    private Disposable subscribeExec() {
        // Commands run one after another on the background scheduler, and the finished entry
        // arrives on the main thread. An error ends this subscription, and queryCommand
        // resubscribes on the next queued entry because it checks isDisposed.
        return mExecPublisher
                .observeOn(RxSchedulers.backgroundScheduler())
                .map(this::runCommand)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCommandDone, ShellBroker::logQueryError);
    }

    private CommandEntry runCommand(CommandEntry entry) {
        Runtime runtime = Runtime.getRuntime();
        String cmdOutput = "";
        String cmdError = "";
        int cmdExitCode = 0;
        Process process = null;
        ProcessWaiter waiter = null;

        try {
            process = runtime.exec(new String[]{"sh", "-c", entry.getCommandLine()});
            waiter = new ProcessWaiter(process);
            waiter.start();
            waiter.join(EXEC_TIMEOUT);
            // A null exit means the waiter had not finished in time; the output becomes the marker
            // "Timeout" with exit code 0.
            if (waiter.getExit() == null) {
                Log.w(TAG, "Timed out");
                cmdOutput = "Timeout";
            } else {
                cmdOutput = waiter.mOutput;
                cmdError = waiter.mError;
                cmdExitCode = process.exitValue();
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            Log.w(TAG, "IOError: " + e.getMessage());
            cmdOutput = "IOError";
        } catch (InterruptedException e) {
            // Interrupts the waiter so it stops in join or waitFor, then restores the flag for the
            // scheduler's thread.
            if (waiter != null) {
                waiter.interrupt();
            }
            Thread.currentThread().interrupt();
            Log.w(TAG, "Interrupted: " + e.getMessage());
            cmdOutput = "Interrupted";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        // Every path reaches these setters, so the queue flag is cleared and the timestamp
        // refreshed even after a timeout or error.
        entry.setOutput(cmdOutput);
        entry.setError(cmdError);
        entry.setExitCode(cmdExitCode);
        return entry;
    }

    /**
     * The cached entry was already updated in place; dispatching only tells listeners to query
     * again.
     */
    private void onCommandDone(CommandEntry entry) throws Throwable {
        // Request update
        this.dispatch(UpdateFlags.SHELL_FLAGS);
    }

    private static void logQueryError(Throwable error) throws Throwable {
        KLog.w(TAG, "Unable to query calendar", error);
    }

    @Override
    protected void onDestroy() {
        if (mExecObserver != null && !mExecObserver.isDisposed()) {
            mExecObserver.dispose();
        }
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // Clearing the cache when an editor is hidden makes the next queries start with new
        // entries that run at once.
        if (!visible && isEditor()) {
            synchronized (mCache) {
                mCache.clear();
            }
        }
    }

    public String queryCommand(String cmd, int timeout, int length) {
        if (TextUtils.isEmpty(cmd) || timeout < 1) {
            return "";
        }
        // Keys are trimmed, so commands differing only in surrounding whitespace share one entry,
        // and the first caller's timeout is kept for it.
        String key = StringUtils.toAscii(cmd, false).trim();
        synchronized (mCache) {
            if (!mCache.containsKey(key)) {
                mCache.put(key, new CommandEntry(key, timeout));
            }
        }
        CommandEntry entry = mCache.get(key);
        // A new entry has mLastExec 0, so it is expired at once; the queue flag keeps repeated
        // calls from queuing it again before it finishes. The previous output is returned
        // meanwhile, empty on the first call.
        if (entry.isExpired() && !entry.isInUpdateQueue()) {
            entry.markQueued();
            if (mExecObserver == null || mExecObserver.isDisposed()) {
                mExecObserver = subscribeExec();
            }
            mExecPublisher.onNext(entry);
        }
        return entry.getOutput(length, isEditor());
    }

    @Event
    public static class CommandEntry {

        private final String mCommandLine;
        private final int mTimeout;

        private String[] mOutput;
        private String mError;
        private int mExitCode;
        private long mLastExec;
        private boolean mInUpdateQueue;

        private CommandEntry(@androidx.annotation.NonNull String cmd, int timeout) {
            mOutput = null;
            mError = null;
            mExitCode = 0;
            mLastExec = 0;
            mInUpdateQueue = false;
            mCommandLine = cmd;
            mTimeout = timeout;
        }

        private String getCommandLine() {
            return mCommandLine;
        }

        private boolean isExpired() {
            // Whole seconds since the last run: with timeout 5, a result 4.9 s old gives elapsed 4
            // and is reused, while 5.0 s gives 5 and reruns.
            long elapsed = (System.currentTimeMillis() - mLastExec) / 1000L;
            return elapsed >= mTimeout;
        }

        public String getOutput(int length, boolean forceOutput) {
            if (mOutput == null || mOutput.length == 0) {
                // With no output lines, editors see the error text when the exit code is non-zero;
                // others get an empty string.
                if (forceOutput && mExitCode != 0) {
                    return mError;
                }
                return "";
            }
            return StringUtils.join(mOutput, "\r\n", length);
        }

        public boolean isInUpdateQueue() {
            return mInUpdateQueue;
        }

        public void setError(String error) {
            // Keeps at most the first 500 characters, then trims whitespace.
            mError = org.apache.commons.lang3.StringUtils.trim(org.apache.commons.lang3.StringUtils.substring(error, 0, 500));
        }

        public void setExitCode(int exitCode) {
            mExitCode = exitCode;
        }

        public void markQueued() {
            mInUpdateQueue = true;
        }

        public void setOutput(String out) {
            // Splitting on an optional CR before LF accepts both Unix and Windows line ends.
            mOutput = TextUtils.isEmpty(out) ? null : out.split("\\r?\\n");
            mLastExec = System.currentTimeMillis();
            mInUpdateQueue = false;
        }

    }

    /**
     * Reads the output and the errors while the process runs, so that neither pipe fills up and
     * blocks it.
     */
    private static class ProcessWaiter extends Thread {
        private final Process mProcess;
        private Integer mExit;
        private String mOutput = "";
        private String mError = "";

        private ProcessWaiter(Process process) {
            this.mProcess = process;
        }

        @Override
        public void run() {
            // The error stream is read on its own thread while this one reads standard output, so
            // neither pipe can fill and stall the process; waitFor comes only after both reads
            // end.
            Thread errorReader = new Thread(() -> mError = read(mProcess.getErrorStream()));
            try {
                errorReader.start();
                mOutput = read(mProcess.getInputStream());
                errorReader.join();
                mExit = this.mProcess.waitFor();
            } catch (InterruptedException e) {
                // mExit stays null, so runCommand treats the run as unfinished.
                return;
            }
        }

        private static String read(InputStream stream) {
            try {
                return IOUtils.toString(stream, Charset.defaultCharset());
            } catch (IOException e) {
                // A read failure yields an empty string rather than an exception.
                return "";
            }
        }

        Integer getExit() {
            return this.mExit;
        }
    }

}
