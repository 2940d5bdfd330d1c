package com.dorvavex.bstgwanja;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app under Robolectric, and no more: one instance per service class,
 * created on first use; each recorded start intent handed to that instance's onStartCommand; the
 * audio and cache services bound with their own binders; the main looper, the services' workers
 * and the async tasks run until quiet. The device has mounted external storage and can prepare
 * any track.
 */
public class Host extends ExternalResource {
    /**
     * Insertion order lets after() destroy the services in the order they were created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Async tasks queue here and run only when idle() or idleUntil() drains the executor.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    // Intents the app only binds with; Robolectric records a bind as a start, Android does not.
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * One counter for all services, so start ids rise across services in this test; the first is
     * 1.
     */
    private int startId;
    Application app;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source lasts 3000 ms and prepares with no delay, so each track shows "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The app's statics outlive a test in Robolectric's class loader: start each test afresh.
        Audio457504_PlaylistManager.setCurrentPlaylist(null);
        clearStatic(AudioCacheService.class, "caches");
        // The broadcast singleton would keep receivers that earlier tests registered through
        // listen().
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // START is bound and marked bind-only, so its recorded start never reaches onStartCommand.
        bindOnly.add(new Intent.FilterComparison(
                bind(new Intent("com.dorvavex.bstgwanja.audio.action.START", null, app, AudioService.class))));
        // PLAY is bound but not marked, so a PLAY the app starts is still delivered as a start.
        bind(new Intent("com.dorvavex.bstgwanja.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(new Intent.FilterComparison(bind(new Intent(app, AudioCacheService.class))));
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        ShadowPausedAsyncTask.reset();
    }

    /**
     * A renamed or missing field throws here, so before() fails instead of carrying state over.
     */
    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Creates the service if needed and registers its onBind result for this intent. onBind runs
     * once, in before().
     */
    private Intent bind(Intent intent) {
        Service service = service(intent.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    private Service service(ComponentName name) {
        try {
            return service(Class.forName(name.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            // An intent naming an unknown class fails the test here.
            throw new IllegalStateException(e);
        }
    }

    /** Adds what take draws from each of the app's local broadcasts of the given actions to into. */
    void listen(final List<String> into, final Function<Intent, String> take, String... actions) {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds all its categories, so broadcasts carrying
        // DEFAULT match too. Receivers stay registered until the next before().
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(take.apply(intent));
            }
        }, filter);
    }

    /** Hands each recorded start intent to its service; true when there was one. */
    private boolean deliverStarts() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            if (!bindOnly.contains(new Intent.FilterComparison(intent))) {
                // Bind-only intents are consumed from the queue but never delivered.
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        }
        return any;
    }

    /** Runs everything that is due until nothing is left. */
    void idle() {
        Looper main = Looper.getMainLooper();
        // Capped at 1000 rounds, so work that keeps re-posting itself fails the test instead of
        // hanging it.
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            // The main looper runs first, so starts it posts are delivered in the same round.
            shadowOf(main).idle();
            busy |= deliverStarts();
            busy |= executor.runAll() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // A round that did work may have posted to the main looper, so only a round with
            // nothing to do ends the loop.
            if (!busy && shadowOf(main).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("The app never went quiet");
    }

    /**
     * Runs the main looper, the started services and the async tasks, without waiting for the
     * workers, until the condition holds.
     */
    void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each round, so nothing runs if it already holds. Gives up
        // after 10 s of wall-clock time, polling every 10 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarts();
            executor.runAll();
        }
    }

    /** Lets the given time pass on the device's clock, running what falls due. */
    void idleFor(long millis) {
        // Advances in 100 ms steps, rounding up: 1100 is 11 steps, 1150 is 12 steps (1200 ms).
        // Zero or less runs nothing.
        for (long step = 0; step < millis; step += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            idle();
        }
    }
}
