package com.obdavo.demo.listener;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.obdavo.faceblemishremover2018beautifyfacemakeup.DRWNRDK_Vector2D;

/**
 * Moves the touched view with one finger and, when rotation is enabled, turns it with two.
 * <p>
 * Touch coordinates arrive in the view's own (rotated, translated) frame. Once the view has
 * followed the finger, the finger is back at the same local point, so the reference point and
 * span kept at touch-down stay valid for the whole gesture and the motion never accumulates
 * rounding drift.
 */
public class DRWNRDK_MultiTouchListener implements View.OnTouchListener {

    private static final int INVALID_POINTER_ID = -1;

    public interface TouchCallbackListener {
        void onTouchCallback(View v);

        void onTouchUpCallback(View v);
    }

    private boolean isRotateEnabled = false;
    private TouchCallbackListener callbackListener;

    private int activePointerId = INVALID_POINTER_ID;
    private float prevX, prevY;
    /** The vector between the first two pointers, in the view's frame; null with one finger. */
    private DRWNRDK_Vector2D prevSpan;

    public DRWNRDK_MultiTouchListener enableRotation(boolean enable) {
        isRotateEnabled = enable;
        return this;
    }

    public DRWNRDK_MultiTouchListener setOnTouchCallbackListener(TouchCallbackListener listener) {
        callbackListener = listener;
        return this;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                prevX = event.getX();
                prevY = event.getY();
                prevSpan = null;
                if (callbackListener != null) callbackListener.onTouchCallback(view);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The pair of fingers changed: the span is taken afresh on the next move.
                prevSpan = null;
                break;

            case MotionEvent.ACTION_MOVE: {
                if (isRotateEnabled && event.getPointerCount() >= 2) {
                    DRWNRDK_Vector2D current = span(event);
                    if (prevSpan == null) {
                        prevSpan = current;
                    } else if (length(current) > 0 && length(prevSpan) > 0) {
                        // getAngle normalizes its arguments in place; pass a copy of the kept span.
                        float angle = DRWNRDK_Vector2D.getAngle(new DRWNRDK_Vector2D(prevSpan.x, prevSpan.y), current);
                        view.setRotation(adjustAngle(view.getRotation() + angle));
                    }
                } else {
                    int index = event.findPointerIndex(activePointerId);
                    if (index != -1) {
                        float[] delta = {event.getX(index) - prevX, event.getY(index) - prevY};
                        // Turn the local delta into the parent's frame (rotation and scale only).
                        view.getMatrix().mapVectors(delta);
                        view.setTranslationX(view.getTranslationX() + delta[0]);
                        view.setTranslationY(view.getTranslationY() + delta[1]);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    // Carry the drag on with another finger that is still down.
                    activePointerId = event.getPointerId(upIndex == 0 ? 1 : 0);
                }
                // A turn moves the fingers within the view's frame, so the drag restarts from
                // where the remaining finger is now.
                int index = event.findPointerIndex(activePointerId);
                prevX = event.getX(index);
                prevY = event.getY(index);
                prevSpan = null;
                break;
            }

            case MotionEvent.ACTION_UP:
                activePointerId = INVALID_POINTER_ID;
                prevSpan = null;
                if (callbackListener != null) callbackListener.onTouchUpCallback(view);
                break;

            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                prevSpan = null;
                break;
        }
        return true;
    }

    private static DRWNRDK_Vector2D span(MotionEvent event) {
        return new DRWNRDK_Vector2D(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float length(DRWNRDK_Vector2D v) {
        return (float) Math.hypot(v.x, v.y);
    }

    /** Keeps a rotation within -180..180 degrees. */
    private static float adjustAngle(float degrees) {
        if (degrees > 180.0f) {
            degrees -= 360.0f;
        } else if (degrees < -180.0f) {
            degrees += 360.0f;
        }
        return degrees;
    }
}
