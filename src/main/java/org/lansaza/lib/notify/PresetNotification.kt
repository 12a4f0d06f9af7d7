/*
 * Renders a loaded preset into a bitmap and RemoteViews and wraps them in an Android Notification
 * for one notification id, or shows a fixed courtesy notification while no preset is loaded.
 * loadPreset builds the editor state and Preset from stored config, sizes the render state from
 * the notify style and queues extra flags. buildNotification merges the caller's flags and calls
 * redraw, which derives time-based changes and redraws the root module and small icon only when
 * something changed. The shared updateFlags set holds pending changes between calls, and redraw
 * removes the ones it drew. The class is also the render host for modules, supplying time,
 * location, brokers, config, scaling and click intents.
 */
package org.lansaza.lib.notify

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import androidx.annotation.WorkerThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import ng.R
import org.joda.time.DateTime
import org.lansaza.config.BuildEnv
import org.lansaza.config.Config
import org.lansaza.lib.AppSettings
import org.lansaza.lib.EditorState
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.ModuleResource
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.brokers.Broker
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.LocationBroker
import org.lansaza.lib.caching.KFileDiskCache
import org.lansaza.lib.extensions.addActions
import org.lansaza.lib.extensions.dpToPx
import org.lansaza.lib.extensions.getLogTag
import org.lansaza.lib.extensions.getPendingIntent
import org.lansaza.lib.extensions.isSameSize
import org.lansaza.lib.extensions.isValidFont
import org.lansaza.lib.extensions.parseColor
import org.lansaza.lib.extensions.setCustomContentView
import org.lansaza.lib.extensions.setOngoing
import org.lansaza.lib.location.LocationData
import org.lansaza.lib.options.NotifyIcon
import org.lansaza.lib.options.NotifyStyle
import org.lansaza.lib.render.GlobalsContext
import org.lansaza.lib.render.Preset
import org.lansaza.lib.render.PresetStyle
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.RootLayerModule
import org.lansaza.lib.utils.DebugInfoProvider
import org.lansaza.lib.utils.ScreenUtils
import org.lansaza.lib.widget.RemoteWidgetRenderer

/**
 * This class will handle the rendering of a [android.app.Notification].
 *
 * @constructor
 * @param context  The context
 * @param id       The variant id
 * @param channel  The notification channel, required on Android O and above
 */
