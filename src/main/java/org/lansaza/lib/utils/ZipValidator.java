package org.lansaza.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.lansaza.lib.KLog;

public class ZipValidator {
    private static final String TAG = KLog.tagFor(ZipValidator.class);

    /**
     * Check if all Zip entries can be opened
     *
     * @param zipFile zip file
     * @return boolean - true if zip is valid;
     */
    static boolean isValidZip(File zipFile) {
        return verifyZipEntries(zipFile);
    }

    /**
     * Validates the zip file on a background thread, giving up after the timeout
     *
     * @param checkedFile zip file
     * @return boolean true if zip is valid within timeout;
     */
    public static boolean isValidZipWithTimeout(final File checkedFile, final int timeOutInMillis) {
        // Creates a new pool on each call. The cancel(true) in finally interrupts the check if it
        // is still running when the wait ends.
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<Boolean> future = executor.submit(new ZipCheckTask(checkedFile));
        try {
            // A timeout, an interruption, or an exception inside the task all count as invalid.
            return future.get(timeOutInMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | InterruptedException | ExecutionException ex) {
            return false;
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to open file from provider", e);
        } finally {
            future.cancel(true);
        }
        return false;
    }

    /**
     * Walks the entries with a ZipInputStream and opens each one again through ZipFile. An archive
     * without entries is invalid.
     */
    private static boolean verifyZipEntries(File zipFile) {
        boolean valid = true;
        ZipFile zf = null;
        ZipInputStream is = null;

        try {
            // We assume that the file passed in is indeed a Zip file
            zf = new ZipFile(zipFile);
            is = new ZipInputStream(new FileInputStream(zipFile));

            ZipEntry entry = is.getNextEntry();
            if (entry == null) {
                // There is no entry inside this Zip file.
                valid = false;
            }

            while (entry != null) {

                zf.getInputStream(entry).close();

                entry.getCrc();
                entry.getCompressedSize();
                entry.getName();
                entry = is.getNextEntry();
            }
        } catch (IOException e) {
            valid = false;
        }

        // Closing happens outside the try, so it also runs after an IOException. A failure closing
        // the ZipFile makes the result false.
        if (zf != null) {
            try {
                zf.close();
            } catch (IOException e) {
                return false;
            }
        }

        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return valid;
    }

    /**
     * Runs isValidZip on the executor thread, so the caller can wait with a timeout.
     */
    private static class ZipCheckTask implements Callable<Boolean> {
        private final File file;

        private ZipCheckTask(File checkedFile) {
            this.file = checkedFile;
        }

        @Override
        public Boolean call() throws Exception {
            return isValidZip(file);
        }
    }
}
