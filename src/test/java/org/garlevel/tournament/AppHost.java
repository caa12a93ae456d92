package org.garlevel.tournament;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.garlevel.tournament.tcp.MainService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.Stubs;

/**
 * Plays Android's part for the app under Robolectric, with the stand-ins running: it runs the
 * service the app starts and stops, starts the activities the app asks for, and waits for the
 * app's threads and the main looper to get somewhere.
 */
public class AppHost {
    public final Stubs stubs;
    private ServiceController<MainService> service;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** The app's singletons, cleared so that each test starts as a new process would. */
    private static final Class<?>[] SINGLETONS = {
            org.garlevel.tournament.tcp.LoginManager.class, org.garlevel.tournament.tcp.HeartManager.class,
            org.garlevel.tournament.tcp.SendWork.class, org.garlevel.tournament.tcp.TcpCirChannel.class,
            org.garlevel.tournament.tcp.ReceiveWork.class, org.garlevel.tournament.util.OSSUtil.class,
            org.garlevel.tournament.friend.FriendManager.class, org.garlevel.tournament.club.ClubManager.class,
            org.garlevel.tournament.event.NotifyManager.class, org.garlevel.tournament.event.EventManager.class,
            org.garlevel.tournament.game.GameManager.class, org.garlevel.tournament.data.BookDBHelper.class,
            org.garlevel.tournament.data.DBHelper.class, org.garlevel.tournament.data.NetTextHelper.class,
            com.synodor.library.net.refresh.RefreshManager.class, com.synodor.library.base.BoardCastManager.class,
            com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage.class,
            android.support.v4.content.LocalBroadcastManager.class};

    public AppHost() throws Exception {
        freshProcess();
        stubs = new Stubs("127.0.0.1").start();
    }

    /** Clears the app's singletons, as a new process would start. */
    public static void freshProcess() throws IllegalAccessException {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getType() == type || field.getName().endsWith("nstance"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    public void stop() {
        if (service != null) {
            service.destroy();
        }
        stubs.stop();
    }

    public <T extends Activity> T launch(Class<T> activity) {
        return start(new Intent(RuntimeEnvironment.getApplication(), activity), activity);
    }

    private <T extends Activity> T start(Intent intent, Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Runs what is due on the main looper and hands the app's requests to the service. */
    @SuppressWarnings("unchecked")
    public void pump() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent stopped = shadow.getNextStoppedService();
            if (stopped != null && service != null) {
                service.destroy();
                service = null;
                busy = true;
            }
            Intent started = shadow.getNextStartedService();
            if (started != null) {
                if (service == null) {
                    service = Robolectric.buildService(MainService.class, started).create();
                }
                service.withIntent(started).startCommand(0, 0);
                busy = true;
            }
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                try {
                    start(next, (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
    }

    /** Pumps until the condition holds, for at most ten seconds. */
    public <T> T await(Callable<T> condition) throws Exception {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            pump();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The newest activity of that class. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }
}
