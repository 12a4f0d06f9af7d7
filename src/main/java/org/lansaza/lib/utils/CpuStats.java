/*
 * Samples core count, per-core frequencies and a user/system/idle split, keeping every reading in
 * static fields shared by all callers. update() must run before the getters mean anything. It
 * refreshes current frequencies. Below Android O it also moves the last /proc/stat counters into
 * the prev fields before reading new ones, so the percent getters cover the interval between the
 * two latest updates. From O on, update() stores percentages estimated from frequencies, which the
 * getters return directly. Core count and min/max frequencies come from sysfs and are cached.
 */
package org.lansaza.lib.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;

public class CpuStats {
    private static final String TAG = KLog.tagFor(CpuStats.class);

    /**
     * Below O these hold cumulative tick counters from /proc/stat; from O on they hold percentages
     * computed in update().
     */
    private static long idleTime = 0;
    private static long systemTime = 0;
    private static long userTime = 0;

    private static long prevIdleTime = 0;
    private static long prevSystemTime = 0;
    private static long prevUserTime = 0;

    /**
     * -1 means not yet counted; any value below 1 makes getCpuCount() scan again.
     */
    private static int cpuCount = -1;

    /**
     * Per-core frequencies in MHz, indexed by core number; only curFreqs is refreshed by update().
     */
    private static int curFreqs[];
    private static int maxFreqs[];
    private static int minFreqs[];

    public static int getIdlePercent() {
        if ( KAppUtils.isSdkAtLeast( Build.VERSION_CODES.O)) {
            return (int)idleTime;
        }
        // Busy ticks are user plus system, and idle is 100 minus their share. Example: deltas user
        // 100, system 50, idle 350 give total 500 and busy 30, so 70 is returned.
        long total = (userTime - prevUserTime) + (systemTime - prevSystemTime);
        return 100 - Math.round((100f/(totalTime() - prevTotalTime()) * total));
    }

    public static int getSystemPercent() {
        if ( KAppUtils.isSdkAtLeast( Build.VERSION_CODES.O) ) {
            return (int)systemTime;
        }
        return Math.round((100f / (totalTime() - prevTotalTime()) * (systemTime - prevSystemTime)));
    }

    private static long totalTime() {
        return idleTime + systemTime + userTime;
    }

    public static int getUserPercent() {
        if ( KAppUtils.isSdkAtLeast( Build.VERSION_CODES.O) ) {
            return (int)userTime;
        }
        return Math.round((100f/(totalTime() - prevTotalTime()) * (userTime - prevUserTime)));
    }

    public static int getCpuCount() {
        if (cpuCount >= 1) {
            return cpuCount;
        }
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(file -> isCpuDir(file));
            // Return the number of cores (virtual CPU devices)
            cpuCount = files.length;
        } catch (Exception e) {
            // Reached when the sysfs listing fails, for example when listFiles returns null and
            // files.length throws.
            cpuCount = Runtime.getRuntime().availableProcessors();
        }
        return cpuCount;
    }

    public static int getCurrentFreq(int num) {
        if (num >= getCpuCount()) {
            return 0;
        }
        // Stays null until the first update(), so frequencies read as 0 before then.
        if (curFreqs == null) {
            return 0;
        }
        return curFreqs[num];
    }

    public static int getMaxFreq(int num) {
        int cpuCount = getCpuCount();
        if (num >= cpuCount) {
            return 0;
        }
        if (maxFreqs == null) {
            // Filled for all cores on the first call; a core whose file can't be read keeps 0 for
            // the life of the process.
            maxFreqs = new int[cpuCount];
            for (int i = 0; i < cpuCount; i++) {
                maxFreqs[i] = readMaxFreq(i);
            }
        }
        return maxFreqs[num];
    }

    public static int getMinFreq(int num) {
        int cpuCount = getCpuCount();
        if (num >= cpuCount) {
            return 0;
        }
        if (minFreqs == null) {
            minFreqs = new int[cpuCount];
            for (int i = 0; i < cpuCount; i++) {
                minFreqs[i] = readMinFreq(i);
            }
        }
        return minFreqs[num];
    }

    private static long prevTotalTime() {
        return prevIdleTime + prevSystemTime + prevUserTime;
    }

    private static boolean isCpuDir(File file) {
        return Pattern.matches("cpu[0-9]+", file.getName());
    }

    private static int readFreqFile(String filename) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)), 1000)){
            // cpufreq files hold kHz, so dividing by 1000 gives MHz; an unreadable or unparsable
            // file logs a warning and yields 0.
            return Integer.parseInt(reader.readLine()) / 1000;
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to read file: " + filename, e);
        }
        return 0;
    }

    public synchronized static void update() {
        int cores = CpuStats.getCpuCount();

        if (curFreqs == null) {
            curFreqs = new int[cores];
        }

        for (int i = 0; i < cores; i++) {
            curFreqs[i] = readCurrentFreq(i);
        }

        if (!KAppUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 8096)) {
                //user +   nice +    system +  idle     +  io wait   ....
                String[] line = reader.readLine().split(" +");

                prevIdleTime = idleTime;
                prevSystemTime = systemTime;
                prevUserTime = userTime;

                // On the aggregate cpu line, index 1 is user, 2 nice (skipped), 3 system, 4 idle;
                // later fields such as iowait are ignored.
                userTime = Long.parseLong(line[1]);
                systemTime = Long.parseLong(line[3]);
                idleTime = Long.parseLong(line[4]);

            } catch (Exception e) {
                KLog.warn(TAG, "Unable to read /proc/stat: " + e.getMessage());
            }
        }else{
            float sum = 0f;
            for (int i = 0; i < cores; i++) {
                // Running mean of each core's position within its min-max range, as a percentage.
                // Example: cores at 50 and 100 give 50 after i=0, then (50*1+100)/2 = 75.
                sum = (sum * i + 100f/(CpuStats.getMaxFreq(i)-CpuStats.getMinFreq(i))*(CpuStats.getCurrentFreq(i)-CpuStats.getMinFreq(i)))/(1.0f+i);
            }
            sum /= 10f;

            // The mean is split one tenth system, nine tenths user. Example: mean 75 gives sum
            // 7.5, system 7, user 67, idle 26.
            systemTime = (int)sum;
            userTime = (int)(sum * 9f);
            idleTime = Math.max(0, 100-userTime-systemTime);
        }
    }

    private static int readCurrentFreq(int num) {
        return readFreqFile("/sys/devices/system/cpu/cpu" + num + "/cpufreq/scaling_cur_freq");
    }

    private static int readMaxFreq(int num) {
        return readFreqFile("/sys/devices/system/cpu/cpu" + num + "/cpufreq/cpuinfo_max_freq");
    }
    private static int readMinFreq(int num) {
        return readFreqFile("/sys/devices/system/cpu/cpu" + num + "/cpufreq/cpuinfo_min_freq");
    }
}
