/*
 * Background task that copies a preset, described by a ModuleResource, into the config output for
 * a widget's render state. It then records the archive name and broadcasts a reload action limited
 * to the app's own package. The only non-null result is the unlicensed message, which
 * onPostExecute turns into a toast. Copy and broadcast failures are logged and return null, so
 * they show no toast.
 */
package org.lansaza.lib.tasker;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.OutputStream;

import org.lansaza.config.LicenseConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.EditorState;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.utils.FileUtils;

import resources.R;

public class PresetLoadTask extends AsyncTask<ModuleResource, Void, String> {

    private static final String TAG = KLog.tagFor(PresetLoadTask.class);

    final Context context;
    final int widgetId;

    public PresetLoadTask(Context context, int widgetId) {
        // Holds the application context because the task can outlive whichever component started
        // it.
        this.context = context.getApplicationContext();
        this.widgetId = widgetId;
    }


    @Override
    protected String doInBackground(ModuleResource... params) {

        long benchmark = System.currentTimeMillis();
        AppSettings appSettings = AppSettings.getInstance(context);
        // The licence is checked before any work is done. The returned text only marks failure,
        // because onPostExecute shows a string resource instead.
        if (!LicenseConfig.Companion.getInstance(context).isLicensed()) {
            return "PRO required";
        }
        // Only the first resource passed to execute is used.
        KLog.info(TAG, "Loading: %s", params[0]);

        KContext.RenderState renderState = new KContext.RenderState();
        renderState.setIdValue(widgetId);
        try {

            EditorState state = new EditorState.RenderStateBuilder(context, renderState.getVariant())
                    .setResource(params[0])
                    .build();
            String archiveName = params[0].getArchiveName();

            OutputStream out = appSettings.openConfigOutput(renderState);
            PresetVariant presetVariant = PresetVariant.fromArchive(params[0].getArchiveName());
            // The resource is rebuilt with the extension of the variant derived from the archive
            // name, so the file streamed is the one matching that variant.
            ModuleResource resource = new ModuleResource.Builder(params[0]).setExtension(presetVariant.getExtension()).build();
            FileUtils.copyToStream(state.openStream(resource), out);
            out.close();

            appSettings.setArchiveData(renderState, archiveName);

            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction("org.lansaza.actions.RELOAD");
            intent.putExtra("org.lansaza.extra.PRESET_ARCHIVE", archiveName);
            intent.putExtra("org.lansaza.extra.PRESET_EXTERNAL_LOAD", true);
            // The widget id is attached only in the widget environment, so receivers elsewhere get
            // the archive extras without a widget id.
            if (KAppUtils.getEnvType() == KEnvType.WIDGET) {
                intent.putExtra("org.lansaza.extra.widgetId", widgetId);
            }
            context.sendBroadcast(intent);

            KLog.info(TAG, "Preset loaded in: " + (System.currentTimeMillis() - benchmark) + "ms");

        } catch (Exception e) {
            KLog.warn(TAG, "Unable to save preset", e);
        }
        // A null result also covers a failed copy, so errors never trigger the licence toast.
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        if (error != null) {
            KAppUtils.showToastRes(context, R.string.pro_only);
        }
    }
}
