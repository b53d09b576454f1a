/*
 * Draws a white ring, 2 dp wide, at a point. Over 500 ms it grows from half to full radius and
 * fades from opaque to clear. animateCircle sets the centre and diameter and starts it, and each
 * animation update redraws the view.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows where a tap removes a blemish: a circle of the brush's diameter that grows and fades out.
 */
public class DRWNRDK_CustomAnimView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * fraction runs from 0 to 1 during an animation; starting at 1 keeps onDraw from drawing
     * anything before the first animateCircle call.
     */
    private float cx, cy, radius, fraction = 1f;

    public DRWNRDK_CustomAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DRWNRDK_ImageUtils.dpToPx(context, 2));
    }

    public void animateCircle(float x, float y, int size) {
        cx = x;
        cy = y;
        // size is taken as the ring's diameter, so the full radius is half of it.
        radius = size / 2f;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                // Each update redraws with the new fraction, and onDraw derives both the ring's
                // alpha and its radius from it.
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fraction < 1f) {
            // At fraction 0.5 the alpha is (int)(255 * 0.5) = 127, and the radius is three
            // quarters of size/2; for size 80 that is 30.
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(cx, cy, radius * (0.5f + fraction / 2f), paint);
        }
    }
}
