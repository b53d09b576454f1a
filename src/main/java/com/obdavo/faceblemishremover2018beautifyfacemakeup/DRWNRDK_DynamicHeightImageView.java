/*
 * Image view that, once given a positive height ratio, measures its height as its width times that
 * ratio; with a ratio of zero or below it measures as a plain ImageView.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose height is its width times the ratio set, for the staggered grid.
 */
public class DRWNRDK_DynamicHeightImageView extends ImageView {
    private double mHeightRatio;

    public DRWNRDK_DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightRatio(double ratio) {
        // Only a changed ratio asks for a new layout pass.
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0.0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored here: a width of 300 with ratio 1.5 gives a height of
            // 450.
            setMeasuredDimension(width, (int) (width * mHeightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
