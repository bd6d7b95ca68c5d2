package com.dradaza.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the stand-in server, the app's start and login, and waiting for its background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule public ServerRule server = new ServerRule();

    @Before
    public void freshApp() {
        // These are static, so they would carry over from the previous test in the same JVM.
        App.sUser = "";
        App.sEmail = "";
        App.sUserType = "";
        App.bServiceRunning = false;
        App.alRequests.clear();
        // Granted up front so the screens behave as they do after the user has allowed everything.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.USE_FINGERPRINT, Manifest.permission.READ_PHONE_STATE);
    }

    /** FileProvider keeps the roots it first read, while each test has its own external storage. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // This reaches FileProvider's private cache field, and stops working if the library
        // renames it.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Each test's app gets a LocalBroadcastManager of its own, as a new process does: an earlier test's screens hear none of its broadcasts. */
    @Before
    public void forgetLocalBroadcastReceivers() throws Exception {
        // With the instance cleared, the next getInstance builds a new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the app's AsyncTasks end, with their onPostExecute, in the test that started them rather than in the next one's setup. */
    @After
    public void finishBackgroundWork() {
        // Running the main looper can queue more tasks, for example an onPostExecute that starts
        // another task. That is why the check is repeated after idling.
        waitFor(() -> {
            if (!asyncTasksDone()) return false;
            shadowOf(Looper.getMainLooper()).idle();
            return asyncTasksDone();
        });
    }

    private static boolean asyncTasksDone() {
        try {
            Object serial = AsyncTask.SERIAL_EXECUTOR;
            // Reads private fields of the serial executor. A queued task or an active one means
            // work is still pending.
            Field tasks = serial.getClass().getDeclaredField("mTasks"), active = serial.getClass().getDeclaredField("mActive");
            tasks.setAccessible(true);
            active.setAccessible(true);
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // The queue and the active task are read under the executor's lock so both are seen
            // together.
            synchronized (serial) {
                if (!((Queue<?>) tasks.get(serial)).isEmpty() || active.get(serial) != null) return false;
            }
            // The pool must be idle and empty as well, since serial tasks run on it.
            return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks work on background threads. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 s. The short sleeps let background threads make progress between
        // looper runs.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits for the activity that the given one starts next, and starts it as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        // Taking the intent removes it from the shadow's list, so each start is seen once.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue(started[0].getComponent().getClassName(), started[0].getComponent().getClassName().equals(expected.getName()));
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The app's login screen, reached from the launcher activity: Splash, then App (restarted once by its version check). */
    static App loginScreen() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Moves main-looper time 6 s ahead so timed work that Splash posted can run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        App app = next(splash, App.class);
        // If App started itself again, the new instance is the login screen.
        return shadowOf(app).getNextStartedActivity() == null ? app : Robolectric.buildActivity(App.class).setup().get();
    }

    /** Logs in with the login screen's own controls. */
    static void login(App app, String username, String password) {
        ((EditText) app.findViewById(R.id.etUsername)).setText(username);
        ((EditText) app.findViewById(R.id.etPassword)).setText(password);
        app.findViewById(R.id.btnLogin).performClick();
    }

    /** Logs in as the seeded auditor from the app's start; answers the Dashboard it lands on. */
    static Dashboard loginAsAuditor() {
        return loginAs("auditor", "audit123");
    }

    /** Logs in as the given seeded user from the app's start; answers the Dashboard it lands on. */
    static Dashboard loginAs(String username, String password) {
        App app = loginScreen();
        login(app, username, password);
        return next(app, Dashboard.class);
    }

    /** Picks the entry shown as item in the SearchableList the button opens, and hands the choice back as the system would. */
    static void pick(Activity from, int buttonId, String item) {
        from.findViewById(buttonId).performClick();
        // startActivityForResult is recorded in both lists. The plain one is drained too, so a
        // later next() does not find this intent.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).getNextStartedActivity();
        SearchableList list = Robolectric.buildActivity(SearchableList.class, request).setup().get();
        ListView lvItems = list.findViewById(R.id.lvItems);
        waitFor(() -> lvItems.getCount() > 0);
        // Every matching item is clicked. The assert below checks that one of them closed the
        // list.
        for (int i = 0; i < lvItems.getCount(); i++)
            if (((TextView) lvItems.getAdapter().getView(i, null, lvItems).findViewById(R.id.tvItem)).getText().toString().equals(item))
                lvItems.performItemClick(null, i, i);
        assertTrue(item, list.isFinishing());
        // Passes the list's result to the opener as the system would.
        shadowOf(from).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    static String text(Object parent, int id) {
        return ((TextView) (parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id))).getText().toString();
    }

    /** Selects the spinner's item once it is listed, and lets its listener run. */
    static void select(Activity activity, int spinner, String item) {
        Spinner spnr = activity.findViewById(spinner);
        waitFor(() -> {
            for (int i = 0; i < spnr.getCount(); i++)
                if (spnr.getItemAtPosition(i).toString().equals(item)) {
                    spnr.setSelection(i);
                    return true;
                }
            return false;
        });
        // Lets the selection listener, which runs posted to the looper, take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The shown view under root whose text starts with the given text, or null. */
    static TextView view(View root, String text) {
        // Only visible views count, and the match is on the start of the text.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text) && root.isShown()) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the shown view of the screen whose text starts with the given text. */
    static void click(Activity a, String text) {
        View v = view(a.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
    }

    /** The folder where the app keeps an audit's files until the sync uploads them. */
    static File dir(String code) {
        // An audit's files are kept under quonda/<code> on external storage.
        return new File(Environment.getExternalStorageDirectory(), "quonda/" + code);
    }

    static String read(String code, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir(code), name).toPath()));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
