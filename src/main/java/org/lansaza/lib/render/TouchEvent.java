/*
 * Holds one configured touch action of a render module, read from JSON in the constructor and
 * written back by toJson under the same keys. After parsing, updateFlags records which update
 * flags, feature flags and keys the action depends on, and mergeFlags passes the flags to callers.
 * execute first consults a TouchAdapter, then dispatches on the action: it toggles or cycles a
 * global value, starts the editor or network updates, sends notification intents, drives the music
 * and volume brokers, opens a link evaluated from an expression, triggers a flow, or launches an
 * intent. The evaluated link string is cached, and updateResolvedUrl refreshes it when relevant
 * flags change.
 */
package org.lansaza.lib.render;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.config.Config;
import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lib.KProxyActivity;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.MusicBroker;
import org.lansaza.lib.brokers.NotificationBroker;
import org.lansaza.lib.brokers.VolumeBroker;
import org.lansaza.lib.extensions.IntentUtils;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.options.KustomAction;
import org.lansaza.lib.options.MusicAction;
import org.lansaza.lib.options.ScrollDirection;
import org.lansaza.lib.options.TouchAction;
import org.lansaza.lib.options.TouchTarget;
import org.lansaza.lib.options.TouchType;
import org.lansaza.lib.options.VolumeAction;
import org.lansaza.lib.options.VolumeStream;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.scheduler.NetworkUpdateJob;
import org.lansaza.lib.utils.DebugInfoProvider;
import org.lansaza.lib.utils.JsonUtils;
import org.lansaza.lib.utils.LauncherUtils;
import org.lansaza.lib.utils.MathUtils;

public class TouchEvent {

    private static final String TAG = KLog.tagFor(TouchEvent.class);

    private static final DefaultAdapter DEFAULT_ADAPTER = new DefaultAdapter();

    /**
     * Keys read by the link expression, filled by updateFlags and queried through isKeyUsed.
     */
    private final HashSet<String> usedKeys = new HashSet<>();
    private final UpdateFlags usedFlags = new UpdateFlags();
    private final FeatureFlags usedValues = new FeatureFlags();
    /**
     * The last string evaluated from url. resolveUriIntent fills it only while it is empty, and
     * updateResolvedUrl overwrites it.
     */
    private String cachedIntent;
    private final KContext context;
    private final RenderModule module;
    /**
     * Supplied by the caller; the string constructor always passes 0.
     */
    private final int position;
    /**
     * Created lazily by getParser and shared by the url, switch-text and notification evaluations,
     * so each setExpression call replaces the previous expression.
     */
    private Expression parser;
    private TouchType type = TouchType.SINGLE_TAP;
    private TouchAction action = TouchAction.NONE;
    private TouchTarget target = TouchTarget.PHONE;
    private ScrollDirection scrollDirection = ScrollDirection.RIGHT;
    private KustomAction kustomAction = KustomAction.ADVANCED_EDITOR;
    private String switchText;
    private String switchList;
    private String switchName = "";
    private String intentUri = "";
    private MusicAction musicAction = MusicAction.PLAY_PAUSE;
    private VolumeStream volumeStream = VolumeStream.MEDIA;
    private VolumeAction volumeAction = VolumeAction.RAISE;
    private boolean volumeSilent = false;
    private int volumeLevel = 0;
    private int complicationId = 1;
    private String url;
    private String flowId;
    private String notification;

    public TouchEvent(@NonNull RenderModule moduleParent, @NonNull String eventString) {
        this(moduleParent, JsonUtils.fromJson(eventString, JsonObject.class), 0);
    }

    /**
     * With null data the field defaults are kept and updateFlags is skipped, so the used-flag,
     * used-value and used-key sets stay empty.
     */
    public TouchEvent(@NonNull RenderModule moduleParent, @Nullable JsonObject data, int pos) {
        module = moduleParent;
        context = moduleParent.getKContext();
        position = pos;
        if (data == null) {
            return;
        }
        type = JsonUtils.getEnum(TouchType.class, data, "type");
        action = JsonUtils.getEnum(TouchAction.class, data, "action");
        target = JsonUtils.getEnum(TouchTarget.class, data, "target");
        scrollDirection = JsonUtils.getEnum(ScrollDirection.class, data, "scroll_dir");
        kustomAction = JsonUtils.getEnum(KustomAction.class, data, "kustom_action");
        switchText = JsonUtils.getString(data, "switch_text", "");
        switchList = JsonUtils.getString(data, "switch_list", "");
        switchName = JsonUtils.getString(data, "switch", "");
        intentUri = JsonUtils.getString(data, "intent", "");
        musicAction = JsonUtils.getEnum(MusicAction.class, data, "music_action");
        url = JsonUtils.getString(data, "url", "");
        flowId = JsonUtils.getString(data, "flow_id", "");
        notification = JsonUtils.getString(data, "notification", "");
        volumeStream = JsonUtils.getEnum(VolumeStream.class, data, "volume_stream");
        volumeAction = JsonUtils.getEnum(VolumeAction.class, data, "volume_action");
        // Stored as an int: any value above 0 means silent. toJson writes 1 only when the flag is
        // true.
        volumeSilent = JsonUtils.getInt(data, "volume_silent", 0) > 0;
        volumeLevel = JsonUtils.getInt(data, "volume_level", 0);
        // Defaults to 1, and toJson writes it only when it is above 1, so the value survives a
        // round trip.
        complicationId = JsonUtils.getInt(data, "complication_id", 1);
        updateFlags();
    }

