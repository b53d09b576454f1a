/*
 * Stand-in for Google's banner view, which no registry here serves: a plain empty area, as there is
 * no ad server to load a banner from.
 */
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
