/*
 * Feeds every touch on a view to both a pinch detector and a tap detector. Pinches set the view's
 * uniform scale within 1..4, and a single tap passes its event to the listener given at
 * construction. The view is kept from each touch because the scale callback has no other way to
 * reach it.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touches on the editor's image: a pinch zooms the view, a single tap goes to the callback.
 */
public class DRWNRDK_MultiTouchListener1 implements View.OnTouchListener {
    private static final float MAX_SCALE = 4f;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private View view;

    public interface TouchCallbackListener {
        void onSingleTap(MotionEvent event);
    }

    public DRWNRDK_MultiTouchListener1(Context context, final TouchCallbackListener listener) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onSingleTap(e);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The current scale is multiplied by this pinch step's factor and then clamped:
                // 3.5 times 1.5 gives 5.25, held at 4, and zooming out never goes below 1.
                float scale = Math.max(1f, Math.min(MAX_SCALE, view.getScaleX() * detector.getScaleFactor()));
                view.setScaleX(scale);
                view.setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Set before the detectors run, because onScale reads it from inside
        // scaleDetector.onTouchEvent.
        view = v;
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true claims the down event, so the rest of the gesture keeps arriving here.
        return true;
    }
}