    /**
     * Clears and rebuilds all three used sets from the current fields, so calling it again never
     * accumulates stale entries.
     */
    private synchronized void updateFlags() {
        usedFlags.clear();
        usedValues.clear();
        usedKeys.clear();
        if (action == TouchAction.MUSIC){
            usedFlags.addFlags(16384L);
        }
        if (action == TouchAction.SWITCH_GLOBAL) {
            usedFlags.addFlags(1048576L);
        }
        if (kustomAction.isNotification() || kustomAction == KustomAction.NOTIF_CLOSE_ALL) {
            usedFlags.addFlags(2097152L);
        }
        // Any failure while parsing the shortcut intent is swallowed and only leaves the feature
        // value unset.
        if (action == TouchAction.LAUNCH_SHORTCUT) {
            try {
                Intent intent = parseIntent();
                if (intent != null && (Intent.ACTION_CALL.equals(intent.getAction())
                        || "android.intent.action.CALL_PRIVILEGED".equals(intent.getAction()))) {
                    usedValues.add(65536);
                }
            } catch (Exception ignored) {
            }
        }
        // Merges in the link expression's dependencies so that updateResolvedUrl can tell when the
        // cached link must be re-evaluated.
        if (action == TouchAction.OPEN_LINK && !TextUtils.isEmpty(url)) {
            Expression exp = getParser().setExpression(url);
            usedFlags.merge(exp.getUpdateFlags());
            usedValues.merge(exp.getFeatureFlags());
            usedKeys.addAll(exp.getUsedKeys());
        }
    }

    private Expression getParser() {
        if (parser == null) {
            parser = new Expression(context);
        }
        return parser;
    }

