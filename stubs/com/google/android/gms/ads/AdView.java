// Stand-in for Google Mobile Ads' banner: the ad service is not rebuilt here. The layout gives the
// view its size and a plain colour, which is all the banner shows.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
