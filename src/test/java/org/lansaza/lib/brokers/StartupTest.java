package org.lansaza.lib.brokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.feature.fitness.model.FitnessClientStatus;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.KServiceReceiver;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.music.NotificationService;
import org.lansaza.lib.provider.BatteryRepository;
import org.lansaza.lib.services.FitnessService;
import org.lansaza.lib.services.SBNService;
import org.lansaza.lib.utils.AppUtils;
import org.lansaza.lockscreen.LockServiceTest;
import org.lansaza.lockscreen.LockscreenContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The app's start (LockApp -> KApp.onCreate) and the brokers it starts, fed as the system feeds
 * them: broadcasts, a settings change, and a media session seen by the notification listener.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Robolectric keeps static state between tests, so a manager left by an earlier test would
     * hold that test's application: the broker cases start one for this application. Holding the
     * manager's lock keeps the update that reset() schedules from starting one in between.
     */
    private BrokerManager freshManager() {
        synchronized (BrokerManager.class) {
            BrokerManager.reset();
            return BrokerManager.getInstance(app);
        }
    }

    /**
     * Likewise a lock screen context left by an earlier test holds that test's application (and
     * one left by this class would keep a later test from building its own): it is dropped.
     */
    private static void dropLockscreenContext() throws Exception {
        Field field = LockscreenContext.class.getDeclaredField("instance");
        field.setAccessible(true);
        LockscreenContext context = (LockscreenContext) field.get(null);
        if (context != null) {
            KustomEventBusIndex.getInstance().unregister(context);
        }
        field.set(null, null);
    }

    @Test
    public void startingTheAppRunsTheStartUp() throws Exception {
        assertEquals(KEnvType.LOCKSCREEN, KAppUtils.getEnvType());
        Field manager = BrokerManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        assertNotNull(manager.get(null));
        Callable<Boolean> keepAliveEnqueued = () -> WorkManager.getInstance(app).getWorkInfosByTag("KeepAlive").get()
                .stream().anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED);
        idleUntil(keepAliveEnqueued);
        assertTrue(keepAliveEnqueued.call());
    }

    @Test
    public void aPackageUpdateReachesTheLockscreensReceiverWhichLooksThePackageUpAfresh() throws Exception {
        PackageInfo pack = new PackageInfo();
        pack.packageName = "some.pack";
        pack.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(pack);
        assertEquals("looked up once and kept", 1, AppUtils.getVersionCode(app, "some.pack"));
        LockServiceTest.PresetLoaded loaded = new LockServiceTest.PresetLoaded();
        KustomEventBusIndex.getInstance().register(loaded);
        dropLockscreenContext();
        try {
            // As the lock service's start does; it loads its preset in the background
            LockscreenContext.getInstance(app);
            assertTrue("preset loaded", loaded.latch.await(20, TimeUnit.SECONDS));
            // An update: the system sends the package as added again, replacing the old one
            pack.versionCode = 2;
            shadowOf(app.getPackageManager()).installPackage(pack);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:some.pack"))
                    .putExtra(Intent.EXTRA_REPLACING, true));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, AppUtils.getVersionCode(app, "some.pack"));
        } finally {
            KustomEventBusIndex.getInstance().unregister(loaded);
            dropLockscreenContext();
        }
    }

    @Test
    public void aBatteryBroadcastReachesTheBatteryBroker() {
        BrokerManager manager = freshManager();
        BatteryBroker battery = (BatteryBroker) manager.getService(BrokerType.BATTERY);
        battery.getCurrentSample();
        // Each visibility change registers the manager's receivers again, in place of the earlier ones
        manager.refresh();
        manager.refresh();
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(1, shadowOf(app).getReceiversForIntent(changed).size());
        app.sendStickyBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, battery.getBatteryData().getLevel(battery.getCurrentSample()));
        // and the history keeps it
        assertEquals(battery.getCurrentSample(), BatteryRepository.getSampleAt(app, null));
    }

    @Test
    public void aVolumeChangeReachesTheVolumeBroker() throws Exception {
        VolumeBroker volume = (VolumeBroker) freshManager().getService(BrokerType.VOLUME);
        volume.getVolumePercent(AudioManager.STREAM_MUSIC);
        List<UpdateFlags> posted = new ArrayList<>();
        Disposable observer = ContentUpdater.getInstance().observeFlags(20).subscribe(posted::add);
        // Flags posted before are replayed first
        idleUntil(() -> !posted.isEmpty());
        posted.clear();

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The system writes stream volumes to its settings, which the broker observes
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        // The clock's ticks flush what the sampled buffer still holds, as they do on screen
        idleUntil(() -> {
            ContentUpdater.getInstance().postFlags(UpdateFlags.TICK_SECOND_FLAGS);
            return posted.stream().anyMatch(f -> f.hasFlags(UpdateFlags.VOLUME));
        });
        observer.dispose();
        assertTrue(posted.stream().anyMatch(f -> f.hasFlags(UpdateFlags.VOLUME)));
        assertEquals(100, volume.getVolumePercent(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aMediaSessionsTrackReachesTheMusicBrokerThroughSBNService() {
        // The user granted notification access, and the system binds the services
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        SBNService sbn = Robolectric.buildService(SBNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SBNService.class), sbn.onBind(new Intent(app, SBNService.class)));
        MusicBroker music = (MusicBroker) freshManager().getService(BrokerType.MUSIC);
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        listener.onListenerConnected();

        MediaController controller = new MediaSession(app, "player").getController();
        shadowOf(controller).setPackageName("org.example.player");
        shadowOf(controller).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "A Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "A Band")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 215999)
                .build());
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("A Song", music.getTrackTitle());
        assertEquals("A Band", music.getArtist());
        assertEquals(215, music.getDuration());
        assertEquals("org.example.player", music.getMusicPackage());
    }

    @Test
    public void theFitnessBrokerReadsTheClientStatusThroughTheBoundService() {
        FitnessService service = Robolectric.buildService(FitnessService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FitnessService.class), service.onBind(new Intent()));
        FitnessBroker fitness = (FitnessBroker) freshManager().getService(BrokerType.FITNESS);
        assertEquals("not bound yet", FitnessClientStatus.INVALID, fitness.getClientStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FitnessClientStatus.OK, fitness.getClientStatus());
    }

    @Test
    public void aShellCommandsOutputIsCachedOnceItHasRun() throws Exception {
        ShellBroker shell = (ShellBroker) freshManager().getService(BrokerType.SHELL);
        assertEquals("the first query only queues the command", "", shell.queryCommand("echo one; echo two", 60, 10));
        idleUntil(() -> !shell.queryCommand("echo one; echo two", 60, 10).isEmpty());
        assertEquals("one\r\ntwo", shell.queryCommand("echo one; echo two", 60, 10));
        assertEquals("one", shell.queryCommand("echo one; echo two", 60, 1));
        // More output than a pipe holds: it is read while the command runs, not lost to the timeout
        idleUntil(() -> !shell.queryCommand("seq 1 30000", 60, 1).isEmpty());
        assertEquals("1", shell.queryCommand("seq 1 30000", 60, 1));
    }

    /** The lock screen takes its own actions (a preset load, a global switch) from this app only. */
    @Test
    public void theLockscreensOwnActionsAreNotOpenToOtherApps() throws Exception {
        dropLockscreenContext();
        try {
            LockscreenContext.getInstance(app);
            String loadPreset = KServiceReceiver.loadPresetAction(KAppUtils.getEnvType());
            ShadowApplication.Wrapper registered = shadowOf(app).getRegisteredReceivers().stream()
                    .filter(receiver -> receiver.intentFilter.hasAction(loadPreset)).findFirst().get();
            assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags & Context.RECEIVER_NOT_EXPORTED);
        } finally {
            dropLockscreenContext();
        }
    }
}
