/*
 * Renders an animated image inside a root-only module. The stored "bitmap_movie_uri" setting
 * becomes a metadata request plus either a GL texture request or a CPU drawing request, and these
 * are handed to a MovieView. onDataChanged forwards display settings to the view and rebuilds the
 * requests when the source or width changes, and onFirstUpdate and onScalingChanged rebuild them
 * as well. onFillUsedFlags subscribes the module to update flag 2048 when the URI has a formula,
 * and onUpdate then pushes the requests again once a newer entry is available. Most paths
 * dereference movieView, so they rely on onCreateView having run first.
 */
package org.lansaza.lib.render;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import res.R;

import java.util.List;
import java.util.Set;

import org.lansaza.lib.KContext;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.content.request.ContentRequest;
import org.lansaza.lib.content.request.CpuBitmapRequest;
import org.lansaza.lib.content.request.GifMetaRequest;
import org.lansaza.lib.content.request.GlBitmapRequest;
import org.lansaza.lib.content.request.RequestManager;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.MovieMode;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.render.view.MovieView;
import org.lansaza.lib.render.view.RenderView;
import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.ModuleResource;

public class MovieModule extends RenderModule {

    private static final String TAG = KLog.tagFor(MovieModule.class);
    /**
     * Set only on the non-OpenGL path of invalidateContentRequest; getSummary and the view refresh
     * both key off whether it is non-null.
     */
    private CpuBitmapRequest cpuRequest;
    /**
     * Set only when usesOpenGl() is true at rebuild time, and exposed through getGlRequest.
     */
    private GlBitmapRequest glRequest;
    /**
     * Metadata request for the same source; it is rebuilt on every call and passed to the view
     * together with cpuRequest.
     */
    private GifMetaRequest request;
    private MovieView movieView;
    /**
     * Scratch set that onFillUsedFlags clears and refills on each call, then merges into the
     * caller's set.
     */
    private final UpdateFlags usedFlags;

