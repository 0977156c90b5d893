/*
 * Drives the app through Robolectric from its start screen, reaching each screen by the clicks a
 * person would make and checking views, sounds, ads and started intents. startApp pauses the
 * choreographer, reports half a battery and opens the start screen. open and opens keep every
 * screen in opened, whose last entry is the newest, and frames advances the main looper in 20 ms
 * steps while drawing every opened screen so their animations move. game() chains a battery level,
 * Start and a speed button into a battery screen, and step() ages its current bar so the charging
 * thread hides it.
 */
package ru.garlerio.chargingbatterysimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the app, then the rules they rest on, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by open(), oldest first; the tests and step() treat the last entry as
     * the screen in front, and stopCharging walks all of them.
     */
    final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    MainActivity main;

    @Before
    public void startApp() {
        // Ties frames to the clock that frames() moves, so click()'s idle() can return while
        // buttons pulse forever.
        ShadowChoreographer.setPaused(true);
        // The flag is static and a test may set it, so it is set back here and each test starts
        // with max speed locked.
        MainActivity.FastChargeUnlocked = false;
        // Sent before the start screen opens, so any battery read from then on sees 50 of 100.
        battery(50);
        main = open(MainActivity.class, null);
    }

    @After
    public void stopCharging() {
        // Runs after every test, on every screen the test opened, including those finished or
        // covered by later ones; screens that are not GameActivity are skipped.
        for (ActivityController<? extends Activity> screen : opened) {
            if (screen.get() instanceof GameActivity) ((GameActivity) screen.get()).Go = false;
        }
    }

    void battery(int level) {
        // A sticky broadcast stays as the last battery report, so a screen opened after this call
        // reads it; with EXTRA_SCALE 100 the level is a percentage, e.g. 45 is 45 percent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume, then 20 ms of frames lay it
        // out and draw it; the screen that started it is neither paused nor stopped here.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        frames(20);
        return screen.get();
    }

    /** Opens the screen that the app has just started, and checks it is the one expected. */
    <T extends Activity> T opens(Class<T> type) {
        // Takes the next intent the app started, in order; if none was started it is null and the
        // next line fails the test.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The same intent is passed on so the new screen sees its extras.
        return open(type, started);
    }

    /** Lets the time pass while the screens draw, as on the phone. */
    void frames(int millis) {
        // Steps of 20 ms, so a length that is not a multiple of 20 is rounded up (30 gives 40 ms)
        // and 0 runs nothing; frames(600) is 30 steps.
        for (int passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Every opened screen is drawn, not only the front one, so animations on covered
            // screens keep time too.
            for (ActivityController<? extends Activity> screen : opened) Launch.draw(screen.get());
        }
    }

    void click(Activity screen, int id) {
        // performClick runs the listener at once; idle() then runs what it posted for now, without
        // moving the clock.
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean played(int sound) {
        // Reads and then clears the record, so each call only answers for sounds since the last
        // call; clearing also drops every other sound.
        boolean played = shadowOf(MainActivity.SP).wasResourcePlayed(sound);
        shadowOf(MainActivity.SP).clearPlayed();
        return played;
    }

    int image(ImageView view) {
        // The resource id the view's current drawable was loaded from, to compare with R.drawable
        // or R.mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    ModeSelectActivity modeSelect() {
        click(main, R.id.button_start);
        return opens(ModeSelectActivity.class);
    }

    GameActivity game(int level, int speedButton) {
        // Reported before Start is pressed, so the battery screen opened by the speed button reads
        // this level.
        battery(level);
        ModeSelectActivity modeSelect = modeSelect();
        click(modeSelect, speedButton);
        return opens(GameActivity.class);
    }

    /** Pauses the screen for longer than Interval, then waits, in real time, for ChargeThread to hide the bar. */
    void step(GameActivity game, ImageView bar) throws InterruptedException {
        // The battery screen must be the newest opened screen, as it is right after game().
        ActivityController<? extends Activity> screen = opened.get(opened.size() - 1);
        screen.pause();
        // Pausing ends ChargeThread, as eachIntervalHidesTheBlinkingBarAndThePauseStopsTheCharge
        // asserts; moving the bar's start back by Interval + 1 ms while paused makes the bar
        // overdue once the screen resumes.
        game.LastBarStarted -= game.Interval + 1;
        screen.resume();
        // Gives the real thread up to 5 s of wall-clock time; each pass sleeps 10 ms, then moves
        // the looper 20 ms and draws, so work the thread posts to the main thread runs.
        for (long end = System.currentTimeMillis() + 5000;
                bar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            frames(20);
        }
        // A bar still visible after 5 s fails here.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void startScreenIsFullscreenWithSoundsFontAdsAndPulsingButtons() {
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNotNull(main.findViewById(R.id.AdCustomView));
        // The ready call of Unity Ads is posted to the main looper, so isReady is true only
        // because open() has already let the looper run it.
        assertTrue(UnityAds.isInitialized() && UnityAds.isReady());
        assertTrue(MainActivity.ClickSoundID > 0 && MainActivity.BeepSoundID > 0);
        for (int id : new int[] {R.id.button_start, R.id.button_more_games}) {
            Button button = main.findViewById(id);
            assertSame(MainActivity.UIFont, button.getTypeface());
            // hasStarted turns true only once an animation has been drawn, which the frames in
            // open() do.
            assertTrue(button.getAnimation().hasStarted());
        }
    }

    @Test
    public void startOpensModeChoiceThroughTheInterstitialOrAtOnce() {
        click(main, R.id.button_start);
        assertTrue(played(R.raw.click));
        // The interstitial here is loaded as soon as it is requested, and show() clears it and
        // reports it closed at once, so false means Start showed it.
        assertFalse(main.mInterstitialAd.isLoaded());
        opens(ModeSelectActivity.class);
        // The interstitial is used up now, so Start opens the mode choice at once.
        click(main, R.id.button_start);
        opens(ModeSelectActivity.class);
    }

    @Test
    public void moreGamesOpensTheStorePage() {
        click(main, R.id.button_more_games);
        assertTrue(played(R.raw.click));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.getData().toString().startsWith("https://play.google.com/store/apps/developer"));
    }

    @Test
    public void modeChoiceButtonsPulseAndPressingDimsTheirLabels() {
        ModeSelectActivity modeSelect = modeSelect();
        // Each row pairs a speed button with the label under it.
        int[][] buttons = {{R.id.imageButton_normal_speed, R.id.textView_normal_speed},
                {R.id.imageButton_max_speed, R.id.textView_max_speed}};
        for (int[] pair : buttons) {
            View button = modeSelect.findViewById(pair[0]);
            TextView label = modeSelect.findViewById(pair[1]);
            assertTrue(button.getAnimation().hasStarted() && label.getAnimation().hasStarted());
            // Down at the centre dims the label to white at alpha 128, a move to (width, height)
            // keeps it dim, a move outside brings white back, and a press ended by up also leaves
            // white.
            touch(button, MotionEvent.ACTION_DOWN, 1);
            assertEquals(Color.argb(128, 255, 255, 255), label.getCurrentTextColor());
            touch(button, MotionEvent.ACTION_MOVE, 2);
            assertEquals(Color.argb(128, 255, 255, 255), label.getCurrentTextColor());
            touch(button, MotionEvent.ACTION_MOVE, -1);
            assertEquals(Color.WHITE, label.getCurrentTextColor());
            touch(button, MotionEvent.ACTION_DOWN, 1);
            touch(button, MotionEvent.ACTION_UP, 1);
            assertEquals(Color.WHITE, label.getCurrentTextColor());
        }
    }

    /** A touch on the view at x, y, in halves of its size: 1 is its centre, 2 its far corner, -1 outside. */
    void touch(View view, int action, float at) {
        // at = 2 gives x = width * 2 / 2 = width, the far edge; both event times are 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, view.getWidth() * at / 2, view.getHeight() * at / 2, 0);
        // Sent to the view itself, not through the window, so nothing drawn above it can take the
        // touch.
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void normalSpeedShowsTheInterstitialThenOpensTheBatteryScreen() {
        ModeSelectActivity modeSelect = modeSelect();
        // Cleared first, so the assertion after the click shows this click set it.
        ModeSelectActivity.NormalSpeedSelected = false;
        click(modeSelect, R.id.imageButton_normal_speed);
        assertTrue(ModeSelectActivity.NormalSpeedSelected);
        assertFalse(modeSelect.mInterstitialAd.isLoaded());
        // 13500 ms is the interval normal speed must give; max speed must give 6750, half of it.
        assertEquals(13500, opens(GameActivity.class).Interval);
    }

    @Test
    public void lockedMaxSpeedOffersTheVideoOverlayThatSwallowsTouches() {
        ModeSelectActivity modeSelect = modeSelect();
        View overlay = modeSelect.findViewById(R.id.LinearLayout_ads);
        assertEquals(View.GONE, overlay.getVisibility());
        click(modeSelect, R.id.imageButton_max_speed);
        assertTrue(played(R.raw.click));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // While locked, the button only shows the overlay and starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Draws once so the now visible overlay is laid out before touches are sent.
        frames(20);
        View normal = modeSelect.findViewById(R.id.imageButton_normal_speed);
        int[] at = new int[2];
        normal.getLocationInWindow(at);
        // A tap one pixel inside the normal button's top-left corner goes through the decor view,
        // so the overlay above gets it first; nothing being started shows it went no further.
        Launch.touch(modeSelect, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1);
        Launch.touch(modeSelect, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1);
        frames(20);
        assertNull(shadowOf(app).getNextStartedActivity());

        click(modeSelect, R.id.button_ads_no);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void watchedVideoUnlocksMaxSpeedWhichOpensTheFastBatteryScreen() {
        ModeSelectActivity modeSelect = modeSelect();
        ActivityController<? extends Activity> screen = opened.get(opened.size() - 1);
        click(modeSelect, R.id.imageButton_max_speed);
        // Yes plays the video; the UnityAds here calls start and then finish with COMPLETED before
        // show returns, so the unlock is already set.
        click(modeSelect, R.id.button_ads_yes);
        assertTrue(MainActivity.FastChargeUnlocked);

        // Pause and resume make the screen read the unlock again, which must swap in the max speed
        // image and keep the overlay hidden.
        screen.pause().resume();
        assertEquals(R.drawable.btn_max_speed, image(modeSelect.findViewById(R.id.imageButton_max_speed)));
        assertEquals(View.GONE, modeSelect.findViewById(R.id.LinearLayout_ads).getVisibility());
        click(modeSelect, R.id.imageButton_max_speed);
        assertFalse(ModeSelectActivity.NormalSpeedSelected);
        assertEquals(6750, opens(GameActivity.class).Interval);
    }

    @Test
    public void videoNotReadyShowsTheErrorToast() {
        ModeSelectActivity modeSelect = modeSelect();
        click(modeSelect, R.id.imageButton_max_speed);
        // A new start of Unity Ads: its video is not ready until the main thread has run.
        UnityAds.initialize(main, MainActivity.UnityAdsID, (IUnityAdsListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IUnityAdsListener.class}, (proxy, method, args) -> null));
        // performClick, not click(): click() would idle the looper and run the posted ready call,
        // and the video would then be ready.
        modeSelect.findViewById(R.id.button_ads_yes).performClick();
        assertEquals(app.getString(R.string.video_ads_error), ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.FastChargeUnlocked);
    }

    @Test
    public void backOnModeChoiceClosesItThroughTheInterstitialOrAtOnce() {
        // First round: the screen's own interstitial, loaded on request. Second: a new one never
        // loaded, so back must close the screen without it.
        for (boolean loaded : new boolean[] {true, false}) {
            ModeSelectActivity modeSelect = modeSelect();
            if (!loaded) modeSelect.mInterstitialAd = new InterstitialAd(modeSelect);
            // Either way back must leave no interstitial loaded, finish the screen and start
            // nothing, so the start screen is not reopened.
            modeSelect.onBackPressed();
            assertFalse(modeSelect.mInterstitialAd.isLoaded());
            assertTrue(modeSelect.isFinishing());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void batteryScreenColoursFollowTheMode() {
        GameActivity normal = game(50, R.id.imageButton_normal_speed);
        assertEquals(R.mipmap.battery_bar_green, image(normal.ImageViewBar1));
        assertEquals(R.mipmap.arrow_blue, image(normal.findViewById(R.id.imageView_arrow_1)));
        assertEquals(R.drawable.btn_back_blue, image(normal.findViewById(R.id.imageButton_back)));

        // Set directly, skipping the video overlay, so max speed opens the battery screen at once.
        MainActivity.FastChargeUnlocked = true;
        GameActivity fast = game(50, R.id.imageButton_max_speed);
        assertEquals(R.mipmap.battery_bar_orange, image(fast.ImageViewBar5));
        assertEquals(R.mipmap.arrow_orange, image(fast.findViewById(R.id.imageView_arrow_3)));
        assertEquals(R.drawable.btn_back_orange, image(fast.findViewById(R.id.imageButton_back)));
    }

    @Test
    public void arrowsLightInTurnWithABeepEachCycle() {
        GameActivity game = game(50, R.id.imageButton_normal_speed);
        // Drops the clicks of the way here, so the beep checks below start clean.
        played(R.raw.click);
        ImageView[] arrows = {game.findViewById(R.id.imageView_arrow_1),
                game.findViewById(R.id.imageView_arrow_2), game.findViewById(R.id.imageView_arrow_3)};
        assertSame(game.AnimationSmoothBlinking1, arrows[0].getAnimation());
        // Counting from the screen's first frame: 600 ms in, arrow 2 blinks and there is no beep
        // yet; at 1100 ms arrow 3 and a beep; at 1600 ms arrow 1 again; at 2600 ms another beep.
        frames(600);
        assertSame(game.AnimationSmoothBlinking2, arrows[1].getAnimation());
        assertFalse(played(R.raw.beep));
        frames(500);
        assertSame(game.AnimationSmoothBlinking3, arrows[2].getAnimation());
        assertTrue(played(R.raw.beep));
        frames(500);
        assertSame(game.AnimationSmoothBlinking1, arrows[0].getAnimation());
        frames(1000);
        assertTrue(played(R.raw.beep));
    }

    @Test
    public void batteryLevelChoosesTheFirstBlinkingBar() {
        // Pairs of levels around each bound; i / 2 is the first blinking bar, so 100 and 80 start
        // at bar 1, 79 and 60 at bar 2, down to 19 and 0 at bar 5.
        int[] levels = {100, 80, 79, 60, 59, 40, 39, 20, 19, 0};
        for (int i = 0; i < levels.length; i++) {
            GameActivity game = game(levels[i], R.id.imageButton_normal_speed);
            ImageView[] bars = {game.ImageViewBar1, game.ImageViewBar2, game.ImageViewBar3, game.ImageViewBar4, game.ImageViewBar5};
            int blinking = i / 2;
            for (int bar = 0; bar < 5; bar++) {
                assertEquals("level " + levels[i] + " bar " + (bar + 1),
                        bar < blinking ? View.INVISIBLE : View.VISIBLE, bars[bar].getVisibility());
                assertEquals(bar == blinking, bars[bar].getAnimation() != null);
            }
            game.Go = false;
        }
    }

    @Test
    public void eachIntervalHidesTheBlinkingBarAndThePauseStopsTheCharge() throws Exception {
        // 45 lies in 59 to 40, so bar 3 is the one blinking.
        GameActivity game = game(45, R.id.imageButton_normal_speed);
        step(game, game.ImageViewBar3);
        assertNull(game.ImageViewBar3.getAnimation());
        assertNotNull(game.ImageViewBar4.getAnimation());
        assertFalse(game.isFinishing());
        assertTrue(game.ChargeThread.isAlive());

        // ChargeThread must have ended by the time pause returns; no wait is given.
        opened.get(opened.size() - 1).pause();
        assertFalse(game.ChargeThread.isAlive());
    }

    @Test
    public void hidingTheLastBarFinishesTheBatteryScreen() throws Exception {
        // 10 lies in 19 to 0, so bar 5 is the only bar left and hiding it ends the charge.
        GameActivity game = game(10, R.id.imageButton_normal_speed);
        step(game, game.ImageViewBar5);
        assertTrue(game.isFinishing());
    }

    @Test
    public void backOnTheBatteryScreenClosesItThroughTheInterstitialOrAtOnce() {
        // The same two rounds as on the mode choice, now through the battery screen's back button.
        for (boolean loaded : new boolean[] {true, false}) {
            GameActivity game = game(50, R.id.imageButton_normal_speed);
            if (!loaded) game.mInterstitialAd = new InterstitialAd(game);
            // Clears the opening clicks so the check below only sees back's own click.
            played(R.raw.click);
            click(game, R.id.imageButton_back);
            assertTrue(played(R.raw.click));
            assertFalse(game.mInterstitialAd.isLoaded());
            assertTrue(game.isFinishing());
        }
    }
}
