/*
 * Shows a list of image operations; a tap runs editBitmap and then closes the screen whether or
 * not the edit worked. editBitmap resolves the saved setting to a local file, decodes it, passes
 * it through apply with the tapped position, overwrites the same file with the result and posts
 * the module's update flags. Subclasses override getOperations and apply together, since list
 * positions are the operation numbers.
 */
package org.lansaza.lib.editor.dialogs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KFile;
import org.lansaza.lib.KLog;
import org.lansaza.lib.render.RenderModule;

/**
 * Edits the module's bitmap file in place: rotate or flip, then the preset is drawn again.
 */
public class BitmapEditDialog extends BaseListDialog {

    private static final String TAG = KLog.tagFor(BitmapEditDialog.class);

    protected String[] getOperations() {
        return new String[]{"Rotate left", "Rotate right", "Flip horizontal", "Flip vertical"};
    }

    protected Bitmap apply(Bitmap src, int operation) {
        Matrix matrix = new Matrix();
        // Positions 0 and 1 rotate a quarter turn each way, 2 mirrors left to right, and any other
        // value mirrors top to bottom.
        if (operation == 0) {
            matrix.postRotate(-90);
        } else if (operation == 1) {
            matrix.postRotate(90);
        } else if (operation == 2) {
            matrix.postScale(-1, 1);
        } else {
            matrix.postScale(1, -1);
        }
        // A rotation swaps width and height in the result; filtering smooths the transformed
        // pixels.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, getOperations()));
        list.setOnItemClickListener((parent, view, position, id) -> {
            editBitmap(position);
            close();
        });
        return list;
    }

    /**
     * The local file the setting names; null for a file that can't be written, such as one inside
     * a preset archive.
     */
    @Nullable
    private File getBitmapFile() {
        KFile file = new KFile.Builder(getSavedValue()).build().resolve(requireContext());
        return file != null ? file.getFile(requireContext()) : null;
    }

    private void editBitmap(int operation) {
        File file = getBitmapFile();
        Bitmap src = file != null ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        // A missing file or an image that cannot be decoded leaves the file untouched.
        if (src == null) {
            KLog.warn(TAG, "Unable to read bitmap " + getSavedValue());
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The result is always written as PNG over the original path, whatever format the file
            // had.
            apply(src, operation).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            KLog.error(TAG, "Unable to write bitmap " + file, e);
            return;
        }
        // A redraw is requested only after a successful write.
        RenderModule module = getRenderModule();
        if (module != null) {
            ContentUpdater.getInstance().postFlags(module.getUpdateFlags());
        }
    }
}
