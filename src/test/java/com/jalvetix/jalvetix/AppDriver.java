/*
 * Runs the app's activities as a stack of Robolectric controllers. open builds and sets up a
 * screen, pausing the one below it and then stopping it. settle calls step over and over: step
 * drains the main looper, turns started intents into new screens or into outside intents, creates
 * started services and closes finishing screens. Between steps, settle waits while AsyncTasks or
 * Ion requests are pending, then runs main-thread timers up to a clock limit. Screen links carry a
 * result back to the screen that asked for it. The server, the pending counter and the serial
 * executor are static, so they outlive one driver and one test.
 */
package com.jalvetix.jalvetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvetix.stubserver.StubServer;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.webservice.JalvetixConfig;
import com.jalvetix.v4.webservice.WSManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as the host would: it starts the screens the app asks for,
 * hands results back to the screen that asked, finishes what the app finishes, and waits for
 * the app's background work. Used by the README's start and by the job tests.
 */
public class AppDriver {

    /**
     * Fixed port for the stub server. serverIfNone's probe and BuyDealTest's direct server queries
     * use it too.
     */
    public static final int PORT = 8765;
    /**
     * Static, so the server outlives drivers and tests in the same JVM. It is null until
     * freshServer runs and null again after offline.
     */
    private static StubServer server;

    /** One screen on the stack, with the screen that started it for a result. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * The screen that gets this screen's result when it closes. It is null for screens not
         * started for a result.
         */
        final Screen caller;
        /**
         * Kept so close can hand the original request back through receiveResult.
         */
        final Intent request;
        /**
         * Is -1 when the screen was launched directly or started without a result.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, Intent request, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.request = request;
            this.requestCode = requestCode;
        }
    }

    /**
     * Back stack, bottom first; top() is the last element. Only open adds to it and only close
     * removes from it.
     */
    private final List<Screen> stack = new ArrayList<Screen>();
    /** Every screen reached, in order (for the start's report). */
    public final List<Activity> reached = new ArrayList<Activity>();
    /** Intents for other apps (browser, mail, share), which no screen of this app answers. */
    public final List<Intent> outside = new ArrayList<Intent>();

    /** Starts the stub server afresh, with its data as shipped and its gateway refusing payments. */
    public static void freshServer() {
        if (server != null) {
            server.stop();
        }
        // Set before start, so the new server refuses from its first request. The flag is static
        // on StubServer, so it is read by whichever server is running.
        StubServer.setPaymentsAccepted(false);
        try {
            server = StubServer.start(PORT);
        } catch (IOException e) {
            throw new IllegalStateException("the stub server cannot start on port " + PORT, e);
        }
    }

    /** Starts the stub server unless one already answers on the app's port. */
    public static void serverIfNone() {
        try {
            // If a connection opens, something already answers on the port, perhaps a server from
            // another process, and that one is used as it is.
            new java.net.Socket("localhost", PORT).close();
        } catch (IOException e) {
            freshServer();
        }
    }

    /** The network goes away: the stub server stops answering, until the next freshServer. */
    public static void offline() {
        server.stop();
        // The next freshServer then sees null and starts a server without stopping one.
        server = null;
    }

