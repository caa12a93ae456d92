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
    /** What the app asked other apps (a camera, a gallery, a chooser) to do, for the test to answer. */
    public final List<Intent> otherApps = new ArrayList<>();
    private final java.util.Map<Activity, Intent> startIntents = new java.util.HashMap<>();

    /** The app's singletons, cleared so that each test starts as a new process would. */
    private static final Class<?>[] SINGLETONS = {
            org.garlevel.tournament.tcp.LoginManager.class, org.garlevel.tournament.tcp.HeartManager.class,
            org.garlevel.tournament.tcp.SendWork.class, org.garlevel.tournament.tcp.TcpCirChannel.class,
            org.garlevel.tournament.tcp.ReceiveWork.class, org.garlevel.tournament.util.OSSUtil.class,
            org.garlevel.tournament.friend.FriendManager.class, org.garlevel.tournament.club.ClubManager.class,
            org.garlevel.tournament.event.NotifyManager.class, org.garlevel.tournament.event.EventManager.class,
            org.garlevel.tournament.game.GameManager.class, org.garlevel.tournament.data.BookDBHelper.class,
            org.garlevel.tournament.data.DBHelper.class, org.garlevel.tournament.data.NetTextHelper.class,
            com.synodor.library.net.refresh.RefreshManager.class, com.synodor.library.base.BroadcastManager.class,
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
        try {
            if (service != null) {
                service.destroy();
            }
        } finally {
            stubs.stop();
        }
    }

    public <T extends Activity> T launch(Class<T> activity) {
        return start(new Intent(RuntimeEnvironment.getApplication(), activity), activity);
    }

    private <T extends Activity> T start(Intent intent, Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        startIntents.put(controller.get(), intent);
        return controller.get();
    }

    /** Logs in as the app's user would: asks for a code, reads it from the SMS, and types it. */
    public org.garlevel.tournament.activity.main.MainActivity logIn(String phone) throws Exception {
        org.garlevel.tournament.activity.main.LoginActivity login = find(org.garlevel.tournament.activity.main.LoginActivity.class);
        if (login == null || login.isFinishing()) {
            login = launch(org.garlevel.tournament.activity.main.LoginActivity.class);
        }
        ((android.widget.EditText) login.findViewById(R.id.editPhone)).setText(phone);
        login.findViewById(R.id.btnCode).performClick();
        org.robolectric.shadows.ShadowToast.reset();
        String sms = await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("\\d{4}").matcher(sms);
        code.find();
        ((android.widget.EditText) login.findViewById(R.id.editCode)).setText(code.group());
        login.findViewById(R.id.btnLogin).performClick();
        return await(() -> {
            org.garlevel.tournament.activity.main.MainActivity main = find(org.garlevel.tournament.activity.main.MainActivity.class);
            return main != null && !main.isFinishing() ? main : null;
        });
    }

    /** Logs out from the user's own profile, back to the login screen. */
    public void logOut(org.garlevel.tournament.activity.main.MainActivity main) throws Exception {
        click(main, "赛事");
        main.findViewById(R.id.icon).performClick();
        org.garlevel.tournament.activity.friend.FriendInfoActivity profile =
                await(() -> find(org.garlevel.tournament.activity.friend.FriendInfoActivity.class));
        shadowOf(profile).clickMenuItem(R.id.item_exit);
        await(() -> main.isFinishing() && find(org.garlevel.tournament.activity.main.LoginActivity.class) != null
                && !find(org.garlevel.tournament.activity.main.LoginActivity.class).isFinishing());
    }

    /**
     * Runs what is due on the main looper, hands the app's requests to the service and destroys
     * the activities that have finished.
     */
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
            // Android destroys an activity soon after it finishes.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                    busy = true;
                }
            }
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                otherApps.add(next);
                busy = true;
            } else if (next != null) {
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

    /** Brings the activity back to the front, as Android does when the screen above it closes. */
    public void back(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().resume();
            }
        }
        pump();
    }

    /** Hands the finished activity's result back to the activity that started it for a result. */
    public void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(startIntents.get(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        pump();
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
                StringBuilder shown = new StringBuilder("timed out; the screen shows:");
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity top = activities.get(i).get();
                    if (!top.isFinishing()) {
                        shown.append(' ').append(top.getClass().getSimpleName());
                        for (android.widget.TextView view : texts(top, "")) {
                            shown.append(" | ").append(view.getText());
                        }
                        break;
                    }
                }
                throw new AssertionError(shown.toString());
            }
            Thread.sleep(20);
        }
    }

    /** Lays the activity's window out on a phone-sized screen, so lists bind their rows. */
    public static void layout(Activity activity) {
        android.view.View decor = activity.getWindow().getDecorView();
        settle(decor);
        decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        // Drawing runs what scrolls with each frame, such as a pager turning to a tab.
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** Lets pagers finish the page turn that the time gone by has covered. */
    private static void settle(android.view.View view) {
        if (view instanceof android.support.v4.view.ViewPager) {
            for (int i = 0; i < 3; i++) {
                view.computeScroll();
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                settle(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The shown views whose text contains the text, in layout order, after a fresh layout. */
    public static List<android.widget.TextView> texts(Activity activity, String text) {
        layout(activity);
        return texts(activity.getWindow().getDecorView(), text);
    }

    /** Whether the activity shows the text. */
    public static boolean shows(Activity activity, String text) {
        return !texts(activity, text).isEmpty();
    }

    /** The shown views under the view whose text contains the text. */
    public static List<android.widget.TextView> texts(android.view.View root, String text) {
        List<android.widget.TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(android.view.View view, String text, List<android.widget.TextView> found) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (!view.isShown() || at[0] >= 720 || at[0] + view.getWidth() <= 0 || at[1] >= 1280 || at[1] + view.getHeight() <= 0) {
            return;
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            found.add((android.widget.TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, found);
            }
        }
    }

    /** Clicks the nearest clickable view that holds the text, the whole text first. */
    public static void click(Activity activity, String text) {
        List<android.widget.TextView> found = texts(activity, text);
        android.view.View view = found.get(0);
        for (android.widget.TextView t : found) {
            if (t.getText().toString().equals(text)) {
                view = t;
                break;
            }
        }
        while (!view.isClickable()) {
            view = (android.view.View) view.getParent();
        }
        view.performClick();
        // Lets what the tap starts run, such as a page scrolling into view.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    /** Pulls the shown list down, as a finger would, to refresh it. */
    public static void pullDown(Activity activity) {
        layout(activity);
        android.view.View layout = shown(activity.getWindow().getDecorView(), com.aspsine.swipetoloadlayout.SwipeToLoadLayout.class);
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, 50 + 60 * i, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, 650, 0));
    }

    /** Pulls the shown list up from its end, as a finger would, to load more. */
    public static void pullUp(Activity activity) {
        layout(activity);
        android.view.View layout = shown(activity.getWindow().getDecorView(), com.aspsine.swipetoloadlayout.SwipeToLoadLayout.class);
        long t = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 650, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, 650 - 60 * i, 0));
        }
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, 50, 0));
    }

    private static android.view.View shown(android.view.View view, Class<?> type) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (!view.isShown() || at[0] >= 720 || at[0] + view.getWidth() <= 0) {
            return null;
        }
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = shown(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of the type in the tree. */
    public static android.view.View find(android.view.View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
