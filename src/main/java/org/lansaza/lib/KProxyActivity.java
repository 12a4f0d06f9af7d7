/*
 * Forwards an intent: when the environment is a service, it parses the intent URI given in
 * EXTRA_INTENT_URI, drops a label extra and the URI-grant flags, adds FLAG_ACTIVITY_NEW_TASK and
 * starts it, refusing targets that are non-exported activities of this package. It finishes in
 * onCreate whether or not anything started, and again on pause.
 */
package org.lansaza.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Proxy activity that starts the intent passed as URI in its extras, then finishes
 */
public class KProxyActivity extends Activity {

    public static final String EXTRA_INTENT_URI = "org.lansaza.lib.extra.INTENT_URI";

    private static final String TAG = KLog.tagFor(KProxyActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (KAppUtils.getEnvType().isService() && getIntent() != null && getIntent().hasExtra(EXTRA_INTENT_URI)) {
            String uri = getIntent().getStringExtra(EXTRA_INTENT_URI);
            try {
                Intent i = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                i.removeExtra("org.lansaza.intent.label");
                // Clearing the grant flags keeps the relaunched intent from passing this app's URI
                // read or write access on to its target.
                i.setFlags(i.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityInfo target = i.resolveActivityInfo(getPackageManager(), 0);
                // A non-exported activity of this package cannot be started by other apps
                // directly, so it is not started on their behalf here either.
                if (target != null && getPackageName().equals(target.packageName) && !target.exported) {
                    KLog.warn(TAG, "Unable to start intent: " + target.name);
                } else {
                    startActivity(i);
                }
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to start intent", e);
            }
        }
        super.onCreate(savedInstanceState);
        finish();
    }

    /**
     * Starts a proxy intent (one whose component is this activity) from any context
     */
    public static void launchShortcut(Context context, Intent intent) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
