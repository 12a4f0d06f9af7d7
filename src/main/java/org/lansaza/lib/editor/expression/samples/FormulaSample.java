package org.lansaza.lib.editor.expression.samples;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.fathzer.soft.javaluator.d_2;
import com.fathzer.soft.javaluator.Function;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.lansaza.config.Config;
import org.lansaza.lockscreen.R;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.parser.BBCodeParser;
import org.lansaza.lib.parser.functions.DocumentedFunction;
import org.lansaza.lib.permission.AppPermission;

public class FormulaSample {

    private static final String TAG = KLog.tagFor(FormulaSample.class);

    private static final String PLUGIN_AUTHORITY = "org.lansaza.plugin";
    private static final String FUNCTION_AUTHORITY = "org.lansaza.function";
    private static final String BBCODE_AUTHORITY = "org.lansaza.bbcode";
    private static final String FAVES_AUTHORITY = "org.lansaza.faves";
    private static final String FAVES_FILE_NAME = "fave_formulas.json";

    @SerializedName("expression")
    private final String expression;
    @SerializedName("description")
    private final String description;

    /**
     * Shared by all callers and null until the first load that parses a copy; cacheTime stores the
     * local file's last-modified time as of that load.
     */
    private static transient FormulaSample[] cachedFaves = null;
    private static transient long cacheTime = 0L;

    FormulaSample(String expression, String description) {
        this.expression = expression;
        this.description = description;
    }


    private static FormulaSample[] loadBbCodeSamples(Context context) {
        ArrayList<FormulaSample> result = new ArrayList<>();
        for (BBCodeParser.Code c : BBCodeParser.getCodes()) {
            result.add(new FormulaSample(c.getCode(), context.getString(c.getDescriptionRes())));
        }
        return result.toArray(new FormulaSample[result.size()]);
    }

    static Uri bbCodeUri() {
        return Uri.parse(String.format("samples://%s", BBCODE_AUTHORITY));
    }

    static String getEmptyHint(Context context, Uri uri) {
        if (uri.getAuthority().equals(FAVES_AUTHORITY)) {
            return context.getString(R.string.editor_text_function_faves_empty);
        }
        return context.getString(R.string.list_empty_hint_generic);
    }

    static FormulaSample[] loadSamples(Context context, Uri uri) {
        if (uri.getAuthority().equals(BBCODE_AUTHORITY)) {
            return loadBbCodeSamples(context);
        }
        if (uri.getAuthority().equals(FUNCTION_AUTHORITY)) {
            return loadFunctionSamples(context, uri.getLastPathSegment());
        }
        if (uri.getAuthority().equals(FAVES_AUTHORITY)) {
            return loadFaves(context);
        }
        if (uri.getAuthority().equals(PLUGIN_AUTHORITY)) {
            return loadPluginSamples(context, uri.getLastPathSegment());
        }

        throw new IllegalArgumentException("Uri not supported");
    }

    public static FormulaSample[] loadFaves(Context context) {
        File f = getFavesFile(context);
        // File.lastModified is 0 for a missing file, so a cached array is still returned after the
        // local file is deleted.
        if (cachedFaves != null && f.lastModified() <= cacheTime) {
            return cachedFaves;
        }
        // Keyed by description, so two entries with the same description collapse into one.
        HashMap<String, FormulaSample> result = new HashMap<>();
        boolean ok = false;
        if (f.exists() && f.canRead()) {
            try (Reader reader = new FileReader(f)) {
                FormulaSample[] faves = KAppUtils.getGson().fromJson(reader, FormulaSample[].class);
                if (faves != null) {
                    for (FormulaSample sample : faves) {
                        if (sample.description != null) {
                            // Entries without a description are dropped, and a later duplicate in
                            // the same file replaces an earlier one.
                            result.put(sample.description, sample);
                        }
                    }
                    // Set even when the file holds an empty array, so an empty list can still be
                    // cached.
                    ok = true;
                }
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to read faves", e);
            }
        }
        // Merge the backup copy, local entries win on the same description
        DocumentFile fileDoc = Config.Companion.getInstance(context).getOrCreateFile("application/json", FAVES_FILE_NAME);
        if (fileDoc != null) {
            Uri bypassFile = fileDoc.getUri();
            try (InputStreamReader reader = new InputStreamReader(context.getContentResolver().openInputStream(bypassFile))) {
                FormulaSample[] faves = KAppUtils.getGson().fromJson(reader, FormulaSample[].class);
                for (FormulaSample sample : faves) {
                    // Local entries win: if local has {a,"X"},{b,"Y"} and the backup has
                    // {c,"Y"},{d,"Z"}, the result is X→a, Y→b, Z→d.
                    if (sample.description != null && !result.containsKey(sample.description)) {
                        result.put(sample.description, sample);
                    }
                }
                ok = true;
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to read faves backup", e);
            }
        }

        // When neither copy could be parsed, the cache is left unchanged so the next call tries
        // again.
        if (!ok) {
            return new FormulaSample[0];
        }
        cacheTime = f.lastModified();
        // Values come out in HashMap order, not in file order, so the order written by addFave is
        // not kept.
        cachedFaves = result.values().toArray(new FormulaSample[0]);
        return cachedFaves;
    }

