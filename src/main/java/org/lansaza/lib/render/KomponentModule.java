/*
 * Adds to a globals layer the metadata a komponent is exported with, which is read from
 * "internal_" settings, along with a lock state. The stored lock comes from "internal_locked";
 * unlocking lasts only as long as this instance and is written back through saveLock. Setters
 * store empty strings in place of null, and getters treat a missing setting as an empty string.
 */
package org.lansaza.lib.render;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import org.lansaza.lib.KContext;
import org.lansaza.lib.R;

/**
 * A preset within the preset: a layer with its own globals and its own title, description and
 * author, which can be locked so its insides can't be edited ("internal_locked"), unless its
 * author made it read only ("internal_readonly").
 */
public class KomponentModule extends GlobalsLayerModule {

    /**
     * Not stored, so every new instance starts locked if "internal_locked" says so, until
     * setUnlocked(true) is called.
     */
    private boolean unlocked;

    public KomponentModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
    }

    private boolean isTrue(String key) {
        // A missing setting counts as false, and the value is compared ignoring case, so "TRUE"
        // counts as true.
        return hasPreference(key) && "true".equalsIgnoreCase(getString(key));
    }

    public boolean isLocked() {
        return isTrue("internal_locked");
    }

    public boolean canUnlock() {
        return !isTrue("internal_readonly");
    }

    /**
     * @return true while the insides are open for editing in this session
     */
    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    /**
     * Stores the lock: locked unless it was unlocked
     */
    public void saveLock() {
        // For example, when unlocked is false this stores "true"; calling it after unlocking
        // stores "false".
        setValue("internal_locked", String.valueOf(!unlocked));
    }

    public boolean isEncrypted() {
        // Uses the lock setting only, so a locked komponent counts as encrypted.
        return isLocked();
    }

    public void setDescription(String description) {
        // Null is stored as an empty string, which getDescription then replaces with the default
        // text.
        setValue("internal_description", description != null ? description : "");
    }

    public void setAuthor(String author) {
        setValue("internal_author_name", author != null ? author : "");
    }

    public void setEmail(String email) {
        setValue("internal_author_email", email != null ? email : "");
    }

    private String getText(String key) {
        // A missing setting reads as an empty string, never null.
        return hasPreference(key) ? getString(key) : "";
    }

    /**
     * @return the info a komponent is exported with
     */
    public PresetInfo getPresetInfo() {
        return new PresetInfo.Builder()
                .setTitle(getTitle())
                .setDescription(getText("internal_description"))
                .setAuthor(getText("internal_author_name"))
                .setEmail(getText("internal_author_email"))
                .setLocked(isLocked())
                .setArchive(getText("internal_archive"))
                .build();
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_komponent_title);
    }

    @Override
    public String getDescription() {
        String description = getText("internal_description");
        // An empty stored description falls back to the generic komponent text.
        return description.isEmpty() ? getStringResource(R.string.module_komponent_description) : description;
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_puzzle;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_komponent;
    }
}
