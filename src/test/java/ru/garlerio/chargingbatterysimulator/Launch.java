/*
 * Runs the app as one Robolectric test under native graphics, driven by system properties rather
 * than assertions: run reports the battery, opens the launcher screen and replays each step on
 * whatever screen is on top. screens is a stack whose top is the screen in front; follow keeps it
 * in step with the intents the app starts and the screens it finishes, pausing, stopping and
 * restarting them in the phone's order. After the start and each step, settle runs due work, and
 * print writes the top screen's views, toast, sounds and outside intents, then saves a PNG
 * numbered by shot.
 */
package ru.garlerio.chargingbatterysimulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's part: reports the battery (-Dbattery, percent), opens the launcher activity,
 * follows the activities the app starts and finishes, and runs -Dsteps: an id name taps that view,
 * press:ID holds a finger on it, back is the back key, wait:N lets N seconds pass. After the start
 * and each step it prints the top screen and saves target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The front is the top screen: pushed on start, popped on finish.
     */
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Intents meant for other apps since the last print, separated by spaces.
     */
    final StringBuilder leaving = new StringBuilder();
    /**
     * Number of the next screenshot; it rises only when a picture is saved.
     */
    int shot;

    @Test
    public void run() throws Exception {
        // Frames come only as time passes, so endless animations leave the looper idle.
        ShadowChoreographer.setPaused(true);
        // Integer.getInteger reads -Dbattery, or 50 if it is unset or not a number; over a scale
        // of 100 it is a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("battery", 50))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The app's launcher entry, so the first screen is whatever the manifest names.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screens.push(Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup());
        settle();
        print("start");
        // Steps are split on whitespace; an empty -Dsteps gives one empty string, which is
        // skipped, and once the app has closed every remaining step is skipped.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty() || screens.isEmpty()) continue;
            Activity top = screens.peek().get();
            if (step.equals("back")) {
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (step.startsWith("wait:")) {
                // N may have a fraction: wait:1.5 gives 1500 ms.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(step.substring(5)) * 1000);
                while (System.currentTimeMillis() < end && !screens.isEmpty()) {
                    // A real sleep lets app threads run while the looper clock moves the same 50
                    // ms; drawing keeps animations going, follow picks up screens opened or closed
                    // meanwhile, and the wait ends early if the app closes.
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    if (!screens.isEmpty()) draw(screens.peek().get());
                    follow();
                }
            } else {
                boolean held = step.startsWith("press:");
                String name = held ? step.substring(6) : step;
                // The name must be an id of the app's own resources found among the top screen's
                // views.
                View view = top.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
                int[] at = new int[2];
                view.getLocationInWindow(at);
                float x = at[0] + view.getWidth() / 2f;
                float y = at[1] + view.getHeight() / 2f;
                touch(top, MotionEvent.ACTION_DOWN, x, y);
                // press: sends only down, so the finger stays on the view for the following steps.
                if (!held) touch(top, MotionEvent.ACTION_UP, x, y);
            }
            settle();
            print(step);
        }
    }

    /** Runs what is due, follows the screens, and draws the top one. */
    void settle() throws Exception {
        // The first idle runs what the step posted, follow then opens or closes screens, and the
        // second idle runs what their setup posted before the draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (!screens.isEmpty()) draw(screens.peek().get());
    }

    /** Draws a screen as the phone's display does, so that its animations go on. */
    static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Animations read the attach info's drawing time during draw; setting it to the looper
        // clock's uptime makes them follow idleFor.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Sends a touch at a point of the window through the screen's decor view, as the phone does. */
    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Going through the decor view means views drawn on top, such as an overlay, get the touch
        // first.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Starts what the app started and closes what it finished, as the phone does. */
    void follow() throws Exception {
        // Loops until nothing is left to do, so a screen that starts another, or finishes at once,
        // is handled in the same call.
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> top = screens.peek();
            Intent started = shadowOf(app).getNextStartedActivity();
            // An intent with no component, or one for another package, is only recorded for the
            // print.
            if (started != null && (started.getComponent() == null
                    || !started.getComponent().getPackageName().equals(app.getPackageName()))) {
                leaving.append(started).append(' ');
            } else if (started != null) {
                // The old screen is paused, the new one created, started and resumed, then the old
                // one stopped, in the order the phone uses.
                top.pause();
                screens.push(Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
                top.stop();
            } else if (top.get().isFinishing()) {
                // Popped first so the screen below is the one resumed; the finished one is stopped
                // and destroyed after that.
                screens.pop();
                top.pause();
                if (!screens.isEmpty()) screens.peek().restart().resume();
                top.stop().destroy();
            } else {
                return;
            }
        }
    }

    void print(String step) throws Exception {
        System.out.printf("%n== %02d %s: ", shot, step);
        if (screens.isEmpty()) {
            // No picture is saved and shot stays as it is.
            System.out.println("the app has closed");
            return;
        }
        Activity top = screens.peek().get();
        System.out.println(top.getClass().getSimpleName() + ((top.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 ? " (fullscreen)" : ""));
        printViews(top.getWindow().getDecorView());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // When SP is null no sounds line is printed; clearing after reading keeps each print to
        // the sounds of its own step.
        if (MainActivity.SP != null) {
            System.out.println("sounds: " + (shadowOf(MainActivity.SP).wasResourcePlayed(R.raw.click) ? "click " : "")
                    + (shadowOf(MainActivity.SP).wasResourcePlayed(R.raw.beep) ? "beep" : ""));
            shadowOf(MainActivity.SP).clearPlayed();
        }
        System.out.println("leaving the app: " + leaving);
        leaving.setLength(0);
        Bitmap bitmap = draw(top);
        // Two digits from shot, so the start is 00.png; shot rises after use.
        File file = new File("target/screens/" + String.format("%02d.png", shot++));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    void printViews(View view) {
        // Only views with an id from the app's package are printed; NO_ID and framework ids are
        // skipped, but their children are still visited.
        if (view.getId() > 0 && app.getPackageName().equals(app.getResources().getResourcePackageName(view.getId()))) {
            StringBuilder line = new StringBuilder("  " + app.getResources().getResourceEntryName(view.getId()));
            line.append(view.isShown() ? " shown" : " hidden");
            if (view instanceof TextView) {
                // The text colour as eight hex digits, alpha first, so half-transparent white
                // reads 80FFFFFF.
                line.append(String.format(" \"%s\" #%08X", ((TextView) view).getText(), ((TextView) view).getCurrentTextColor()));
            }
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                // Drawables not made from a resource give 0 and print no name.
                if (image > 0) line.append(" image ").append(app.getResources().getResourceEntryName(image));
            }
            Animation animation = view.getAnimation();
            // Marked only while running: started and not yet ended.
            if (animation != null && animation.hasStarted() && !animation.hasEnded()) line.append(" animated");
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order, so the lines follow the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i));
        }
    }
}
