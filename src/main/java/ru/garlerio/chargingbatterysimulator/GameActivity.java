/*
 * Drives the battery screen: the charge level read once at start decides which of five bars
 * blinks, and a worker thread hides the blinking bar every Interval milliseconds and starts the
 * next one, finishing the activity after bar 5. Colours, animation resources and Interval all
 * follow the speed flag read from ModeSelectActivity. Three arrow animations chain through their
 * listeners in a ring and beep once per lap through the SoundPool owned by MainActivity. onResume
 * sets Go and starts the worker, onPause clears Go and waits for it to end, and the back key shows
 * an interstitial ad first when one is loaded.
 */
package ru.garlerio.chargingbatterysimulator;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GameActivity extends AppCompatActivity {

    /**
     * Milliseconds each bar lasts before the worker moves on: 13500 at normal speed and 6750 in
     * fast mode, so a full battery drains its five bars in 67.5 s or 33.75 s.
     */
    int Interval;
    /**
     * Written on the UI thread by onResume and onPause and read by the worker loop; volatile so
     * the worker sees the cleared flag and leaves its loop.
     */
    volatile boolean Go;
    InterstitialAd mInterstitialAd;

    /**
     * Wall-clock time in ms of the last bar step, set in onCreate and reset by the worker. It is
     * not reset in onResume, so time spent paused counts toward the current bar.
     */
    long LastBarStarted;
    /**
     * Resource IDs picked once in onCreate by speed mode and then used by the arrow ring, the
     * first blinking bar and every worker step.
     */
    int AnimationBlinkingID;
    int AnimationFadeInID;
    int AnimationFadeOutID;

    ImageView ImageViewBar1;
    ImageView ImageViewBar2;
    ImageView ImageViewBar3;
    ImageView ImageViewBar4;
    ImageView ImageViewBar5;

    /**
     * Holds only the most recently started worker, which is the one onPause waits for.
     */
    Thread ChargeThread;

    /**
     * Kept as fields because each listener starts the next fade-in by reading these fields when
     * its own animation ends.
     */
    Animation AnimationSmoothBlinking1;
    Animation AnimationSmoothBlinking2;
    Animation AnimationSmoothBlinking3;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before setContentView so the window is already fullscreen when the layout is first
        // shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        AdView adView = findViewById(R.id.AdCustomView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        ImageButton ImageButtonBack;
        ImageButtonBack = findViewById(R.id.imageButton_back);
        // Normal speed gets the blue back button, green bars and blue arrows; fast mode gets
        // orange for all three.
        if (ModeSelectActivity.NormalSpeedSelected){
            ImageButtonBack.setImageResource(R.drawable.btn_back_blue);
        } else {
            ImageButtonBack.setImageResource(R.drawable.btn_back_orange);
        }
        ImageButtonBack.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scaling));

        ImageViewBar1 = findViewById(R.id.imageView_bar_1);
        ImageViewBar2 = findViewById(R.id.imageView_bar_2);
        ImageViewBar3 = findViewById(R.id.imageView_bar_3);
        ImageViewBar4 = findViewById(R.id.imageView_bar_4);
        ImageViewBar5 = findViewById(R.id.imageView_bar_5);
        if (ModeSelectActivity.NormalSpeedSelected) {
            ImageViewBar1.setImageResource(R.mipmap.battery_bar_green);
            ImageViewBar2.setImageResource(R.mipmap.battery_bar_green);
            ImageViewBar3.setImageResource(R.mipmap.battery_bar_green);
            ImageViewBar4.setImageResource(R.mipmap.battery_bar_green);
            ImageViewBar5.setImageResource(R.mipmap.battery_bar_green);
        } else {
            ImageViewBar1.setImageResource(R.mipmap.battery_bar_orange);
            ImageViewBar2.setImageResource(R.mipmap.battery_bar_orange);
            ImageViewBar3.setImageResource(R.mipmap.battery_bar_orange);
            ImageViewBar4.setImageResource(R.mipmap.battery_bar_orange);
            ImageViewBar5.setImageResource(R.mipmap.battery_bar_orange);
        }

        if (ModeSelectActivity.NormalSpeedSelected) {
            AnimationBlinkingID = R.anim.blinking_1;
            AnimationFadeInID = R.anim.fade_in_1;
            AnimationFadeOutID = R.anim.fade_out_1;
        } else {
            AnimationBlinkingID = R.anim.blinking_2;
            AnimationFadeInID = R.anim.fade_in_2;
            AnimationFadeOutID = R.anim.fade_out_2;
        }

        // Stamped before the bar checks below, so the first bar step falls one Interval after the
        // screen is created.
        LastBarStarted = System.currentTimeMillis();

        final ImageView ImageViewArrow1;
        final ImageView ImageViewArrow2;
        final ImageView ImageViewArrow3;

        ImageViewArrow1 = findViewById(R.id.imageView_arrow_1);
        ImageViewArrow2 = findViewById(R.id.imageView_arrow_2);
        ImageViewArrow3 = findViewById(R.id.imageView_arrow_3);
        if (ModeSelectActivity.NormalSpeedSelected){
            ImageViewArrow1.setImageResource(R.mipmap.arrow_blue);
            ImageViewArrow2.setImageResource(R.mipmap.arrow_blue);
            ImageViewArrow3.setImageResource(R.mipmap.arrow_blue);
        } else {
            ImageViewArrow1.setImageResource(R.mipmap.arrow_orange);
            ImageViewArrow2.setImageResource(R.mipmap.arrow_orange);
            ImageViewArrow3.setImageResource(R.mipmap.arrow_orange);
        }
        /** Arrows fade in one after another in a loop (1 -> 2 -> 3 -> 1),
         * while the previously lit arrow fades out.
         */
        AnimationSmoothBlinking1 = AnimationUtils.loadAnimation(this, AnimationFadeInID);
        // Each fade-in hides the arrow lit before it as it starts, then hands over to the next
        // arrow when it ends, so only one arrow stays lit at a time.
        AnimationSmoothBlinking1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ImageViewArrow3.startAnimation(
                        AnimationUtils.loadAnimation(GameActivity.this,
                                AnimationFadeOutID));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageViewArrow2.startAnimation(AnimationSmoothBlinking2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        
        AnimationSmoothBlinking2 = AnimationUtils.loadAnimation(this, AnimationFadeInID);
        AnimationSmoothBlinking2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ImageViewArrow1.startAnimation(
                        AnimationUtils.loadAnimation(GameActivity.this,
                                AnimationFadeOutID));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageViewArrow3.startAnimation(AnimationSmoothBlinking3);
                // Plays once per lap, as arrow 3 takes over from arrow 2; the arguments are left
                // and right volume 1, priority 0, no loop, normal rate.
                MainActivity.SP.play(MainActivity.BeepSoundID, 1, 1, 0, 0, 1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        
        AnimationSmoothBlinking3 = AnimationUtils.loadAnimation(this, AnimationFadeInID);
        AnimationSmoothBlinking3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ImageViewArrow2.startAnimation(
                        AnimationUtils.loadAnimation(GameActivity.this,
                                AnimationFadeOutID));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ImageViewArrow1.startAnimation(AnimationSmoothBlinking1);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        
        // Started only after all three animations are assigned, since listener 1 reads
        // AnimationSmoothBlinking2 when it ends.
        ImageViewArrow1.startAnimation(AnimationSmoothBlinking1);
        
        if (ModeSelectActivity.NormalSpeedSelected){
            // Fast mode halves the normal interval.
            Interval = 13500;
        } else {
            Interval = 6750;
        }

        //check initial battery charge:
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver the call registers nothing and returns the last sticky battery
        // broadcast, from which level and scale are read.
        Intent batteryStatus = this.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The float cast keeps the division from truncating to 0; for example level 55 and scale
        // 100 give 0.55, which lands in the 0.4 branch, hiding bars 1 and 2 and making bar 3
        // blink.
        float batteryPct = level / (float)scale; //current charge percentage, 0..1
        // Bars empty from 1 toward 5: the bars above the current level are hidden and the highest
        // one left blinks, which is the state the worker later advances from.
        if (batteryPct>=0.8f) {         //100% - 80%
            ImageViewBar1.startAnimation(AnimationUtils
                    .loadAnimation(this, AnimationBlinkingID));
        } else if (batteryPct>=0.6f) {  // 79% - 60%
            ImageViewBar1.setVisibility(View.INVISIBLE);
            ImageViewBar2.startAnimation(AnimationUtils
                    .loadAnimation(this, AnimationBlinkingID));
        } else if (batteryPct>=0.4f) {  // 59% - 40%
            ImageViewBar1.setVisibility(View.INVISIBLE);
            ImageViewBar2.setVisibility(View.INVISIBLE);
            ImageViewBar3.startAnimation(AnimationUtils
                    .loadAnimation(this, AnimationBlinkingID));
        } else if (batteryPct>=0.2f) {  // 39% - 20%
            ImageViewBar1.setVisibility(View.INVISIBLE);
            ImageViewBar2.setVisibility(View.INVISIBLE);
            ImageViewBar3.setVisibility(View.INVISIBLE);
            ImageViewBar4.startAnimation(AnimationUtils
                    .loadAnimation(this, AnimationBlinkingID));
        } else {                        // 19% - 0%
            ImageViewBar1.setVisibility(View.INVISIBLE);
            ImageViewBar2.setVisibility(View.INVISIBLE);
            ImageViewBar3.setVisibility(View.INVISIBLE);
            ImageViewBar4.setVisibility(View.INVISIBLE);
            ImageViewBar5.startAnimation(AnimationUtils
                    .loadAnimation(this, AnimationBlinkingID));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag first lets the worker's loop end; waiting until the thread is dead
        // means the following onResume never runs two workers over the same bars.
        Go = false;
        if (ChargeThread != null){
            while (ChargeThread.isAlive()) {}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new interstitial is built and loaded on every resume, so each return to this screen
        // requests a fresh ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                // Closing the ad finishes the activity, so a back press that shows an ad leaves
                // the screen only once the ad is dismissed.
                finish();
            }
        });

        // The flag must be true before the thread starts, or its while loop would exit on its
        // first check.
        Go = true;
        Go();
    }

    @Override
    public void onBackPressed() {
        // With no loaded ad the default back handling finishes the activity straight away.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    public void Back(View v) {
        // Uses the pool and click sound ID loaded by MainActivity, then takes the same path as the
        // back key.
        MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
        onBackPressed();
    }

    public void Go() {
        // Polls the clock in a tight loop without sleeping, reading bar visibility on this thread
        // and posting every view change to the UI thread.
        ChargeThread = new Thread(){
            @Override
            public void run(){
                while( Go ){
                    // The timestamp is reset before the UI work is posted, so the next step waits
                    // a full Interval even though the posted hide runs later.
                    if(System.currentTimeMillis() - LastBarStarted > Interval){
                        LastBarStarted = System.currentTimeMillis();
                        // The first visible bar is always the blinking one, because bars are
                        // hidden in order from 1 to 5; its step stops the blink, hides it and
                        // starts the next bar blinking.
                        if (ImageViewBar1.getVisibility() == View.VISIBLE){
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    ImageViewBar1.clearAnimation();
                                    ImageViewBar1.setVisibility(View.INVISIBLE);
                                    ImageViewBar2.startAnimation(AnimationUtils
                                            .loadAnimation(GameActivity.this, AnimationBlinkingID));
                                }
                            });
                        } else if (ImageViewBar2.getVisibility() == View.VISIBLE){
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    ImageViewBar2.clearAnimation();
                                    ImageViewBar2.setVisibility(View.INVISIBLE);
                                    ImageViewBar3.startAnimation(AnimationUtils
                                            .loadAnimation(GameActivity.this, AnimationBlinkingID));
                                }
                            });
                        } else if (ImageViewBar3.getVisibility() == View.VISIBLE){
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    ImageViewBar3.clearAnimation();
                                    ImageViewBar3.setVisibility(View.INVISIBLE);
                                    ImageViewBar4.startAnimation(AnimationUtils
                                            .loadAnimation(GameActivity.this, AnimationBlinkingID));
                                }
                            });
                        } else if (ImageViewBar4.getVisibility() == View.VISIBLE){
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    ImageViewBar4.clearAnimation();
                                    ImageViewBar4.setVisibility(View.INVISIBLE);
                                    ImageViewBar5.startAnimation(AnimationUtils
                                            .loadAnimation(GameActivity.this, AnimationBlinkingID));
                                }
                            });
                        } else if (ImageViewBar5.getVisibility() == View.VISIBLE){
                            runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    ImageViewBar5.clearAnimation();
                                    ImageViewBar5.setVisibility(View.INVISIBLE);
                                    // With the last bar hidden the screen closes; no branch
                                    // matches after this, so the loop only runs on until onPause
                                    // clears Go.
                                    finish();
                                }
                            });
                        }

                    }
                }
            }
        };
        ChargeThread.start();
    }
}
