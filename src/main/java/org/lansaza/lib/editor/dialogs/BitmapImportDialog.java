/*
 * Lets the editor user pick an image through the system content chooser, copies it into the
 * current space's "bitmaps" store and returns a module resource URI for it. onActivityCreated
 * opens the picker, onActivityResult starts ImportBitmapTask when a usable result arrives, and the
 * task copies the image with a progress indicator, then sets the dialog value or shows an error
 * toast before dismissing. The copy prefers a real file path read from the MediaStore DATA column
 * and otherwise reads the content stream. Success is judged only by whether the output file
 * exists.
 */
package org.lansaza.lib.editor.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.lansaza.lib.AppIntents;
import org.lansaza.lockscreen.R;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.dialogs.ProgressTask;
import org.lansaza.lib.editor.EditorActivity;
import org.lansaza.lib.utils.FileUtils;
import org.lansaza.lib.utils.StringHelper;
import org.lansaza.storage.SpaceStore;

public class BitmapImportDialog extends BaseListDialog {

    private static final String TAG = KLog.tagFor(BitmapImportDialog.class);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only on first creation, so a recreated dialog does not open the picker again; request
        // code 1 is the code onActivityResult checks for.
        if (savedInstanceState == null) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            } catch (ActivityNotFoundException ex) {
                KLog.error(TAG, "Unable to start image picker", ex);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens unless the host is an EditorActivity, since the task takes its progress
        // owner and content resolver from it. A cancelled pick, another request code or a result
        // without a URI just dismisses the dialog.
        if (getActivity() != null && getActivity() instanceof EditorActivity) {
            if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null && data.getData() != null) {
                new ImportBitmapTask().execute(data);
            } else {
                this.dismiss();
            }
        }
    }

    private class ImportBitmapTask extends ProgressTask<Intent, Void, File> {

        public ImportBitmapTask() {
            super(getEditorActivity(), R.string.editor_dialog_loading);
        }

        @Override
        protected File doInBackground(Intent... intent) {
            Uri uri = intent[0].getData();

            final String[] projection = {MediaStore.Images.Media.DATA};
            ContentResolver cr = getEditorActivity().getContentResolver();
            File file = null;

            // The output name is "IMG" plus StringHelper.hash of the URI string, inside the
            // space's "bitmaps" folder; mkdirs makes sure that folder exists before either copy
            // writes into it.
            String fileName = "IMG" + StringHelper.hash(uri.toString());
            SpaceStore store = SpaceStore.getInstance(getEditorContext().getConfig().getSpace());
            File outputFile = new File(store.getFile(getEditorContext().getAndroidContext(), "bitmaps", true), fileName);
            outputFile.getParentFile().mkdirs();

            // Asks the provider for the DATA column to get a direct file path; any failure here is
            // logged and leaves file null, so the stream copy below is used instead.
            try (Cursor cur = cr.query(uri, projection, null, null, null)) {
                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    int dataColumnIndex = cur.getColumnIndex(projection[0]);
                    if (dataColumnIndex >= 0) {
                        String path = cur.getString(dataColumnIndex);
                        if (path != null) {
                            file = new File(path);
                        }
                    }
                    cur.close();
                } else {
                    // No rows to read, fall back to the path of the uri.
                    file = new File(uri.getPath());
                }
            } catch (Exception e) {
                KLog.warn(TAG, "Error reading result cursor", e);
            }

            // A path that resolves inside this app's own data directory is dropped, so such a file
            // is never copied directly.
            if (file != null && isAppPrivateFile(file)) {
                file = null;
            }

            // The two copy branches exclude each other: this one runs when no readable source file
            // was found, the one below only when it exists.
            if (file == null || !file.exists()) {
                // For a file: URI the stream would read that same path, so a missing or
                // app-private path is refused here; deleting the output makes onPostExecute report
                // the import as failed.
                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                        && (uri.getPath() == null || isAppPrivateFile(new File(uri.getPath())))) {
                    FileNotFoundException e = new FileNotFoundException("Cannot open stream: " + uri);
                    KLog.error(TAG, "Unable to copy from stream", e);
                    AppIntents.showError(getActivity(), e);
                    outputFile.delete();
                    return outputFile;
                }
                try (InputStream inputStream = cr.openInputStream(uri)) {
                    if (inputStream == null) {
                        throw new FileNotFoundException("Cannot open stream: " + uri);
                    }
                    FileUtils.writeStreamToFile(inputStream, outputFile);
                } catch (SecurityException | IOException e) {
                    KLog.error(TAG, "Unable to copy from stream", e);
                    AppIntents.showError(getActivity(), e);
                    outputFile.delete();
                }
            }

            if (file != null && file.exists()){
                try {
                    FileUtils.copyFile(file, outputFile);
                } catch (IOException e) {
                    KLog.error(TAG, "Unable to copy from stream", e);
                    AppIntents.showError(getActivity(), e);
                    outputFile.delete();
                }
            }

            return outputFile;
        }

        /**
         * Compares canonical paths, so symlinks and ".." segments are resolved first. The
         * separator check keeps a sibling with the same prefix from matching: with base "/d/app",
         * "/d/app/f" is private but "/d/apple/f" is not. A path that can't be resolved counts as
         * private.
         */
        private boolean isAppPrivateFile(File file) {
            try {
                String base = new File(getEditorActivity().getApplicationInfo().dataDir).getCanonicalPath();
                String path = file.getCanonicalPath();
                return path.equals(base) || path.startsWith(base + File.separator);
            } catch (IOException e) {
                return true;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (file != null && file.exists()) {
                ModuleResource moduleResource = new ModuleResource.Builder()
                        .withSpaceId(getEditorContext().getConfig().getSpace().getSpaceId())
                        .addPath("bitmaps")
                        .addPath(file.getName())
                        .build();
                setValue(moduleResource.toUriString());
            } else {
                KAppUtils.showToastRes(getActivity(), R.string.error_bitmap_import);
            }
            dismiss();
        }
    }
}
