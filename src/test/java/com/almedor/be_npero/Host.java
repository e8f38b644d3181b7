package com.almedor.be_npero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part that Robolectric leaves out: it binds the app's services and runs the intents
 * that were started, as the system would.
 */
final class Host {
    /**
     * Must run before the services below are built, so they and the test share one broadcast
     * manager.
     */
    final Application app = forgetOtherTestsBroadcastManager(RuntimeEnvironment.getApplication());
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Created once per Host and reused by service(), so binds, started intents and asserts all see
     * the same instance.
     */
    final AudioService audio = service(AudioService.class);
    final AudioCacheService cache = service(AudioCacheService.class);
    private int startId;
    ActivityController<Audio504307> controller;

    Host() {
        // a new process: no cache index is registered yet
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio504307_cache.dat", null);
        // Binding hands back the instances above rather than new ones.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // Only the START intent binds the cache service; a bind with any other intent gets
        // nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.almedor.be_npero.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** LocalBroadcastManager is a static of the support library, kept from test to test. */
    private static Application forgetOtherTestsBroadcastManager(Application app) {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object manager = instance.get(null);
            // Reset only when the manager holds another test's application; a second Host in the
            // same test keeps the receivers already registered.
            if (manager != null && context.get(manager) != app) {
                instance.set(null, null);
            }
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Built and created once per class, as the system keeps one instance of a service.
        return (T) services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get());
    }

    /**
     * Delivers each started intent to its service, as the main thread would, then lets the
     * workers of the intent services finish; until nothing more is started.
     */
    void run() throws Exception {
        // Lets the main thread start what it has queued before the started intents are read.
        idle();
        // A service may start others while handling an intent, so this repeats until a pass starts
        // nothing.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            List<Looper> workers = new ArrayList<>();
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // startId grows across all intents, as the system's does.
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper, which the main-thread
                    // idle does not drain.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    workers.add((Looper) looper.get(service));
                }
            }
            for (Looper worker : workers) {
                shadowOf(worker).idle();
            }
            // Delivers what the workers posted back to the main thread, and any intents they
            // started.
            idle();
        }
    }

    /** Idles the main thread until the condition holds, for background work; fails after 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 tries of 50 ms: about 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity as the launcher does and runs what it starts. */
    Audio504307 start(Intent launch) throws Exception {
        controller = Robolectric.buildActivity(Audio504307.class, launch).setup();
        run();
        return layout(controller.get());
    }

    static <A extends android.app.Activity> A layout(A activity) {
        // The window is never laid out under Robolectric; without a measured 480 × 1600 decor, the
        // RecyclerView has no rows to return.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        return activity;
    }

    /** The context menu of a row, as a long press opens it. */
    static Menu contextMenu(Audio504307 activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row builds its menu as on a long press, so entries depend on the row's current
        // state.
        rows(activity).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** Selects the row's context menu entry of the group; fails when the menu lacks it. */
    static void select(Audio504307 activity, int row, int group) {
        Menu menu = contextMenu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first entry of the group is chosen; idling then runs what it posted.
                activity.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    static boolean has(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    static RecyclerView rows(Audio504307 activity) {
        // Lays out again, so rows added since the last layout exist.
        layout(activity);
        return activity.findViewById(R.id.recycler);
    }
}
