/*
 * Presents an app that offers formula samples as a Sample. Its URI makes FormulaSample query the
 * content provider at the stored authority, while the package name is used only to fetch the icon.
 */
package org.lansaza.lib.editor.expression.samples;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.KLog;

public class PackageSample extends Sample {

    private static final String TAG = KLog.tagFor(PackageSample.class);

    private final String packageName;
    private final String authority;

    PackageSample(Context context, String appName, String description, String packageName, String authority) {
        super(appName, description, 100);
        this.packageName = packageName;
        this.authority = authority;
    }

    @Override
    public Drawable getIcon(Context context) {
        try {
            // Any failure, such as the package not being installed, logs a warning and falls back
            // to this app's own logo drawable.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to retrieve pkg icon", e);
            return context.getResources().getDrawable(R.drawable.ic_logo);
        }
    }

    @Override
    public Uri getUri() {
        return FormulaSample.pluginUri(authority);
    }
}
