package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads banner view: the ads SDK is not served here and ad services
 * are not rebuilt. It shows a plain grey "Advertisement" banner after loadAd(request) and nothing
 * after loadAd(null).
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Advertisement");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setVisibility(GONE);
    }

    public void loadAd(AdRequest request) {
        setVisibility(request == null ? GONE : VISIBLE);
    }

    public void pause() {
    }

    public void resume() {
    }
}
