/*
 * Static helpers that run the app the way a phone would. launch and show build each activity
 * through a Robolectric controller, kept in CONTROLLERS so that returnTo and endProcess can reach
 * it later. next and nextIntent poll for the activity a screen starts, through waitUntil, which
 * runs the main looper in 100 ms steps and sleeps between them so the app's real threads can run.
 * endProcess undoes the state that survives a test within the JVM; AppTestRunner calls it after
 * every test.
 */
package com.garsarix.RamiliBaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.acra.ACRA;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import ipc.sdk.connection.TermDevice;

import javax.sip.SipFactory;
import javax.sip.SipStack;

/**
 * Runs the app as a phone would: the launcher's intent starts it, and each activity that a screen
 * starts is created and shown in turn, while the main looper and the app's worker threads run.
 */
public final class AppDriver {
    /**
     * Weak keys mean that an activity nothing else refers to does not stay reachable through this
     * map.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    private AppDriver() {
    }

    /**
     * Ends the app's process, as far as it outlives a test in this JVM: the shown screens pause,
     * the SIP layer's timer stops, the crash reporter lets go, and the SIP stacks that the app's SIP layer made (jain-sip
     * keeps them in a JVM-wide factory) are stopped and forgotten.
     */
    public static void endProcess() {
        try {
            // Its SIP layer's re-INVITE timer would outlive it, and so would the players.
            TermDevice device = ((RamiliBabyApp) RuntimeEnvironment.getApplication()).getTermDevice();
            // Reaches the SIP layer through the TermDevice's sipOperation field. If there is no
            // device yet, there is no timer to cancel.
            Object layer = device == null ? null : field(field(device, "sipOperation"), "sipLayer");
            if (layer != null)
                ((Timer) field(layer, "reInviteTimer")).cancel();
            // Finishing activities are skipped; only the ones still shown are paused.
            for (Map.Entry<Activity, ActivityController<? extends Activity>> shown : CONTROLLERS.entrySet()) {
                if (!shown.getKey().isFinishing())
                    shown.getValue().pause();
            }
            CONTROLLERS.clear();
            // The crash reporter keeps its application and its handler of uncaught exceptions.
            for (String state : new String[]{"mApplication", "errorReporterSingleton", "configProxy", "mReportsCrashes"}) {
                Field field = ACRA.class.getDeclaredField(state);
                field.setAccessible(true);
                field.set(null, null);
            }
            // Removes the uncaught-exception handler that the reporter installed.
            Thread.setDefaultUncaughtExceptionHandler(null);
            SipFactory factory = SipFactory.getInstance();
            // The factory keeps its stacks in the private sipStackList field, read here by
            // reflection.
            Field list = SipFactory.class.getDeclaredField("sipStackList");
            list.setAccessible(true);
            synchronized (factory) {
                // Stops each stack through a copy of the list, so the loop does not read the live
                // list while stacks stop.
                for (Object stack : new ArrayList<>((List<?>) list.get(factory)))
                    ((SipStack) stack).stop();
                // Runs last, after all stacks are stopped, so the next test's app gets new stacks
                // from the factory.
                factory.resetFactory();
            }
        } catch (ReflectiveOperationException e) {
            // Any missing field or failed access is rethrown unchecked, so the runner's afterTest
            // fails loudly.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a field declared on the owner's runtime class itself; an inherited field throws
     * NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Starts the app's launcher activity, as the phone's launcher would. */
    public static Activity launch() {
        // Matches only the app's own launcher activities; the first match is the one started.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent launch = new Intent(main).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.getComponentName());
        return show(launch);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup creates, starts, resumes and makes the activity visible, as if it had come to
            // the front.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Kept, so that returnTo can pause and resume it and endProcess can pause it.
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The called activity has finished: its result goes back to the caller, which comes to the
     * front again.
     */
    public static void returnTo(Activity caller, Intent request, Activity called) {
        // The caller is paused and resumed first, then given the result; the caller must have been
        // created through show.
        CONTROLLERS.get(caller).pause().resume();
        shadowOf(caller).receiveResult(request, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    /** Runs the main looper and lets worker threads work until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        // A wall-clock deadline. The looper's clock moves 100 ms each round, so it runs ahead of
        // real time: an 8000 ms wait idles the looper for well over 8000 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            try {
                // A real sleep, so the app's worker threads get time to post their work to the
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check once the time is up.
        return condition.getAsBoolean();
    }

    /**
     * Waits for the activity to start another one, and shows it; null when none starts in time.
     */
    public static Activity next(Activity from, long timeoutMs) {
        Intent started = nextIntent(from, timeoutMs);
        return started == null ? null : show(started);
    }

    /** Waits for the activity to start another one; the intent, or null when none starts in time. */
    public static Intent nextIntent(Activity from, long timeoutMs) {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent out of the shadow's queue, so each call returns
        // a later start. The array lets the lambda hand out what it took.
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        return started[0];
    }

    /** The message of the newest dialog shown that is not a progress dialog, waiting for one. */
    public static String dialogText() {
        // Progress dialogs are skipped, so the message of the dialog that follows a loading
        // spinner is read.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 8000);
        // Read even when the wait timed out, in which case it is whatever dialog came last.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A listener of the interface that records each call as {method name, arguments...}. */
    public static <T> T recorder(Class<T> type, List<Object[]> calls) {
        // Every call returns null, so the interface's methods must return void or an object type;
        // a primitive return would fail when unboxed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Slot 0 holds the method name, then the arguments in order; a call without arguments
            // gives a one-element array.
            Object[] call = new Object[1 + (args == null ? 0 : args.length)];
            call[0] = method.getName();
            if (args != null)
                System.arraycopy(args, 0, call, 1, args.length);
            // Guarded, because listener calls may come from the app's worker threads while the
            // test reads the list.
            synchronized (calls) {
                calls.add(call);
            }
            return null;
        }));
    }

    /** Types the text into the activity's text field. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the activity's view. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Follows the screens that start one another until one stays, at most hops of them. */
    public static Activity follow(Activity from, int hops, long timeoutMs) {
        // Stops at the first screen that starts nothing within the timeout, or after hops screens,
        // whichever comes first.
        Activity current = from;
        for (int i = 0; i < hops; i++) {
            Activity next = next(current, timeoutMs);
            if (next == null)
                break;
            current = next;
        }
        return current;
    }

    /** The texts of the shown text views under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty and null texts are left out, so the list holds only text that is actually
            // shown.
            if (text != null && text.length() > 0)
                texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }
}
