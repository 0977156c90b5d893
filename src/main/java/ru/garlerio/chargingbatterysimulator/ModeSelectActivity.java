/*
 * Lets the player pick a normal or maximum charging speed, then opens the game screen. The choice
 * goes into the static NormalSpeedSelected. An interstitial ad is built in onResume. When that ad
 * has loaded, leaving this screen first shows the ad, and the GoBack flag tells its close handler
 * whether to start the game or finish. Maximum speed needs MainActivity.FastChargeUnlocked;
 * without it, a tap shows an overlay that offers a video ad instead.
 */
package ru.garlerio.chargingbatterysimulator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.UnityAds;

public class ModeSelectActivity extends AppCompatActivity {

    ImageButton ImageButtonNormalSpeed;
    ImageButton ImageButtonMaxSpeed;
    TextView TextViewNormalSpeed;
    TextView TextViewMaxSpeed;
    /**
     * Static, so the choice outlives this activity instance: true for normal speed, false for
     * maximum. It is set before the game screen is started, whether that happens directly or from
     * the ad's close handler.
     */
    static boolean NormalSpeedSelected;
    /**
     * Written just before the interstitial is shown and read in onAdClosed: false starts the game,
     * true finishes this activity.
     */
    boolean GoBack;
    /**
     * First assigned in onResume, which runs before the buttons or the back key can be used; a
     * fresh ad is built and loaded on every resume.
     */
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window flags are set before the content view is attached, so the layout is drawn
        // fullscreen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mode_select);

        AdView mAdView = findViewById(R.id.AdCustomView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        TextView text_view_ads_question = findViewById(R.id.textView_ads_question);
        text_view_ads_question.setTypeface(MainActivity.UIFont);
        ImageButtonNormalSpeed=findViewById(R.id.imageButton_normal_speed);
        ImageButtonMaxSpeed=findViewById(R.id.imageButton_max_speed);
        TextViewNormalSpeed = findViewById(R.id.textView_normal_speed);
        TextViewMaxSpeed = findViewById(R.id.textView_max_speed);
        // One Animation instance drives all four views, so the buttons and their labels scale in
        // step.
        Animation scaling = AnimationUtils.loadAnimation(this, R.anim.scaling);
        ImageButtonNormalSpeed.startAnimation(scaling);
        ImageButtonMaxSpeed.startAnimation(scaling);
        TextViewNormalSpeed.startAnimation(scaling);
        TextViewMaxSpeed.startAnimation(scaling);

        ImageButtonNormalSpeed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View ImageButtonNormalSpeed, MotionEvent event) {
                // Dims the label to alpha 128 of 255 while pressed and restores full white on
                // release. Returning false leaves the event unconsumed, so the button's own click
                // handling still runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    TextViewNormalSpeed.setTextColor(Color.argb(128, 255, 255, 255));
                // Restores the label once the finger leaves the button; for example, with width
                // 200, an x of 210 is past the right edge.
                if (event.getAction() == MotionEvent.ACTION_MOVE && (event.getX()<0 || event.getX()>ImageButtonNormalSpeed.getWidth() || event.getY()<0 || event.getY()>ImageButtonNormalSpeed.getHeight()))
                    TextViewNormalSpeed.setTextColor(Color.argb(255, 255, 255, 255));
                if (event.getAction() == MotionEvent.ACTION_UP)
                    TextViewNormalSpeed.setTextColor(Color.argb(255, 255, 255, 255));
                return false;
            }
        });

        ImageButtonMaxSpeed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View ImageButtonMaxSpeed, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    TextViewMaxSpeed.setTextColor(Color.argb(128, 255, 255, 255));
                if (event.getAction() == MotionEvent.ACTION_MOVE && (event.getX()<0 || event.getX()>ImageButtonMaxSpeed.getWidth() || event.getY()<0 || event.getY()>ImageButtonMaxSpeed.getHeight()))
                    TextViewMaxSpeed.setTextColor(Color.argb(255, 255, 255, 255));
                if (event.getAction() == MotionEvent.ACTION_UP)
                    TextViewMaxSpeed.setTextColor(Color.argb(255, 255, 255, 255));
                return false;
            }
        });

        LinearLayout LinearLayout_ads = findViewById(R.id.LinearLayout_ads);
        // Consuming every touch keeps taps on the overlay from reaching the buttons behind it.
        LinearLayout_ads.setOnTouchListener(new View.OnTouchListener() { //make transparent area unselectable
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                // A true GoBack finishes the activity, completing the back press that was put off
                // while the ad showed.
                if (!GoBack) {
                    Intent gameIntent = new Intent(ModeSelectActivity.this, GameActivity.class);
                    startActivity(gameIntent);
                }
                else {finish();}
            }
        });

        LinearLayout LinearLayout_ads = findViewById(R.id.LinearLayout_ads);
        // The overlay is hidden on every resume, such as on return from the video ad. The max
        // button image is swapped once the unlock flag is set.
        LinearLayout_ads.setVisibility(View.GONE);
        if (MainActivity.FastChargeUnlocked) {
            ImageButtonMaxSpeed.setImageResource(R.drawable.btn_max_speed);
        }
    }

    @Override
    public void onBackPressed() {
        // With no loaded ad, back works at once; otherwise the ad is shown and its close handler
        // finishes the activity.
        if (mInterstitialAd.isLoaded())
        {
            GoBack = true;
            mInterstitialAd.show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    public void NormalSpeed(View v) {
        MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
        // Set before the ad is shown, so the value is already in place when onAdClosed starts the
        // game.
        NormalSpeedSelected = true;
        if (mInterstitialAd.isLoaded())
        {
            GoBack = false;
            mInterstitialAd.show();
        }
        else
        {
            Intent gameIntent = new Intent(this, GameActivity.class);
            startActivity(gameIntent);
        }
    }

    public void MaxSpeed(View v) {
        MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
        // When locked, no speed is recorded and the overlay offering a video ad appears instead.
        if (MainActivity.FastChargeUnlocked) {
            NormalSpeedSelected = false;
            if (mInterstitialAd.isLoaded())
            {
                GoBack = false;
                mInterstitialAd.show();
            }
            else
            {
                Intent gameIntent = new Intent(this, GameActivity.class);
                startActivity(gameIntent);
            }
        }
        else {
            LinearLayout LinearLayout_ads = findViewById(R.id.LinearLayout_ads);
            LinearLayout_ads.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Declining only hides the overlay, leaving maximum speed locked.
     */
    public void AdsNo(View v) {
        MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
        LinearLayout LinearLayout_ads = findViewById(R.id.LinearLayout_ads);
        LinearLayout_ads.setVisibility(View.GONE);
    }

    public void AdsYes(View v) {
        MainActivity.SP.play(MainActivity.ClickSoundID, 1, 1, 0, 0, 1);
        // The video is shown only when the Unity Ads object is both initialized and ready;
        // otherwise a short error toast appears.
        if (MainActivity.mUnityAds.isInitialized() & MainActivity.mUnityAds.isReady())
        {
            MainActivity.mUnityAds.show(this);
        }
        else Toast.makeText(this, getString(R.string.video_ads_error), Toast.LENGTH_SHORT).show();
    }
}
