/*
 * Persists subclass state as Gson JSON strings keyed by id, in preferences named after the
 * concrete class's simple name. onCreate opens the preferences and passes restoreState a reader.
 * requestSave and onDestroy pass saveState a writer whose puts go into one editor and are applied
 * asynchronously. The id set tells the subclass what was requested, and onDestroy passes it empty.
 */
package org.lansaza.lib.services;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;

/**
 * A service whose state outlives it: it is read back on create and written, as JSON in the
 * service's own preferences, when a part of it is requested to be saved and on destroy.
 */
public abstract class BaseService extends Service {

    private static final String TAG = KLog.tagFor(BaseService.class);

    private SharedPreferences mPrefs;

    public interface StateReader {
        @Nullable
        <T> T read(String id, Class<T> type);
    }

    public interface StateWriter {
        void write(String id, Object value);
    }

    protected abstract void restoreState(StateReader reader);

    protected abstract void saveState(StateWriter writer, @NonNull Set<String> ids);

    @Override
    public void onCreate() {
        super.onCreate();
        // The name comes from getClass().getSimpleName(), so each subclass has its own file, and
        // renaming a class makes it read a different, empty file.
        mPrefs = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        restoreState(new StateReader() {
            @Override
            public <T> T read(String id, Class<T> type) {
                try {
                    String json = mPrefs.getString(id, null);
                    // A missing id gives null, and so does JSON that fails to parse or map to the
                    // type, which is logged; subclasses keep their defaults on null.
                    return json != null ? KAppUtils.getGson().fromJson(json, type) : null;
                } catch (Exception e) {
                    KLog.warn(TAG, "Unable to restore state: " + id, e);
                    return null;
                }
            }
        });
    }

    protected void requestSave(String id) {
        save(new HashSet<>(Collections.singleton(id)));
    }

    private void save(Set<String> ids) {
        // Before onCreate there are no preferences, so nothing is saved.
        if (mPrefs == null) {
            return;
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        saveState((id, value) -> editor.putString(id, KAppUtils.getGson().toJson(value)), ids);
        editor.apply();
    }

    protected void sendUpdate(UpdateFlags flags) {
        ContentUpdater.getInstance().postFlags(flags);
    }

    @Override
    public void onDestroy() {
        save(new HashSet<>());
        super.onDestroy();
    }
}
