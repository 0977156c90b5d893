// Stand-in for Unity Ads: the ad service is not rebuilt here. initialize loads a video, which is
// ready once the main thread gets to it; show plays it to its end at once.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    public enum FinishState { COMPLETED }

    public enum UnityAdsError { }

    static final String PLACEMENT = "video";
    private static IUnityAdsListener listener;
    private static boolean ready;

    public static boolean isSupported() {
        return true;
    }

    public static void initialize(Activity activity, String gameId, final IUnityAdsListener adsListener) {
        listener = adsListener;
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                adsListener.onUnityAdsReady(PLACEMENT);
            }
        });
    }

    public static boolean isInitialized() {
        return listener != null;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        listener.onUnityAdsStart(PLACEMENT);
        listener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
    }
}