class PresetNotification constructor(
    context: Context,
    id: Int,
    private val channel: NotificationChannel?,
    smallIconSizeDp: Int = 24) : RemoteWidgetRenderer(context.applicationContext) {

    /**
     * Put into the editor and click intents, the preview file name and log lines; also copied into
     * kContext as the variant id.
     */
    private val notificationId: Int

    /**
     * Side of the square small icon in pixels, converted once from smallIconSizeDp (24 dp by
     * default); updateIcon recreates iconBitmap whenever its size differs from this.
     */
    private val iconSizePx: Int

    private val context: Context
    /**
     * Pending changes that still need drawing. It starts with ALL_FLAGS, so the first redraw draws
     * everything. buildNotification, setEnabled and loadPreset add to it, and redraw removes the
     * flags it has drawn.
     */
    private val updateFlags: UpdateFlags
    /**
     * Set at the start of each buildNotification and returned by getDateTime, so modules draw with
     * the build time. drawTime holds the updateTime of the last redraw, and both are passed to
     * computeChanges.
     */
    private var updateTime: DateTime
    private var drawTime: DateTime

    private var preset: Preset? = null
    /**
     * Editor state from the last loadPreset; getConfig returns it and the typeface getter uses it
     * to load custom fonts.
     */
    private var archive: EditorState? = null
    private val kContext = KContext.RenderState()
    private var enabled: Boolean = false

    /**
     * Reused surface the small icon is drawn into; icon wraps it, while drawnBitmap and
     * remoteViews hold the last full render that redraw compares against and reuses.
     */
    private var iconBitmap: Bitmap? = null
    private val iconBuilder: NotifyIconBuilder
    private var icon: Icon? = null
    private var drawnBitmap: Bitmap? = null
    private var remoteViews: RemoteViews? = null

    /**
     * Returns the notification object
     *
     * @return notification
     */
    var notification: Notification
        /**
         * Starts as the courtesy notification and is replaced only by a successful
         * buildNotification, so it keeps the last built notification when redraw reports no
         * change.
         */
        private set
    /**
     * One builder serves the courtesy notification and every later build, so values set only in
     * buildCourtesyNotification, such as the content intent, stay on it unless a later build sets
     * them again.
     */
    private val notificationBuilder: Notification.Builder

    /**
     * Returns the editor start intent
     *
     * @return the editor intent
     */
    private val editorIntent: Intent
        get() = Intent("org.lansaza.NOTIFICATION_EDITOR")
                .setPackage(androidContext.packageName)
                .putExtra("org.lansaza.extra.notificationId", notificationId)

    /**
     * @return The drawn content view if the current notification style uses one
     */
    private val contentViews: RemoteViews?
        get() = if (notifyStyle.hasContentView) remoteViews else null

    /**
     * @return List of actions to show in the notification
     */
    private val actions: Array<Notification.Action>
        get() {
            // The remove/settings action always comes first and the info action last; the
            // customize action is added only on dev builds, giving two actions on release builds
            // and three on dev builds.
            val actions = mutableListOf<Notification.Action>()
            val iconId = R.drawable.ic_launcher
            actions.add(Notification.Action.Builder(
                    Icon.createWithResource(androidContext, iconId),
                    androidContext.getString(R.string.action_setup_remove),
                    settingsIntent.getPendingIntent(androidContext)
            ).build())
            if (BuildEnv.isDevBuild()) {
                actions.add(Notification.Action.Builder(
                        Icon.createWithResource(androidContext, iconId),
                        androidContext.getString(R.string.action_setup_customize),
                        editorIntent.getPendingIntent(androidContext)
                ).build())
            }
            actions.add(Notification.Action.Builder(
                    Icon.createWithResource(androidContext, iconId),
                    androidContext.getString(R.string.action_setup_info),
                    infoIntent.getPendingIntent(androidContext)
            ).build())
            return actions.toTypedArray()
        }

    /**
     * @return the intent opening the notification settings of the app
     */
    private val settingsIntent: Intent
        get() = Intent("org.lansaza.APP_SETTINGS").putExtra("org.lansaza.extra.settings.NOTIFICATION",
                true).setPackage(androidContext.packageName)

    /**
     * @return the intent opening the notification info page
     */
    private val infoIntent: Intent
        get() {
            // On Android N and above the quick-view action is used, older versions get the plain
            // view action; the target URI is the same for both.
            val intent = if (KAppUtils.isSdkAtLeast(Build.VERSION_CODES.N)) {
                Intent(Intent.ACTION_QUICK_VIEW)
            } else {
                Intent(Intent.ACTION_VIEW)
            }
            intent.data = Uri.parse("https://help.example/notification")
            return intent
        }

    /**
     * @return the drawn bitmap if the current style has no content view, null otherwise
     */
    private val largeIcon: Bitmap?
        get() = if (notifyStyle.hasContentView) null else drawnBitmap

    /**
     * Read by redraw to erase the bitmap before each draw, so a reused bitmap never shows pixels
     * from the previous frame.
     */
    private val backgroundColor: Int
        get() {
            val module = rootModule
            val string = module?.getString("background_color")
            return (string ?: "").parseColor()
        }

    /**
     * Falls back to KUSTOM_ICON when no preset is loaded or the root module has no value.
     */
    private val notifyIcon: NotifyIcon
        get() {
            val module = rootModule
            return module?.getEnum(
                    NotifyIcon::class.java,
                    "notify_icon") ?: NotifyIcon.KUSTOM_ICON
        }

    /**
     * Icon kinds without a custom expression use their fixed expression; the others read
     * "notify_icon_text" from the root module, which gives an empty string when the module or
     * value is missing.
     */
    private val iconText: String
        get() {
            return if (!notifyIcon.hasCustomExpression) {
                notifyIcon.expression
            } else rootModule?.getString("notify_icon_text") ?: ""

        }

    /**
     * Both icon spacing values default to 0 when no preset or value is present.
     */
    private val iconLineSpacing: Float
        get() {
            val module = rootModule
            return module?.getFloat("notify_icon_line_spacing") ?: 0f
        }

    private val iconPadding: Float
        get() {
            val module = rootModule
            return module?.getFloat("notify_icon_pad") ?: 0f
        }

    /**
     * @return the typeface of the small icon, falling back to the default one
     */
    private val typeface: Typeface
        get() {
            // Fallback chain: icon kinds without a custom typeface use their built-in one.
            // Otherwise the font name comes from the module, and an invalid name, a missing editor
            // state or a failed load each end in Typeface.DEFAULT.
            if (!notifyIcon.hasCustomTypeface) {
                return notifyIcon.getTypeface(androidContext)
            }
            val module = rootModule
            val fontName = module?.getString("notify_icon_font") ?: ""
            if (!fontName.isValidFont()) {
                return Typeface.DEFAULT
            }
            val state = config ?: return Typeface.DEFAULT
            return state.loadTypeface(
                    ModuleResource
                            .Builder(fontName)
                            .build()) ?: Typeface.DEFAULT
        }

    /**
     * Decides the render width and height in loadPreset and whether the drawing goes into a
     * content view or the large icon; defaults to FULL_NORMAL.
     */
    private val notifyStyle: NotifyStyle
        get() {
            val module = rootModule
            return module?.getEnum(
                    NotifyStyle::class.java,
                    "notify_style") ?: NotifyStyle.FULL_NORMAL
        }

    private val rootModule: RootLayerModule?
        get() = preset?.rootLayer

    /**
     * Always the same kContext instance; init writes the variant id into it and loadPreset writes
     * the width and height.
     */
    override fun getRenderState(): KContext.RenderState = kContext

    /**
     * Casts the broker returned for LOCATION to LocationBroker and takes its entry at index 0.
     */
    override fun getLocation(): LocationData {
            return (getBroker(BrokerType.LOCATION) as LocationBroker).get(0)
        }

    override fun getDateTime(): DateTime = updateTime

    override val density: Float
        get() = 1f

    override fun getGlobals(): GlobalsContext? {
            return null
        }

    override fun getConfig(): EditorState? {
            return archive
        }

    /**
     * @return the update flags of the loaded preset, or no flags if none is loaded
     */
    val presetUpdateFlags: UpdateFlags
        get() = preset?.updateFlags ?: UpdateFlags.FLAG_UPDATE_NONE

    /**
     * Order matters here: the builder must exist before buildCourtesyNotification uses it. On
     * Android O and above a null channel makes the !! throw.
     */
    init {
        this.notificationId = id
        this.iconSizePx = dpToPx(smallIconSizeDp).toInt()
        this.context = context.applicationContext
        this.updateFlags = UpdateFlags().merge(UpdateFlags.ALL_FLAGS)
        this.updateTime = DateTime()
        this.drawTime = DateTime()
        this.iconBuilder = NotifyIconBuilder(this)

        this.notificationBuilder = if (KAppUtils.isSdkAtLeast(Build.VERSION_CODES.O)) {
            Notification.Builder(androidContext, channel!!.id)
        } else {
            Notification.Builder(androidContext)
        }
        this.notification = buildCourtesyNotification()
        // loadPreset reads kContext.variant, so the variant id has to be set before any preset is
        // loaded.
        this.kContext.variantIdValue = id
    }

    /**
     * Builds the courtesy notification when there is no preset loaded
     *
     * @return notification
     */
    private fun buildCourtesyNotification(): Notification {
        // Dev builds describe and open the editor on tap, while release builds explain removal and
        // open the app's notification settings.
        val description = androidContext.getString(
                if (BuildEnv.isDevBuild())
                    R.string.notification_courtesy_description
                else
                    R.string.notification_courtesy_remove)
        val pending = if (BuildEnv.isDevBuild())
            editorIntent.getPendingIntent(androidContext)
        else
            settingsIntent.getPendingIntent(androidContext)

        val builder = notificationBuilder
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContentTitle(androidContext.getString(R.string.notification_courtesy_title))
                .setContentText(description)
                .setContentIntent(pending)
                .setStyle(Notification.BigTextStyle().bigText(description))
                .setSmallIcon(Icon.createWithResource(androidContext, R.drawable.ic_logo))
                .setCategory(Notification.CATEGORY_SERVICE)

        return setCustomContentView(builder, null)
                .addActions(actions)
                .build()
    }

    /**
     * Creates the drawing bitmap used to draw modules
     *
     * @return bitmap
     */
    private fun createBitmap(): Bitmap {
        // Each side is at least 1 because Bitmap.createBitmap throws for a width or height of 0;
        // before loadPreset sets the size, a 0 width gives a 1-pixel-wide bitmap.
        return Bitmap.createBitmap(
                kContext.widthValue.coerceAtLeast(1),
                kContext.heightValue.coerceAtLeast(1),
                Bitmap.Config.ARGB_8888)
    }

    /**
     * Redraw the views and bitmaps used to build the notification.
     *
     * @return true if anything has changed, false otherwise
     */
    private fun redraw(): Boolean {
        // Requires a loaded preset, and both callers check for one first; otherwise the !! throws.
        val preset = preset!!

        // Adds the changes implied by the preset's flags over the span from drawTime to
        // updateTime. Moving drawTime forward afterwards makes the next call cover only the time
        // since this one.
        updateFlags.computeChanges(
                androidContext,
                preset.updateFlags,
                updateTime,
                drawTime)
        drawTime = updateTime

        val hasDifferentSize = !drawnBitmap.isSameSize(kContext.widthValue, kContext.heightValue)

        // Skips drawing when a previous render and icon exist, the size is unchanged and none of
        // the pending flags match the preset's flags; pending flags stay queued for a later call.
        if (remoteViews != null &&
                icon != null &&
                !hasDifferentSize &&
                !preset.updateFlags.matchesAny(updateFlags)) {
            return false
        }

        val time = System.currentTimeMillis()

        // A new bitmap is created only when the render size changed, otherwise the last one is
        // reused and erased below.
        val bitmap = if (hasDifferentSize) {
            createBitmap()
        } else {
            drawnBitmap!!
        }

        val module = preset.rootLayer
        // The module updates from a snapshot of the pending flags, and exactly that snapshot is
        // then removed; the same snapshot drives updateIcon and the log line.
        val updateFlags = UpdateFlags()
                .merge(this.updateFlags)
        module.update(updateFlags)
        this.updateFlags.remove(updateFlags)

        bitmap.eraseColor(backgroundColor)
        val canvas = Canvas(bitmap)
        module.draw(canvas)

        // The views are built from the drawn bitmap before the root module's touch areas are
        // attached to them; the small icon is updated afterwards.
        val views = updateRemoteViews(bitmap)
        applyTouchAreas(rootModule, views)
        updateIcon(updateFlags)

        drawnBitmap = bitmap
        remoteViews = views

        val duration = System.currentTimeMillis() - time
        KLog.d(getLogTag(), "Updated notification $notificationId in ${duration}ms $updateFlags")
        return true
    }

    /**
     * Updates the icon for the current notification style
     *
     * @param flags the update flags
     */
    private fun updateIcon(flags: UpdateFlags) {
        // The icon bitmap is recreated only when it is missing or not iconSizePx square.
        if (!iconBitmap.isSameSize(iconSizePx, iconSizePx)) {
            iconBitmap = Bitmap.createBitmap(
                    iconSizePx,
                    iconSizePx,
                    Bitmap.Config.ARGB_8888)
        }
        // A new Icon is created only when draw reports a change, so an unchanged icon keeps the
        // same Icon object.
        if (iconBuilder
                .setNotifyIcon(notifyIcon)
                .setFlags(flags)
                .setTypeface(typeface)
                .setText(iconText)
                .setPadding(iconPadding)
                .setLineSpacing(iconLineSpacing)
                .draw(iconBitmap!!)) {
            icon = Icon.createWithBitmap(iconBitmap)
        }
    }

    /**
     * Saves to cache the current drawn module as preview file
     *
     * @return the preview file, or null on failure
     */
    fun savePreviewFile(): File? {
        val previewDir = context.cacheDir
        // %10d left-pads the id with spaces to ten characters, so id 42 gives "preview_kntf_"
        // followed by eight spaces and "42".
        val fileName = String.format("preview_kntf_%10d", notificationId)
        val previewFile = File(previewDir, fileName)

        // Redraws first when a preset is loaded; a failed draw is logged, reported and returns
        // null without writing the file.
        if (preset != null) {
            try {
                redraw()
            } catch (e: Exception) {
                KLog.w(getLogTag(), "Unable to draw notification")
                DebugInfoProvider.instance.reportError(context, e)
                return null
            }

        }
        // Falls back to the app logo when nothing has been drawn yet or the drawn bitmap was
        // recycled.
        val bitmap = if (drawnBitmap == null || drawnBitmap!!.isRecycled) {
            BitmapFactory.decodeResource(androidContext.resources, R.drawable.ic_logo)
        } else {
            drawnBitmap
        }
        try {
            // PNG is lossless, so Android ignores the quality value of 70; use closes the stream
            // even when compressing throws.
            FileOutputStream(previewFile).use { out -> bitmap!!.compress(Bitmap.CompressFormat.PNG, 70, out) }
        } catch (e: Exception) {
            KLog.w(getLogTag(), "Unable to compress bitmap")
            return null
        }

        return previewFile
    }

    /**
     * Returns the current broker instance by provided broker type
     *
     * @param brokerType the broker type
     * @return the broker
     */
    override fun getBroker(brokerType: BrokerType?): Broker {
        return BrokerManager.getInstance(androidContext).getBroker(brokerType)
    }

    /**
     * Returns true if the notification variant has stored configuration
     */
    val isCached: Boolean get() {
        // A variant counts as cached when the stored config timestamp for its render state is
        // greater than 0.
        return AppSettings.getInstance(androidContext).getConfigTimestamp(kContext) > 0
    }

    /**
     * Returns true if the current notification is enabled
     *
     * @return true if enabled, false otherwise
     */
    val isEnabled: Boolean get() {
        return enabled
    }

    /**
     * Returns true if the notification has a preset loaded
     */
    fun hasPreset(): Boolean {
        return preset != null
    }

    /**
     * Load a preset from archive
     *
     * @param archive the archive path
     */
    @WorkerThread
    fun loadPreset(archive: String?) {
        KLog.i(getLogTag(), "Loading preset: $archive")

        // The variant comes from kContext, set to the notification id during init.
        val variant = kContext.variant
        val state = EditorState.RenderStateBuilder(androidContext, variant)
                .withArchive(archive)
                .build()
        // The stored config input is opened before the Preset is created, and the Preset reads its
        // modules from it below.
        val input = AppSettings.getInstance(androidContext).openConfigInput(kContext)
        val resource = state.resource
        // The archive resource is preloaded into the disk cache when it has a non-empty path; an
        // IOException is logged and loading goes on.
        if (resource != null && resource.path.isNotEmpty()) {
            try {
                KFileDiskCache.get(androidContext).preload(androidContext, resource)
            } catch (e: IOException) {
                KLog.w(getLogTag(), "Unable to preload archive: $resource", e)
            }

        }
        this.archive = state
        this.preset = Preset(this, input)

        preset?.rootLayer?.presetStyle = PresetStyle.NOTIFICATION

        // The width depends on the screen width and the notify style, while the height is fixed by
        // the style alone.
        val width = ScreenUtils.loadScreenSize(androidContext, true).x
        kContext.widthValue = notifyStyle.getWidth(width)
        kContext.heightValue = notifyStyle.height

        // Touch areas are cached again for the new module tree, which redraw's applyTouchAreas
        // relies on.
        rebuildTouchCache(rootModule)

        this.updateFlags.addFlags(Long.MIN_VALUE)
    }

    /**
     * Sets the state of the current notification.
     *
     * @param enabled the enabled state
     */
    fun setEnabled(enabled: Boolean) {
        // Only a real change queues VISIBILITY_FLAGS, so the next buildNotification redraws with
        // them; setting the same state again does nothing.
        if (this.enabled != enabled) {
            KLog.i(getLogTag(), "Notification $notificationId enabled -> " + this.enabled)
            this.enabled = enabled
            this.updateFlags.merge(UpdateFlags.VISIBILITY_FLAGS)
        }
    }

    /**
     * Building notification task
     *
     * @param updatedFlags User defined flags
     * @return the notification, or null if nothing changed
     */
    @WorkerThread
    fun buildNotification(updatedFlags: UpdateFlags): Notification? {
        // The time is captured before anything else so getDateTime and computeChanges see the same
        // build time.
        this.updateTime = DateTime()
        this.updateFlags.merge(updatedFlags)

        // Without a preset the current notification, the courtesy one or the last built one, is
        // returned instead of null.
        if (!this.hasPreset()) {
            return this.notification
        }

        // A null result means nothing changed and there is no new notification to post.
        if (!this.redraw()) {
            return null
        }

        // Building
        val builder = notificationBuilder
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setContentTitle(System.currentTimeMillis().toString())
                .setContentText(System.currentTimeMillis().toString())
                .setColor(Color.TRANSPARENT)
        // Content-view styles get the RemoteViews and no large icon, while the other styles get
        // the drawn bitmap as the large icon and no content view.
        val iconBuilder = setOngoing(builder, false)
                .setSmallIcon(icon!!)
                .setLargeIcon(largeIcon)
        val not = setCustomContentView(iconBuilder, contentViews)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setStyle(null)
                .build()

        notification = not

        return notification
    }

    override fun scale(kpi: Double): Double {
        // Multiplies the global config scale, the given value and the render scale, so 1.5 × 10 ×
        // 2 gives 30.
        return Config.get(androidContext).scale * kpi * kContext.scaleValue
    }

    /**
     * A null id returns the root module itself; any other id is searched for inside the root
     * module.
     */
    override fun getModule(moduleId: String?): RenderModule? {
        return if (moduleId == null) {
            rootModule
        } else rootModule?.findModule(moduleId)

    }

    override fun refresh() {
        rootModule?.refresh()
    }

    /**
     * The click intent names the module and notification, and FLAG_ACTIVITY_NEW_TASK lets the
     * activity start from a context that is not an activity.
     */
    override fun createClickIntent(moduleId: String, root: Boolean): Intent {
        val intent = Intent(androidContext, NotifyClickActivity::class.java)
        intent.putExtra("org.lansaza.notify.extra.module_id", moduleId)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("org.lansaza.extra.notificationId", notificationId)
        return intent
    }

    override fun isReady(): Boolean {
        return false
    }
}
