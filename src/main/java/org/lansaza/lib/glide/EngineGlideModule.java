/*
 * Registers two loaders that let Glide turn String models into InputStreams, placed ahead of the
 * String loaders Glide already has.
 */
package org.lansaza.lib.glide;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.io.InputStream;

import org.lansaza.lib.KLog;

@com.bumptech.glide.annotation.GlideModule
public class EngineGlideModule extends com.bumptech.glide.module.AppGlideModule {

    private final static String TAG = KLog.tagFor(EngineGlideModule.class);

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        Log.i(TAG, "Registering engine Glide module");
        registry.prepend(String.class, InputStream.class, new StringStreamLoader.Factory(context));
        // Prepend puts each loader at the front, so this one, added last, is tried before
        // StringStreamLoader.
        registry.prepend(String.class, InputStream.class, new StringInputStreamLoader.Factory(context));
    }
}