    /**
     * Intents aimed at KProxyActivity go through launchShortcut, and service environments use
     * LauncherUtils. Otherwise NEW_TASK is added because ctx may not be an Activity.
     */
    private void launchIntent(@NonNull Context ctx, @NonNull Intent intent) {
        if (intent.getComponent() != null
                && intent.getComponent().getClassName().equals(KProxyActivity.class.getCanonicalName())) {
            KProxyActivity.launchShortcut(ctx, intent);
        } else if (KAppUtils.getEnvType().isService()) {
            LauncherUtils.startActivityFromService(ctx, intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /**
     * Returns false for a null or cancelled intent and logs the cancellation. In environments that
     * require it, the launcher delay is reset before sending.
     */
    private boolean sendPendingIntent(PendingIntent intent) {
        if (intent != null) {
            if (KAppUtils.getEnvType().requires5SecsResetOnLauncher()) {
                LauncherUtils.resetLauncherDelay(context.getAndroidContext());
            }
            try {
                intent.send();
                return true;
            } catch (PendingIntent.CanceledException e) {
                KLog.error(TAG, "Unable to execute notification pending intent", e);
            }
        }
        return false;
    }


    /**
     * type and action are written directly through toString, and the other fields through putEnum
     * and putString. Numeric fields are left out at their defaults. For example, a volumeLevel of
     * 0 or below is omitted and reads back as 0.
     */
    public JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.addProperty("type", type.toString());
        data.addProperty("action", action.toString());
        JsonUtils.putEnum("scroll_dir", scrollDirection, data);
        JsonUtils.putEnum("target", target, data);
        JsonUtils.putEnum("kustom_action", kustomAction, data);
        JsonUtils.putEnum("music_action", musicAction, data);
        JsonUtils.putEnum("volume_stream", volumeStream, data);
        JsonUtils.putEnum("volume_action", volumeAction, data);
        JsonUtils.putString("switch_text", switchText, data);
        JsonUtils.putString("switch_list", switchList, data);
        JsonUtils.putString("switch", switchName, data);
        JsonUtils.putString("intent", intentUri, data);
        JsonUtils.putString("url", url, data);
        JsonUtils.putString("flow_id", flowId, data);
        JsonUtils.putString("notification", notification, data);
        if (volumeSilent) {
            data.addProperty("volume_silent", 1);
        }
        if (volumeLevel > 0) {
            data.addProperty("volume_level", volumeLevel);
        }
        if (complicationId > 1) {
            data.addProperty("complication_id", complicationId);
        }
        return data;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Only flags and feature values are merged here; the used keys are exposed separately through
     * isKeyUsed.
     */
    public void mergeFlags(UpdateFlags flags, FeatureFlags values) {
        flags.merge(usedFlags);
        values.merge(usedValues);
    }

    public int getComplicationId() {
        return complicationId;
    }

    public int getPosition(){
        return position;
    }

    public String getFlowId(){
        return flowId;
    }

    public String getSwitchName(){
        return switchName;
    }

    /**
     * Parses intentUri with the intent URI scheme and throws URISyntaxException on bad input.
     * CALL_PRIVILEGED is rewritten to ACTION_CALL. For LAUNCH_APP, the parsed action is replaced
     * by MAIN with the LAUNCHER category.
     */
    public Intent parseIntent() throws URISyntaxException {
        Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
        if ("android.intent.action.CALL_PRIVILEGED".equals(intent.getAction())) {
            intent.setAction(Intent.ACTION_CALL);
        }
        if (action == TouchAction.LAUNCH_APP) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return intent;
    }

    public KustomAction getKustomAction() {
        return kustomAction;
    }

    public MusicAction getMusicAction() {
        return musicAction;
    }

    public RenderModule getModule() {
        return module;
    }

    public ScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    @NonNull
    public TouchAction getAction() {
        return action;
    }

    @NonNull
    public TouchTarget getTarget() {
        return target;
    }

    public TouchType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Nullable
    public Intent resolveUriIntent() {
        // The url is evaluated against the module only when nothing is cached. After that, the
        // cached string is reused until updateResolvedUrl replaces it.
        if (StringUtils.isEmpty(cachedIntent)) {
            cachedIntent = getParser().setExpression(url).evaluate(getModule());
        }
        // Null when the cached string cannot become an intent; execute then returns false.
        Intent intent = IntentUtils.toIntent(cachedIntent);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        return null;
    }

    public VolumeAction getVolumeAction() {
        return volumeAction;
    }

    public VolumeStream getVolumeStream() {
        return volumeStream;
    }

    @androidx.annotation.MainThread
    public boolean execute(@NonNull UpdateFlags flags, @Nullable TouchAdapter adapter, boolean isLiveMode) {
        // NONE returns false and DISABLED returns true, both before touch feedback runs and before
        // the adapter is consulted.
        if (action == TouchAction.NONE) {
            return false;
        }

        if (action == TouchAction.DISABLED) {
            return true;
        }

        Context ctx = context.getAndroidContext();

        // Feedback is given outside live mode. It runs before allowEvent, so a refused event still
        // produces feedback.
        if (!isLiveMode) {
            Config.Companion.getInstance(ctx).getTouchFeedback().execute(ctx);
        }

        if (adapter == null) {
            adapter = DEFAULT_ADAPTER;
        }

        if (!adapter.allowEvent(this)) {
            return false;
        }

        if (adapter.interceptEvent(this)) {
            return true;
        }

        if (action == TouchAction.SWITCH_GLOBAL) {
            GlobalsContext globals = context.getGlobals();
            // An unknown global name changes nothing, but the switch flag is still added
            // afterwards.
            if (globals != null && globals.hasGlobal(switchName)) {
                GlobalVar globalVar = globals.getGlobalVar(switchName);
                if (globalVar != null && GlobalType.SWITCH.equals(globalVar.getType())) {
                    Object currentValue = globals.getGlobalValue(switchName);
                    // A missing or unparsable value counts as 0 and becomes 1, and any other
                    // number becomes 0. For example, "5" gives 0 and "abc" gives 1.
                    int switchValue = MathUtils.parseIntOr(currentValue != null ? currentValue.toString() : "0", 0);
                    globals.setGlobalValue(switchName, switchValue == 0 ? 1 : 0);
                } else if (globalVar != null && GlobalType.LIST.equals(globalVar.getType())) {
                    Object currentValue = globals.getGlobalString(switchName);
                    Map<String, String> map = globalVar.getEntryMap();
                    // When switchList names an existing entry, that entry is selected directly.
                    // Otherwise "PREV" steps backward and any other value steps forward.
                    if (!TextUtils.isEmpty(switchList) && map.containsKey(switchList)) {
                        globals.setGlobalValue(switchName, switchList);
                    } else {
                        // Step to the next (or previous) entry, wrapping around at the ends
                        final boolean prev = "PREV".equals(switchList);
                        String prevKey = null, firstKey = null;
                        boolean changed = false;
                        if (currentValue != null) {
                            boolean found = false;
                            // With keys A, B, C in map iteration order: moving forward from B sets
                            // C, and from C the loop ends unchanged so A is chosen. Moving
                            // backward from B sets A; from A no key precedes it, so the loop ends
                            // with prevKey at C.
                            for (String key : map.keySet()) {
                                if (firstKey == null) {
                                    firstKey = key;
                                }
                                if (currentValue.equals(key)) {
                                    if (prev && prevKey != null) {
                                        globals.setGlobalValue(switchName, prevKey);
                                        changed = true;
                                        break;
                                    }
                                    found = true;
                                } else if (found && !prev) {
                                    globals.setGlobalValue(switchName, key);
                                    changed = true;
                                    break;
                                }
                                prevKey = key;
                            }
                        }
                        // A current value missing from the map sets the first key when moving
                        // forward and the last key when moving backward. A null current value
                        // skips the loop, so both candidates are null.
                        if (!changed) {
                            if (!prev) {
                                globals.setGlobalValue(switchName, firstKey);
                            } else {
                                globals.setGlobalValue(switchName, prevKey);
                            }
                        }
                    }
                } else if (!TextUtils.isEmpty(switchText)) {
                    // Globals that are neither switch nor list are set to the evaluated
                    // switchText, and only when that text is not empty.
                    globals.setGlobalValue(switchName, getParser().setExpression(switchText).evaluate(getModule()));
                }
            }
            // Added for every SWITCH_GLOBAL event, even when no global changed.
            flags.addFlags(1048576L);
        } else if (action == TouchAction.KUSTOM_ACTION) {
            if (kustomAction == KustomAction.ADVANCED_EDITOR) {
                Intent intent = KAppUtils.createEditorIntent(context.getAndroidContext(), context.getRenderState());
                intent.putExtra("kustom.editor.CALLING_ACTION", "TOUCH_ACTION");
                launchIntent(ctx, intent);
            } else if (kustomAction == KustomAction.WEATHER_UPDATE) {
                // The three network update requests differ only in which of the first three
                // booleans is true, and each returns false.
                NetworkUpdateJob.Companion.requestUpdate(context.getAndroidContext(), true, false, false, true);
                return false;
            } else if (kustomAction == KustomAction.BITMAP_UPDATE) {
                NetworkUpdateJob.Companion.requestUpdate(context.getAndroidContext(), false, true, false, true);
                return false;
            } else if (kustomAction == KustomAction.TEXT_UPDATE) {
                NetworkUpdateJob.Companion.requestUpdate(context.getAndroidContext(), false, false, true, true);
                return false;
            } else if (kustomAction == KustomAction.NOTIF_CLOSE_ALL) {
                NotificationBroker nb = (NotificationBroker) context.getBroker(BrokerType.NOTIFICATION);
                ArrayList<PendingIntent> list = new ArrayList<>();
                // The content intents for all notifications are collected before any is sent. The
                // method returns false whatever the sends report.
                for (int index = 0, count = nb.getNotificationCount(false); index < count; index++) {
                    list.add(nb.getContentIntent(index, false));
                }
                for (PendingIntent pi : list) {
                    sendPendingIntent(pi);
                }
                return false;
            } else if (kustomAction.isNotification()) {
                // A result longer than one character that starts with 's' or 'S' loses that letter
                // and sets lowerLetter. So "s2" gives index 2 with lowerLetter true. A lone "s"
                // stays as it is, parses to -1 and returns false.
                String index = getParser().setExpression(notification).evaluate(getModule());
                final boolean lowerLetter;
                if (index.length() > 1 && index.toLowerCase().charAt(0) == 's') {
                    index = index.substring(1);
                    lowerLetter = true;
                } else {
                    lowerLetter = false;
                }
                int notifAtIndex = MathUtils.parseIntOr(index, -1);
                if (notifAtIndex >= 0) {
                    NotificationBroker nb = (NotificationBroker) context.getBroker(BrokerType.NOTIFICATION);
                    PendingIntent intent;
                    // NOTIF_OPEN uses the notification intent, and every other notification action
                    // uses the content intent. The send result becomes the return value.
                    if (kustomAction == KustomAction.NOTIF_OPEN) {
                        intent = nb.getNotificationIntent(notifAtIndex, lowerLetter);
                    } else {
                        intent = nb.getContentIntent(notifAtIndex, lowerLetter);
                    }
                    return sendPendingIntent(intent);
                }
                return false;
            } else if (kustomAction.isToggle()) {
                kustomAction.doToggle(ctx);
                return false;
            } else if (kustomAction == KustomAction.CRASH) {
                DebugInfoProvider.instance.report(ctx, new RuntimeException("Forced Crash"));
                return false;
            } else {
                return false;
            }
        } else if (action == TouchAction.MUSIC) {
            if (musicAction == MusicAction.OPEN_APP) {
                // Broker errors are swallowed, and this branch still reaches the final return of
                // true.
                try {
                    MusicBroker musicBroker = (MusicBroker) context.getBroker(BrokerType.MUSIC);
                    String pkg = musicBroker.getMusicPackage();
                    if (!StringUtils.isEmpty(pkg)) {
                        Intent pkgIntent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
                        if (pkgIntent != null) {
                            launchIntent(ctx, pkgIntent);
                        } else {
                            KLog.warn(TAG, "Null intent for pkg: " + pkg);
                        }
                    }
                } catch (Exception e) {
                    // Ignore
                }
            } else if (musicAction == MusicAction.VOLUME_DOWN || musicAction == MusicAction.VOLUME_UP) {
                // Volume up and down act on the media stream with level 0 and without silent mode.
                VolumeBroker vb = (VolumeBroker) context.getBroker(BrokerType.VOLUME);
                vb.applyVolume(VolumeStream.MEDIA,
                        musicAction == MusicAction.VOLUME_UP ? VolumeAction.RAISE : VolumeAction.LOWER,
                        0, false);
            } else {
                MusicBroker musicBroker = (MusicBroker) context.getBroker(BrokerType.MUSIC);
                musicBroker.sendMediaAction(musicAction);
                // All remaining music actions go to the broker as media actions and add the music
                // flag.
                flags.addFlags(16384L);
            }
        } else if (action == TouchAction.OPEN_LINK && !TextUtils.isEmpty(url)) {
            try {
                Intent intent = resolveUriIntent();
                if (intent == null) {
                    return false;
                }
                launchIntent(ctx, intent);
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to open Uri: " + url + ", " + e.getMessage());
                return false;
            }
        } else if (action == TouchAction.CHANGE_VOLUME) {
            VolumeBroker vb = (VolumeBroker) context.getBroker(BrokerType.VOLUME);
            vb.applyVolume(volumeStream, volumeAction, volumeLevel, volumeSilent);
            return false;
        } else if (action == TouchAction.TRIGGER_FLOW && !TextUtils.isEmpty(flowId)) {
            GlobalsContext globals = context.getGlobals();
            // The flow is triggered only when the globals object is a FlowsContext, and this
            // branch returns false either way.
            if (globals instanceof FlowsContext) {
                ((FlowsContext) globals).triggerFlow(flowId);
            }
            return false;
        } else if (action.isIntent()){
            // Parse or launch failures are logged with the URI and return false.
            try {
                launchIntent(ctx, parseIntent());
            } catch (Exception e) {
                KLog.error(TAG, "Invalid Intent uri: " + intentUri, e);
                return false;
            }
        } else {
            return false;
        }
        // Reached after global switches, the editor launch, music actions, and successful link or
        // intent launches.
        return true;
    }

    public boolean isKeyUsed(String key) {
        return usedKeys.contains(key);
    }

    public boolean hasAction() {
        return action != TouchAction.NONE;
    }

    public boolean isIntentAction(){
        return action.isIntent();
    }

    /**
     * Re-evaluates the link when the incoming flags intersect its used flags or any global flag.
     * This uses evaluateDefault, whereas resolveUriIntent evaluates against the module.
     */
    protected void updateResolvedUrl(UpdateFlags flags) {
        if ((usedFlags.matchesAny(flags) || flags.matchesAny(UpdateFlags.GLOBAL_FLAGS))
                && action == TouchAction.OPEN_LINK && !TextUtils.isEmpty(url)) {
            cachedIntent = getParser().setExpression(url).evaluateDefault();
        }
    }

    /**
     * Used when execute receives no adapter.
     */
    private static class DefaultAdapter implements TouchAdapter {

        @Override
        public boolean interceptEvent(@NonNull TouchEvent event) {
            return false;
        }

        @Override
        public boolean allowEvent(@NonNull TouchEvent event) {
            return true;
        }
    }
}
