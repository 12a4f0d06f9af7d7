/*
 * Describes the audio recording permission by pairing RECORD_AUDIO with MODIFY_AUDIO_SETTINGS, and
 * ties it to the visualizer update category. The inherited isAllGranted walks the whole array, so
 * both must be granted, and requestPermission asks for both in a single request.
 */
package org.lansaza.lib.permission;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import resources.R;

import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.utils.IdGenerator;

public class RecordAudioPermission extends AppPermission {

    /**
     * The identifier
     */
    private final static int apiLevel = IdGenerator.nextId();

    public RecordAudioPermission() {

    }

    @Override
    @NonNull
    public String[] getPermissions() {
        // Both strings are matched by matchesAnyPermission and matchesPermission, so a result for
        // either one is recognised as this permission.
        return new String[] {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
        };
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_chart_bar_stacked;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_permission_record_audio;
    }

    @Override
    public String getRationale(@NonNull Context context) {
        return context.getString(R.string.permission_record_audio_rationale);
    }

    @Override
    public int getApiLevel() {
        return apiLevel;
    }

    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.permission_record_audio);
    }

    @Override
    public UpdateFlags getCategory(@NonNull Context context) {
        return UpdateFlags.VISUALIZER_FLAGS;
    }

    @Override
    public boolean isRequiredFor(@NonNull Preset preset) {
        // Needed only when the preset's feature flags contain 262144; for any other preset this
        // returns false.
        return preset.getFeatureFlags().has(262144);
    }

}