    /** Forgets the app's process-wide singletons, as a new process would. */
    public static void newProcess() {
        // Sets each class's static field named instance to null, so the next access builds the
        // object again. A class without such a field fails with IllegalStateException instead of
        // being skipped.
        for (Class<?> c : new Class<?>[] {JalvetixConfig.class, WSManager.class, DealsList.class}) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Background tasks of the app that have not ended yet. */
    private static final java.util.concurrent.atomic.AtomicInteger pending = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * A single thread, so AsyncTasks run strictly one after another. It is static and never shut
     * down, so it serves every driver in the JVM.
     */
    private static final java.util.concurrent.ExecutorService serial = java.util.concurrent.Executors.newSingleThreadExecutor();

    /** The device: an installed app is signed, and AsyncTasks run one after another, as on Android. */
    public AppDriver() {
        // Background work left by an earlier run ends first, as it would with its process.
        for (long end = System.currentTimeMillis() + 30000; pending.get() > 0 && System.currentTimeMillis() < end; ) {
            // Polls every 20 ms for at most 30 s. After that the constructor goes on even if tasks
            // are still counted.
            sleep(20);
        }
        // Every AsyncTask goes through this executor. pending counts a task from the moment it is
        // handed over until its body ends, including the time it waits in serial's queue.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(final Runnable task) {
                pending.incrementAndGet();
                serial.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // In finally so that a task that throws still leaves the count.
                            // Otherwise settle and the next constructor would wait for it until
                            // their timeouts.
                            pending.decrementAndGet();
                        }
                    }
                });
            }
        });
        // Gives the app's package info a one-element signature array, so app code reading the
        // package signatures under Robolectric gets a non-empty array.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("0a0b0c")};
    }

    public <T extends Activity> T launch(Class<T> activity) {
        // An explicit intent for the class, so open can load the class by its component name.
        return launch(new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        // No caller and -1, so a screen launched this way hands its result to nobody.
        Activity a = open(intent, null, -1);
        // Settling before returning runs the screen's startup work, timers and any screens it
        // starts. The returned activity may therefore no longer be the one in front.
        settle();
        return (T) a;
    }

    /**
     * The old top is paused before the new screen is created and stopped only after it is up, in
     * the host's order. The intent must name a component; step sends intents without one to
     * outside, so only explicit ones get here.
     */
    private Activity open(Intent intent, Screen caller, int requestCode) {
        Screen top = top();
        if (top != null) {
            top.controller.pause();
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded ends the run rather than being ignored.
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.add(new Screen(c, caller, intent, requestCode));
        // setup brings the activity through create, start, postCreate, resume and visible in one
        // call.
        c.setup();
        reached.add(c.get());
        // A top that finished itself while starting this screen is not stopped here. step's
        // finishing sweep closes it with pause, stop and destroy.
        if (top != null && !top.controller.get().isFinishing()) {
            top.controller.stop();
        }
        return c.get();
    }

    public Activity current() {
        Screen s = top();
        // Null once every screen has finished and been closed.
        return s == null ? null : s.controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity a = current();
        if (!type.isInstance(a)) {
            throw new AssertionError("on " + (a == null ? "no screen" : a.getClass().getSimpleName())
                    + ", not " + type.getSimpleName());
        }
        return (T) a;
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Lets the app run on its own: runs the main thread's work, waits for background work, lets
     * the app's timers run (up to ten seconds of its clock), starts the screens the app starts and
     * closes the ones it finishes, until nothing moves.
     */
    public void settle() {
        // quietSince is reset whenever step moves something. settle returns only after 600 ms of
        // wall time with nothing moving, no background work, and no main-thread timer left within
        // clockLimit.
        long quietSince = System.currentTimeMillis();
        // Hard stop after 60 s of wall time; settle then returns quietly whatever is still
        // running.
        long deadline = System.currentTimeMillis() + 60000;
        // Timers run only up to 10 s past the app's clock at entry. Example: with the clock at
        // 1000, a delayed task at 5000 runs but one at 12000 does not, so a repeating timer cannot
        // keep settle looping.
        long clockLimit = android.os.SystemClock.uptimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince < 600 || backgroundBusy()) {
                sleep(20);
            } else if (!timer(clockLimit)) {
                return;
            }
        }
    }

    private static boolean backgroundBusy() {
        // Also watches the platform's AsyncTask pool, which is a ThreadPoolExecutor, for work
        // submitted to it directly rather than through the overridden executor.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        return pending.get() > 0 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || ionBusy();
    }

    /** Whether Ion (the app's other way to the server) still has requests in flight. */
    private static boolean ionBusy() {
        // Ion keeps its in-flight groups in a private map, read here by reflection. The keys are
        // copied into a list before the loop walks them.
        com.koushikdutta.ion.Ion ion = com.koushikdutta.ion.Ion.getDefault(app());
        try {
            Field f = com.koushikdutta.ion.Ion.class.getDeclaredField("inFlight");
            f.setAccessible(true);
            for (Object group : new ArrayList<Object>(((java.util.Map<?, ?>) f.get(ion)).keySet())) {
                // Null keys are skipped. A group counts as busy while Ion reports any pending
                // request for it.
                if (group != null && ion.getPendingRequestCount(group) > 0) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            // A missing field fails loudly instead of reporting Ion as idle.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread's next timer if it falls before the limit of the app's clock. */
    private boolean timer(long clockLimit) {
        // A result of 0 means the main looper has nothing scheduled. Example: with clockLimit at
        // 11000, a task at 12000 returns false and settle ends.
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        if (next == 0 || next > clockLimit) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).runToNextTask();
        return true;
    }

    /** Runs the main thread for a while of the app's own clock (timers, delayed work). */
    public void advance(long millis) {
        // idleFor moves the main looper's clock ahead and runs what falls due. settle then handles
        // screens and background work, and its 10 s timer limit counts from the advanced clock.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /**
     * Returns whether anything happened. The looper is idled first so that queued callbacks record
     * their starts and finishes before they are collected below.
     */
    private boolean step() {
        boolean moved = false;
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            moved = true;
        }
        ShadowApplication instrumentation = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        // Drains every activity start recorded on the application since the last step.
        while ((next = instrumentation.getNextStartedActivity()) != null) {
            int requestCode = -1;
            ShadowActivity.IntentForResult forResult = instrumentation.peekNextStartedActivityForResult();
            // A start for a result is also recorded in the for-result queue. When that queue's
            // head matches this intent by filterEquals, it is consumed too and its request code
            // kept; otherwise the start gets -1.
            if (forResult != null && forResult.intent.filterEquals(next)) {
                instrumentation.getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
            ComponentName component = next.getComponent();
            // Intents without a component, or aimed at another package, are kept in outside for
            // the tests to inspect and are never opened.
            if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                outside.add(next);
            } else {
                // For a result, the caller is taken to be the screen on top at this moment.
                open(next, requestCode >= 0 ? top() : null, requestCode);
            }
            moved = true;
        }
        Intent service;
        while ((service = instrumentation.getNextStartedService()) != null) {
            // Each started intent builds a new service instance.
            startService(service);
            moved = true;
        }
        // Walks from the top down, so removing a closed screen does not shift the indexes still to
        // visit, and children close before the callers that receive their results.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (s.controller.get().isFinishing()) {
                close(s);
                moved = true;
            }
        }
        return moved;
    }

    private void startService(Intent intent) {
        try {
            Class<? extends android.app.Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
            // No flags and start id 1. The service is created and started but never destroyed
            // here.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its launcher and picks the city in the list of a first start; Home is then in front. */
    public HomeActivity startAtHome(String city) {
        // The splash must lead to the city list; pickCity's type check fails otherwise.
        launch(SplashActivity.class);
        return pickCity(city);
    }

    /** Picks a city in the list of cities in front and confirms it. */
    public HomeActivity pickCity(String city) {
        CiudadesActivity cities = current(CiudadesActivity.class);
        android.widget.ListView list = (android.widget.ListView) cities.findViewById(R.id.llistaCiutats);
        // Adapter items must be Store objects; the store name has to match exactly.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.jalvetix.v4.model.Store) list.getAdapter().getItem(i)).getStoreName().equals(city)) {
                // The row is selected without settling, and the confirm tap then settles, so the
                // app sees the selection when the button runs.
                shadowOf(list).performItemClick(i);
                tap(cities.findViewById(R.id.aceptar_ciudades));
                return current(HomeActivity.class);
            }
        }
        throw new AssertionError(city + " is not in the list of cities");
    }

    /**
     * The screen is paused, stopped and destroyed before its result goes back, so the caller reads
     * the result code and data the screen set before it finished.
     */
    private void close(Screen s) {
        boolean wasTop = s == top();
        Activity a = s.controller.get();
        s.controller.pause().stop().destroy();
        stack.remove(s);
        // A result goes back only while the caller is still on the stack; a caller that closed
        // first gets nothing.
        if (s.caller != null && stack.contains(s.caller)) {
            ShadowActivity shadow = shadowOf(a);
            shadowOf(s.caller.controller.get()).receiveResult(s.request, shadow.getResultCode(), shadow.getResultIntent());
        }
        Screen top = top();
        // Only when the closed screen was in front does the new top come back with restart and
        // resume. Closing a screen underneath leaves the front one running.
        if (wasTop && top != null) {
            top.controller.restart().resume();
        }
    }

    /**
     * The user leaves the app with the Home key: the launcher's task comes on top, and the screen
     * in front is paused and stopped, as the host does.
     */
    public void toBackground() {
        // A fake running task whose top activity is the launcher, so app code that asks the
        // activity manager for the top task sees another app in front.
        android.app.ActivityManager.RunningTaskInfo launcher = new android.app.ActivityManager.RunningTaskInfo();
        launcher.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        android.app.ActivityManager am = (android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(java.util.Collections.singletonList(launcher));
        // Only pause and stop: the screen stays on the stack and is neither destroyed nor closed.
        top().controller.pause().stop();
        settle();
    }

    /** The device turns: the screen in front is made anew from its saved state, as the host does. */
    public void rotate() {
        // recreate builds a new activity inside the same controller, so current() returns the new
        // instance. reached still holds the old one.
        top().controller.recreate();
        settle();
    }

    /** Presses back on the screen in front. */
    public void back() {
        // onBackPressed is called directly. If the screen finishes, settle's sweep closes it and
        // resumes the one below.
        current().onBackPressed();
        settle();
    }

    /** Taps a view as a user would, then lets the app run. */
    public void tap(View v) {
        // performClick returns false when no click listener handles the tap, so such a tap fails
        // the test instead of passing silently.
        if (!v.performClick()) {
            throw new AssertionError("nothing answers a tap on " + v);
        }
        settle();
    }

    /** The known customer of the stub server, and the password. */
    public static final String CUSTOMER = "cliente@jalvetix.test", PASSWORD = "secreto123";

    /** Opens the side menu of Home in front and taps one of its rows. */
    public void menu(int row) {
        // Each tap settles, so the row is looked up only after the menu has opened.
        tap(current().findViewById(R.id.navbarLeftButton));
        tap(current().findViewById(row));
    }

    /** Fills the login form in front with these credentials and sends it. */
    public void logIn(String mail, String password) {
        type(R.id.email_edit, mail);
        type(R.id.password_edit, password);
        tap(current().findViewById(R.id.iniciar));
    }

    /** Logs the known customer in through Home's side menu; Home stays in front. */
    public HomeActivity logIn() {
        menu(R.id.identificatelayout);
        logIn(CUSTOMER, PASSWORD);
        return current(HomeActivity.class);
    }

    /** Types the text into the view with this id on the screen in front. */
    public void type(int id, String text) {
        ((TextView) current().findViewById(id)).setText(text);
    }

    /** The shown view reading this text, in the dialog in front first, then on the screen; or null. */
    public View find(String text) {
        // The dialog is searched first, so a dialog button wins over a view with the same text on
        // the screen behind it.
        Dialog d = dialog();
        View v = d != null && d.getWindow() != null ? find(d.getWindow().getDecorView(), text) : null;
        return v != null ? v : find(current().getWindow().getDecorView(), text);
    }

    /** The shown view under the root reading this text (trimmed), a clickable one first; or null. */
    public static View find(View root, String text) {
        // A clickable match anywhere in the tree is preferred over a plain label with the same
        // text; a non-clickable one is returned only when none exists.
        View v = withText(root, text, true);
        return v != null ? v : withText(root, text, false);
    }

    private static View withText(View v, String text, boolean clickable) {
        // A view that is invisible or gone hides its whole subtree, so only what a user could see
        // is matched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Compared exactly after trimming. The search is depth-first and the first match in child
        // order wins.
        if (v instanceof TextView && (!clickable || v.isClickable()) && ((TextView) v).getText().toString().trim().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text, clickable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text in front (its nearest view that answers taps), as a finger would. */
    public void tapText(String text) {
        tapFound(find(text), text);
    }

    /** Taps the text shown under the root (its nearest view that answers taps). */
    public void tapText(View root, String text) {
        tapFound(find(root, text), text);
    }

    private void tapFound(View v, String text) {
        if (v == null) {
            // The failure lists all visible text, so it shows what was on the screen instead.
            throw new AssertionError("\"" + text + "\" is not shown:\n" + visibleText());
        }
        View listener = v;
        // Two walks up the parents: the first finds the nearest view with a click listener, the
        // second the nearest clickable one. If neither exists, both walks end at the root.
        while (!listener.hasOnClickListeners() && listener.getParent() instanceof View) {
            listener = (View) listener.getParent();
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        tap(listener.hasOnClickListeners() ? listener : v); // else the nearest clickable view, which answers on its own
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The dialog the app shows last, while it is showing. */
    public static Dialog dialog() {
        // The latest dialog is kept even after it is dismissed; the isShowing check makes a closed
        // dialog count as none.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The text a user sees on the screen in front, and in a dialog over it. */
    public String visibleText() {
        // The screen text comes first, then the dialog's. A screen must be in front.
        return visibleText(current(), true);
    }

    /** The text a user sees on a screen, and, if asked, in the dialog shown last. */
    public static String visibleText(Activity a, boolean withDialog) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        Dialog d = withDialog ? dialog() : null;
        if (d != null && d.getWindow() != null) {
            collect(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    /** The text a user sees inside a view, one line per text view. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Blank texts are dropped and the others trimmed, so layout whitespace does not change
            // the strings the tests expect.
            if (t != null && t.toString().trim().length() > 0) {
                sb.append(t.toString().trim()).append('\n');
            }
        }
        // A hidden group returns early above, so its children are never collected.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }

    /** Saves what the screen shows as a PNG. */
    public static void screenshot(Activity a, File file) throws IOException {
        View root = a.getWindow().getDecorView();
        // Falls back to 480 by 800 when the decor view has not been laid out. A zero width or
        // height would make createBitmap throw.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // Creates the output directories as needed; the file is overwritten if it exists.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupt status instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
