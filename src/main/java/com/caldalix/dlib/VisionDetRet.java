package com.caldalix.dlib;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * One detection made by the native library: a label, its confidence, the box in bitmap pixels
 * and, when the landmark model is loaded, the 68 face landmarks.
 */
public final class VisionDetRet {
    private final String mLabel;
    private final float mConfidence;
    private final int mLeft, mTop, mRight, mBottom;
    private final ArrayList<Point> mLandmarkPoints = new ArrayList<>();

    public VisionDetRet(String label, float confidence, int left, int top, int right, int bottom) {
        mLabel = label;
        mConfidence = confidence;
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    /** Called by the native side once per landmark, in the model's order. */
    public void addLandmark(int x, int y) {
        mLandmarkPoints.add(new Point(x, y));
    }

    public String getLabel() {
        return mLabel;
    }

    public float getConfidence() {
        return mConfidence;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getRight() {
        return mRight;
    }

    public int getBottom() {
        return mBottom;
    }

    public ArrayList<Point> getFaceLandmarks() {
        return mLandmarkPoints;
    }
}