    public MovieModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject store) {
        super(kContext, parent, store);
        usedFlags = new UpdateFlags();
    }

    /**
     * Invalidate the current content request
     */
    private void invalidateContentRequest() {
        // Returns early before the module is created, so nothing is built from settings loaded
        // earlier; onFirstUpdate calls this again later.
        if (!isModuleCreated()) {
            return;
        }

        String uri = getString("bitmap_movie_uri");
        // The value read with the true argument is passed to setFallbackSource on each builder.
        String uriFallback = getString("bitmap_movie_uri", true);

        // All three builders share the key id + "/bitmap_movie_uri", so every rebuild for one
        // module uses the same key whatever the URI or width.
        request = RequestManager.createGifMetaBuilder(getId() + "/bitmap_movie_uri")
                .setPrimarySource(uri)
                .setFallbackSource(uriFallback)
                .setContext(getKContext())
                .addParams(UpdateFlags.CONTENT_BITMAP_FLAGS)
                .build(getContext());

        // Only one of the GL or CPU request is rebuilt per call; the other field keeps whatever it
        // held before.
        if (usesOpenGl()) {
            glRequest = (GlBitmapRequest) RequestManager.createGifTexBuilder(getId() + "/bitmap_movie_uri")
                    .setPrimarySource(uri)
                    .setFallbackSource(uriFallback)
                    .setContext(getKContext())
                    .setWidth((int) getSize("bitmap_width"))
                    .addParams(UpdateFlags.CONTENT_BITMAP_FLAGS)
                    .build(getContext());
        } else {
            cpuRequest = (CpuBitmapRequest) RequestManager.createGifDrawBuilder(getId() + "/bitmap_movie_uri")
                    .setPrimarySource(uri)
                    .setFallbackSource(uriFallback)
                    .setContext(getKContext())
                    .setWidth((int) getSize("bitmap_width"))
                    .addParams(UpdateFlags.CONTENT_BITMAP_FLAGS)
                    .build(getContext());
        }

        // The view is only updated when a CPU request exists and is already available; otherwise
        // onUpdate pushes the requests once flag 2048 reports a newer entry.
        if (cpuRequest != null && cpuRequest.isAvailable(getContext())) {
            movieView.setContentRequests(request, cpuRequest);
        }
    }

    public GlBitmapRequest getGlRequest() {
        return glRequest;
    }

    @Override
    public boolean envSupported(KEnvType envType) {
        // Support depends only on the preset style's OpenGL backend; the envType argument is not
        // consulted.
        return getPresetStyle().hasOpenGLBackend();
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_movie_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_movie_description);
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_movie;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_animations;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getSummary() {
        // Reports the view's current pixel size once a CPU request has been built, e.g. "Movie
        // 320x240"; only %d placeholders are used, which is why the locale lint warning is
        // suppressed.
        if (cpuRequest != null) {
            return String.format("Movie %dx%d", movieView.getWidth(), movieView.getHeight());
        }
        return "Not Set";
    }

    @Override
    protected void onCreateView() {
        movieView = new MovieView(getKContext(), onRoot());
    }

    @Override
    protected boolean onDataChanged(String key) {
        // Only keys prefixed "bitmap_" are handled. The width and rotation keys return true, while
        // the other branches update the view and fall through to false.
        if (key.startsWith("bitmap_")) {
            if (key.equals("bitmap_movie_uri")) {
                invalidateContentRequest();
            } else if (key.equals("bitmap_movie_mode")) {
                movieView.setMovieMode(getEnum(MovieMode.class, key));
            } else if (key.equals("bitmap_width")) {
                // Width both resizes the view and rebuilds the requests, because the builders take
                // the width from the same setting.
                movieView.setBitmapWidth(getSize("bitmap_width"));
                invalidateContentRequest();
                return true;
            } else if (key.equals("bitmap_rmode")) {
                movieView.setRotateMode(getEnum(Rotate.class, key));
                return true;
            } else if (key.equals("bitmap_rotate")) {
                movieView.setRotateOffset(getFloat(key));
                return true;
            } else if (key.equals("bitmap_rradius")) {
                movieView.setRotateRadius(getSize(key));
                return true;
            } else if (key.equals("bitmap_alpha")) {
                movieView.setGifAlpha(getFloat(key));
            } else if (key.equals("bitmap_filter")) {
                movieView.setColorFilter(getEnum(BitmapColorFilter.class, key));
            } else if (key.equals("bitmap_filter_amount")) {
                movieView.setColorFilterAmount(getFloat(key));
            } else if (key.equals("bitmap_filter_color")) {
                // White is passed to getColor as the default for this setting.
                movieView.setColorFilterColor(getColor(getString(key), Color.WHITE));
            } else if (key.equals("bitmap_dim")) {
                movieView.setDim(getFloat(key));
            }
        }
        return false;
    }

    @Override
    protected void onFillUsedFlags(@NonNull UpdateFlags added, @NonNull FeatureFlags features, @NonNull Set<String> keys) {
        ((RenderView) getView()).getRotationHelper().fillUsedFlags(added, features);
        // Clearing first means a formula that has been removed no longer contributes flags.
        usedFlags.clear();
        usedFlags.merge(getFormulaFlags("bitmap_movie_uri"));
        // A non-empty formula for the URI also subscribes to flag 2048, which onUpdate checks
        // before pushing the requests again.
        if (!TextUtils.isEmpty(getFormula("bitmap_movie_uri"))) {
            usedFlags.addFlags(2048L);
        }
        added.merge(usedFlags);
    }

    @Override
    protected void onFirstUpdate() {
        super.onFirstUpdate();
        // Requests are first built here because invalidateContentRequest does nothing before the
        // module is created.
        invalidateContentRequest();
    }

    @Override
    protected void onGetResources(@NonNull List<ModuleResource> resources, boolean includeSubPresets) {
        super.onGetResources(resources, includeSubPresets);
        String movieUri = getString("bitmap_movie_uri");
        // Only URIs that ModuleResource recognises as resource URIs are reported as dependencies.
        if (ModuleResource.isResourceUri(movieUri)) {
            resources.add(new ModuleResource.Builder(movieUri).build());
        }
    }

    @Override
    protected View onGetView() {
        return movieView;
    }

    @Override
    protected void onScalingChanged() {
        // The request width comes from getSize, which can change with scaling, so the requests are
        // rebuilt.
        invalidateContentRequest();
    }

    @Override
    protected boolean onUpdate(@NonNull UpdateFlags flags) {
        // Rotation takes priority: when the helper reports a change, "bitmap_rmode" is invalidated
        // and the request checks are skipped for this pass.
        if (((RenderView) getView()).getRotationHelper().onUpdate(flags)) {
            invalidate("bitmap_rmode");
            return true;
        }

        // Chooses the GL or CPU request by the same usesOpenGl rule that was used when the
        // requests were built.
        ContentRequest contentRequest = getCurrentRequest();
        boolean hasImageRequest = flags.hasFlags(2048L) && contentRequest != null;
        // The requests are pushed again only if flag 2048 is set, both requests exist, either one
        // has a newer entry, and the current request is available.
        if (hasImageRequest && request != null
                && (contentRequest.hasNewerEntry(getContext())
                || request.hasNewerEntry(getContext()))
                && contentRequest.isAvailable(getContext())) {
            movieView.setContentRequests(request, cpuRequest);
            return true;
        }
        return false;
    }

    @Override
    public boolean rootOnly() {
        return true;
    }

    @Nullable
    private ContentRequest getCurrentRequest() {
        return usesOpenGl() ? glRequest : cpuRequest;
    }

    private boolean usesOpenGl() {
        // For example, a ready context always selects the CPU path, whatever the backend.
        return !getKContext().isReady() && getPresetStyle().hasOpenGLBackend();
    }

    @Override
    public void upgrade(int currentVersion) {
        super.upgrade(currentVersion);
        // For settings below version 11, the mode and URI are copied from "bitmap_mode" and
        // "bitmap_bitmap" to the new keys, and only then are the old keys removed, so the reads
        // happen first.
        if (currentVersion < 11) {
            setValue("bitmap_movie_mode", getEnum(MovieMode.class, "bitmap_mode"));
            setValue("bitmap_movie_uri", getString("bitmap_bitmap"));
            getSettings().remove("bitmap_mode");
            getSettings().remove("bitmap_bitmap");
        }
    }
}
