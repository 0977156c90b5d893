/*
 * Runs the start screen and sets up static state that other screens use: the shared SoundPool with
 * its click and beep IDs, the UI font, and FastChargeUnlocked, which the Unity Ads listener sets.
 * onCreate builds these and loads a banner ad, and onResume loads an interstitial. The Start
 * button shows the interstitial when one is loaded, and closing it opens ModeSelectActivity, so
 * both paths reach mode selection.
 */
package ru.garlerio.chargingbatterysimulator;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class MainActivity extends AppCompatActivity {

    InterstitialAd mInterstitialAd;
    /**
     * Static so it outlives this activity; set by the ad listener below.
     */
    static boolean FastChargeUnlocked;

    static Typeface UIFont;

    /**
     * Static pool and sound IDs that GameActivity plays through by class name; they stay valid
     * until a new start screen releases and replaces them.
     */
    static SoundPool SP;
    static int ClickSoundID;
    static int BeepSoundID;

    final static String UnityAdsID = "YOUR_UNITY_GAME_ID";
    static UnityAds mUnityAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mUnityAds = new UnityAds();

        IUnityAdsListener UnityAdsListener = new IUnityAdsListener(){

            @Override
            public void onUnityAdsReady(String s) {
            }

            @Override
            public void onUnityAdsStart(String s) {
            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                // Set whatever the finish state is.
                FastChargeUnlocked = true;
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
            }
        };
        // Initialises only on devices the SDK reports as supported.
        if (UnityAds.isSupported()) {
            UnityAds.initialize(this, UnityAdsID, UnityAdsListener);
        }

        AdView adView = findViewById(R.id.AdCustomView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // A recreated start screen replaces the pool, so the old one is released first.
        if (SP != null) {
            SP.release();
        }

        // The condition is strictly greater, so API 21 itself takes the legacy constructor; both
        // paths allow two sounds at once, so a click can overlap a beep.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder SPBuilder = new SoundPool.Builder();
            AudioAttributes attributes = new AudioAttributes.Builder().
                    setUsage(AudioAttributes.USAGE_GAME).
                    setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).
                    build();
            SPBuilder.setAudioAttributes(attributes);
            SPBuilder.setMaxStreams(2);
            SP = SPBuilder.build();
        } else { SP = new SoundPool(2, AudioManager.STREAM_MUSIC, 0); }

        // Each load returns the ID that play() needs later; 1 is the load priority.
        ClickSoundID = SP.load(this, R.raw.click, 1);
        BeepSoundID = SP.load(this, R.raw.beep, 1);

        UIFont = Typeface.createFromAsset(getAssets(), "fonts/intro_cond_black_free.otf");

        // One animation instance is shared by both buttons, so they scale in step.
        final Animation scaling = AnimationUtils.loadAnimation(this, R.anim.scaling);

        Button ButtonStart = findViewById(R.id.button_start);
        ButtonStart.setTypeface(UIFont);
        ButtonStart.startAnimation(scaling);

        Button ButtonMoreGames = findViewById(R.id.button_more_games);
        ButtonMoreGames.setTypeface(UIFont);
        ButtonMoreGames.startAnimation(scaling);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            // Taking the user on after the ad closes makes the ad path end in the same place as
            // the no-ad branch in Start.
            @Override
            public void onAdClosed() {
                Intent modeSelectIntent = new Intent(MainActivity.this, ModeSelectActivity.class);
                startActivity(modeSelectIntent);
            }
        });
    }

    public void Start(View v) {
        SP.play(ClickSoundID, 1, 1, 0, 0, 1);
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Intent modeSelectIntent = new Intent(this, ModeSelectActivity.class);
            startActivity(modeSelectIntent);
        }
    }

    public void MoreGames(View v) {
        SP.play(ClickSoundID, 1, 1, 0, 0, 1);
        // ACTION_VIEW with this URI hands the page to whichever app handles it, usually the store
        // or a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example_developer"));
        startActivity(browserIntent);
    }
}
