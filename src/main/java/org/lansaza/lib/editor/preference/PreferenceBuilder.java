/*
 * Each factory method creates a new row view for the key with the builder's fragment and passes it
 * through withContext before returning it, so every row made by one builder shares the fragment
 * and context. Nothing is cached: asking twice for a key gives two views.
 */
package org.lansaza.lib.editor.preference;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.editor.settings.BaseRListPrefFragment;

/**
 * Makes the row view of each kind of setting for a list page. A context, when given, is set on
 * every view made (see {@link BasePreferenceView#setPrefContext(String)}).
 */
public class PreferenceBuilder {

    private final BaseRListPrefFragment fragment;
    @Nullable
    private final String prefContext;

    public PreferenceBuilder(@NonNull BaseRListPrefFragment fragment, @Nullable String prefContext) {
        this.fragment = fragment;
        this.prefContext = prefContext;
    }

    /**
     * Generic so each factory keeps its concrete return type while sharing this one step.
     */
    private <V extends BasePreferenceView<?>> V withContext(V view) {
        if (prefContext != null) {
            view.setPrefContext(prefContext);
        }
        return view;
    }

    /**
     * Text, number and the other factories differ only in the row class they construct.
     */
    public TextPreference text(String key) {
        return withContext(new TextPreference(fragment, key));
    }

    public NumberPreference number(String key) {
        return withContext(new NumberPreference(fragment, key));
    }

    /**
     * range gives a SeekBarPreference, a slider row.
     */
    public SeekBarPreference range(String key) {
        return withContext(new SeekBarPreference(fragment, key));
    }

    /**
     * Named switchPref because switch is a Java keyword.
     */
    public SwitchPreference switchPref(String key) {
        return withContext(new SwitchPreference(fragment, key));
    }

    /**
     * list and listPreference make different row classes; pick by the class wanted, not the method
     * name.
     */
    public ListPreference list(String key) {
        return withContext(new ListPreference(fragment, key));
    }

    public ListPreference2 listPreference(String key) {
        return withContext(new ListPreference2(fragment, key));
    }

    /**
     * globals makes a GlobalsPreference, distinct from the rows that folder makes.
     */
    public GlobalsPreference globals(String key) {
        return withContext(new GlobalsPreference(fragment, key));
    }

    public ModulePreference module(String key) {
        return withContext(new ModulePreference(fragment, key));
    }

    public TimeZonePreference timeZone(String key) {
        return withContext(new TimeZonePreference(fragment, key));
    }

    public ColorPreference colorPreference(String key) {
        return withContext(new ColorPreference(fragment, key));
    }

    public BitmapPreference bitmapPreference(String key) {
        return withContext(new BitmapPreference(fragment, key));
    }

    public FontPreference fontPreference(String key) {
        return withContext(new FontPreference(fragment, key));
    }

    public FontIconPreference fontIconPreference(String key) {
        return withContext(new FontIconPreference(fragment, key));
    }

    public ExpressionLinkPreference expressionLinkPreference(String key) {
        return withContext(new ExpressionLinkPreference(fragment, key));
    }

    public DialogLinkPreference dialogLinkPreference(String key) {
        return withContext(new DialogLinkPreference(fragment, key));
    }

    public IntentPreference intentPreference(String key) {
        return withContext(new IntentPreference(fragment, key));
    }

    public TouchEventPreference touchEventPreference(String key) {
        return withContext(new TouchEventPreference(fragment, key));
    }

    public AnimationPreference animationPreference(String key) {
        return withContext(new AnimationPreference(fragment, key));
    }

    /**
     * Builds a FlowPreference row the same way as the others; the caller places it.
     */
    public FlowPreference addFlowPreference(String key) {
        return withContext(new FlowPreference(fragment, key));
    }

    public FolderPreference folder(String key) {
        return withContext(new FolderPreference(fragment, key));
    }
}
