/*
 * Serves CPU, memory and filesystem statistics to callers, and reads each source again at most
 * once every 2666 ms. Each getter compares the holder's last-update stamp with the current time.
 * When the stamp is stale it calls the holder's private update, then returns the same holder
 * instance, and callers read the cached figures through its public accessors. Filesystem holders
 * are created lazily, one per root path, and are kept for the broker's lifetime. CPU figures live
 * in the static CpuStats state that CpuInfo refreshes and reads.
 */
package org.lansaza.lib.brokers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;

import java.util.HashMap;

import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.CpuStats;

public class SystemBroker extends Broker {

    private static final String TAG = KLog.tagFor(SystemBroker.class);

    private final CpuInfo mCpuInfo = new CpuInfo();
    private final MemInfo mMemInfo = new MemInfo();
    /**
     * Keyed by the exact root path string. An entry is added on first request and never removed,
     * so two different spellings of one path get separate holders.
     */
    private final HashMap<String, FsInfo> mFsStats = new HashMap<>();

    SystemBroker(BrokerManager manager) {
        super(manager);
        // Runs the visibility hook once with the current visibility, so the broker starts in the
        // matching state.
        onVisibilityChanged(isVisible());
    }

    public CpuInfo getCpuInfo() {
        // Holders start with a stamp of 0, so the first call always updates. Calls within 2666 ms
        // of the last update share one sample: calls at t and t+2000 return the same figures.
        if (System.currentTimeMillis() - mCpuInfo.getLastUpdate() > 2666) {
            mCpuInfo.update();
        }
        return mCpuInfo;
    }

    public FsInfo getFsInfo(String fsRoot) {
        if (!mFsStats.containsKey(fsRoot)) {
            mFsStats.put(fsRoot, new FsInfo());
        }

        FsInfo fsInfo = mFsStats.get(fsRoot);
        // The same 2666 ms throttle applies separately to each root path.
        if (System.currentTimeMillis() - fsInfo.getLastUpdate() > 2666) {
            fsInfo.update(fsRoot);
        }
        return fsInfo;
    }

    public MemInfo getMemInfo() {
        if (System.currentTimeMillis() - mMemInfo.getLastUpdate() > 2666) {
            mMemInfo.update(getContext());
        }
        return mMemInfo;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {

    }

    @Override
    protected void onDestroy() {

    }

    /**
     * Reuses one ActivityManager.MemoryInfo that update fills in place. Until the first successful
     * fill its long fields keep their default 0, so the MB getters return 0.
     */
    public static class MemInfo {
        private long mLastUpdate = 0;

        ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();

        private long getLastUpdate() {
            return mLastUpdate;
        }

        private void update(Context context) {
            // The stamp is set before the query, so a missing ActivityManager still counts as an
            // update and the old values are kept until the next 2666 ms window.
            mLastUpdate = System.currentTimeMillis();
            ActivityManager memInfo = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (memInfo != null) {
                memInfo.getMemoryInfo(mMemoryInfo);
            }
        }

        public int getTotalMb() {
            // Dividing twice by 1024 truncates to whole MB, e.g. 3,221,225,472 bytes gives 3072.
            return (int) (mMemoryInfo.totalMem / 1024 / 1024);
        }

        public int getAvailableMb() {
            return (int) (mMemoryInfo.availMem / 1024 / 1024);
        }

        public int getUsedMb() {
            return (int) ((mMemoryInfo.totalMem - mMemoryInfo.availMem) / 1024 / 1024);
        }
    }

    public static class CpuInfo {

        private long mLastUpdate = 0;

        private long getLastUpdate() {
            return mLastUpdate;
        }

        /**
         * CPU data is held statically in CpuStats; this holder only records when the refresh ran.
         */
        private void update() {
            mLastUpdate = System.currentTimeMillis();
            CpuStats.update();
        }

        public int getCurrentFreq() {
            // Frequencies are read for core index 0 only.
            return CpuStats.getCurrentFreq(0);
        }

        public int getMaxFreq() {
            return CpuStats.getMaxFreq(0);
        }

        public int getMinFreq() {
            return CpuStats.getMinFreq(0);
        }
        public int getCoreCount() {
            return CpuStats.getCpuCount();
        }
        public int getTemperature() {
            return CpuStats.getSystemPercent();
        }
        public int getCpuLoad() {
            // Load is the complement of the idle share, e.g. 35 percent idle gives 65.
            return 100 - CpuStats.getIdlePercent();
        }
    }

    /**
     * The StatFs is created on the first update and re-stat'd on later ones. If creation fails it
     * stays null and every getter reports 0.
     */
    public static class FsInfo {

        private long mLastUpdate = 0;
        private StatFs mStatFs = null;

        public FsInfo() {
        }

        private long getLastUpdate() {
            return mLastUpdate;
        }

        private void update(String fsRoot) {
            mLastUpdate = System.currentTimeMillis();
            try {
                if (mStatFs == null) {
                    mStatFs = new StatFs(fsRoot);
                } else {
                    mStatFs.restat(fsRoot);
                }
            } catch (IllegalArgumentException e) {
                KLog.warn(TAG, "Unable to update FS Info: " + e.getMessage());
            }
        }

        public long getAvailableMb() {
            return mStatFs != null ? mStatFs.getAvailableBytes() / 1024 / 1024 : 0;
        }

        public long getTotalMb() {
            return mStatFs != null ? mStatFs.getTotalBytes() / 1024 / 1024 : 0;
        }

        public long getUsedMb() {
            // Used space is total minus available, e.g. 64000 MB total with 20000 MB available
            // gives 44000.
            return mStatFs != null ?
                    (mStatFs.getTotalBytes() - mStatFs.getAvailableBytes()) / 1024 / 1024 : 0;
        }
    }

}