    private static File getFavesFile(Context context) {
        // Context.getDir creates the "editor" directory if it does not exist.
        return new File(context.getDir("editor", Context.MODE_PRIVATE), FAVES_FILE_NAME);
    }

    static Uri favesUri() {
        return Uri.parse(String.format("samples://%s", FAVES_AUTHORITY));
    }

    private static FormulaSample[] loadFunctionSamples(Context context, String functionName) {
        ArrayList<FormulaSample> result = new ArrayList<>();
        Map<String, Function> functions = d_2.h();
        // An unknown name or a function that is not a DocumentedFunction yields an empty array.
        if (functions.get(functionName) instanceof DocumentedFunction) {
            for (DocumentedFunction.Example sample : ((DocumentedFunction) functions.get(functionName)).getExamples()) {
                result.add(new FormulaSample(sample.getFormat(), sample.getDescription(context)));
            }
        }
        return result.toArray(new FormulaSample[result.size()]);
    }

    static Uri functionUri(String name) {
        return Uri.parse(String.format("samples://%s/%s", FUNCTION_AUTHORITY, name));
    }

    @Nullable
    static AppPermission getPermission(@NonNull Context context, @NonNull Uri uri) {
        // Only function URIs can require a permission; all other sources return null.
        if (!uri.getAuthority().equals(FUNCTION_AUTHORITY)) {
            return null;
        }
        Function formula = d_2.h().get(uri.getLastPathSegment());
        if (formula instanceof DocumentedFunction) {
            return ((DocumentedFunction) formula).getPermission();
        }
        return null;
    }

    private static FormulaSample[] loadPluginSamples(Context context, String authority) {
        ArrayList<FormulaSample> result = new ArrayList<>();
        Uri uri = Uri.parse(String.format("content://%s/all", authority));
        try {
            Cursor c = context.getContentResolver().query(uri, null, null, null, null);
            if (c != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop does
                // not run.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Column 0 is read as the expression and column 1 as the description.
                    String expression = c.getString(0);
                    String description = c.getString(1);
                    FormulaSample sample = new FormulaSample(expression, description);
                    result.add(sample);
                    c.moveToNext();
                }
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // Rows read before a failure are still returned.
            KLog.warn(TAG, "Unable to load samples from plugin", e);
        }

        return result.toArray(new FormulaSample[result.size()]);

    }

    static Uri pluginUri(String authority) {
        return Uri.parse(String.format("samples://%s/%s", PLUGIN_AUTHORITY, authority));
    }

    public String getExpression() {
        return expression;
    }

    public String getDescription() {
        return description;
    }

    public static String getSampleId(Uri uri) {
        // Works because bbCodeUri and favesUri rebuild the same string each time, and Uri equality
        // compares that string.
        if (uri.equals(bbCodeUri())) {
            return "FunctionBBCode";
        }
        if (uri.equals(favesUri())) {
            return "FunctionFaves";
        }
        // For example, functionUri("abc") gives "Functionabc", and pluginUri("x.y") gives
        // "Functionx.y".
        return "Function" + uri.getLastPathSegment();
    }

    /**
     * Only faves can be saved, and the given array replaces the whole stored list.
     */
    static void saveFaves(Context context, Uri uri, FormulaSample[] samples) throws IOException {
        if (!uri.getAuthority().equals(FAVES_AUTHORITY)) {
            throw new IllegalArgumentException("Save not supported on this uri");
        }
        writeFaves(context, samples);
    }

    public static void addFave(Context context, String expression, String description) throws IOException {
        // May return the cached array itself; it is copied into a new LinkedList, so the cache is
        // not modified here.
        FormulaSample[] samples = loadFaves(context);
        LinkedList<FormulaSample> list = new LinkedList<>(Arrays.asList(samples));
        // The new fave goes first, and a duplicate description is not checked at this point.
        list.addFirst(new FormulaSample(expression, description));
        writeFaves(context, list.toArray(new FormulaSample[list.size()]));
    }

    private static void writeFaves(Context context, FormulaSample[] list) throws IOException {
        // false truncates the file; an IOException here propagates before the backup is attempted.
        try (Writer favesFile = new FileWriter(getFavesFile(context), false)) {
            KAppUtils.getPrettyGson().toJson(list, favesFile);
        }
        // Rewriting the local file changes its modification time, so the next loadFaves reads from
        // disk again.
        DocumentFile bypassFile = Config.Companion.getInstance(context).getOrCreateFile("application/json", FAVES_FILE_NAME);
        if (bypassFile != null) {
            Uri uri = bypassFile.getUri();
            try (OutputStreamWriter writer = new OutputStreamWriter(context.getContentResolver().openOutputStream(uri))) {
                KAppUtils.getPrettyGson().toJson(list, writer);

            } catch (Exception e) {
                // A failure to write the backup is only logged, so the call still succeeds once
                // the local file is written.
                KLog.warn(TAG, "Unable to save backup json", e);
            }
        }
    }

    static boolean isFavesUri(Uri uri) {
        return uri.getAuthority().equals(FAVES_AUTHORITY);
    }
}
