/*
 * Turns enum classes named by string into option lists for the UI, using reflection. The label and
 * name lists walk the constants in declaration order and drop any that isExcluded rejects based on
 * annotations on the constant's field. Labels come from each constant's OptionLabel
 * implementation, while getLabel resolves a string resource from a key built from the enum's class
 * and constant names. getEnumConstant, valueOf and getEnumClass work on the unfiltered class.
 */
package org.lansaza.lib.utils;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

import org.lansaza.config.BuildEnv;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.KLog;
import org.lansaza.lib.annotation.Env;
import org.lansaza.lib.annotation.Experimental;
import org.lansaza.lib.annotation.OnRoot;
import org.lansaza.lib.annotation.Hidden;

public class EnumOptionUtils {

    private final static String TAG = KLog.tagFor(EnumOptionUtils.class);

    private EnumOptionUtils() {

    }

    public static String[] getLabels(Context context, String className) {
        return getLabelsFiltered(context, className, false);
    }

    /**
     * Each constant must implement OptionLabel or the cast throws; an unknown class name prints
     * the stack trace and returns an empty array. onRoot selects which OnRoot-annotated entries
     * are kept.
     */
    public static String[] getLabelsFiltered(Context context, String className, boolean onRoot) {
        try {
            ArrayList<String> labels = new ArrayList<>();
            Class<?> clazz = Class.forName(className);
            for (Object entry : clazz.getEnumConstants()) {
                if (!isExcluded(clazz, entry, onRoot)) {
                    labels.add(((OptionLabel) entry).label(context));
                }
            }
            return labels.toArray(new String[labels.size()]);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return new String[0];
    }
    
    public static String[] getNames(String className) {
        return getNamesFiltered(className, false);
    }

    /**
     * Same filtering as getLabelsFiltered but returns each constant's toString(), so for the same
     * onRoot the two arrays line up index for index.
     */
    public static String[] getNamesFiltered(String className, boolean onRoot) {
        try {
            ArrayList<String> labels = new ArrayList<>();
            Class<?> clazz = Class.forName(className);
            for (Object entry : clazz.getEnumConstants()) {
                if (!isExcluded(clazz, entry, onRoot)) {
                    labels.add(entry.toString());
                }
            }
            return labels.toArray(new String[labels.size()]);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    public static Enum getEnumConstant(String className, int id) {
        // id is the ordinal over all constants, not a position in a filtered list; the two differ
        // once entries are excluded.
        return getEnumClass(className).getEnumConstants()[id];
    }

    public static Enum valueOf(String className, String name) {
        return Enum.valueOf((Class) getEnumClass(className), name);
    }

    public static Class<? extends Enum<?>> getEnumClass (String className) {
        try {
            // Unchecked cast: a class that is not an enum is still returned here without error.
            return (Class<? extends Enum<?>>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getLabel(Context context, Enum option) {
        Resources res = context.getResources();
        // getIdentifier returns 0 when no such resource exists; then, or if the lookup fails, the
        // constant's name is returned untranslated.
        int stringId = res.getIdentifier(getOptionKey(option), "string", context.getPackageName());
        if (stringId != 0) {
            try {
                return res.getString(stringId);
            } catch (Resources.NotFoundException e) {
                KLog.warn(TAG, "Resource not found", e);
            }
        }
        KLog.warn(TAG, "Untranslated String: " + getOptionKey(option));
        return option.name();
    }

    private static String getOptionKey(Enum option) {
        if (option == null || option.name() == null) {
            KLog.error(TAG, "Got invalid entry at: " + option);
            return "option_unknown";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("option").append("_");
        // Example: constant DARK of enum ThemeMode gives option_thememode_dark. Locale.ROOT keeps
        // the lowercase mapping independent of the device language.
        sb.append(option.getClass().getSimpleName().toLowerCase(Locale.ROOT));
        sb.append("_");
        sb.append(option.name().toLowerCase(Locale.ROOT));
        return sb.toString();
    }

    private static boolean isExcluded(Class<?> clazz, Object entry, boolean onRoot) {
        try {
            // Checks run in order and the first match excludes: Experimental outside experimental
            // builds, Hidden always, Env when the current environment is not listed, OnRoot when
            // its value differs from onRoot. Any reflection failure is logged and the entry is
            // kept.
            if (clazz.getField(((Enum)entry).name()).isAnnotationPresent(Experimental.class)) {
                // Experimental entries are excluded unless BuildEnv.isExperimental() returns true.
                if (!BuildEnv.isExperimental()) {
                    return true;
                }
            }
            if (clazz.getField(((Enum)entry).name()).isAnnotationPresent(Hidden.class)) {
                return true;
            }
            if (clazz.getField(((Enum)entry).name()).isAnnotationPresent(Env.class)) {
                Env env = clazz.getField(((Enum)entry).name()).getAnnotation(Env.class);
                if (env != null) {
                    // Excluded unless the current environment is listed
                    boolean envMatches = false;
                    for (KEnvType envType : env.value()) {
                        if (envType == KAppUtils.getEnvType()) {
                            envMatches = true;
                            break;
                        }
                    }
                    if (!envMatches) {
                        return true;
                    }
                }
            }
            if (clazz.getField(((Enum)entry).name()).isAnnotationPresent(OnRoot.class)) {
                OnRoot onRootAnnotation = clazz.getField(((Enum)entry).name()).getAnnotation(OnRoot.class);
                if (onRootAnnotation.value() != onRoot) {
                    return true;
                }
            }
        } catch (Exception e) {
            KLog.error(TAG, "Cannot check annotations: "+e.getMessage());
        }
        return false;
    }

}
