/*
 * A PointF used as a 2D vector, with in-place normalisation and a signed angle between two
 * vectors.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.graphics.PointF;

public class DRWNRDK_Vector2D extends PointF {

    // Constructors
    public DRWNRDK_Vector2D() {

    }

    public DRWNRDK_Vector2D(float x, float y) {
        super(x, y);
    }


    // Calculates the angle between a and b (in degrees).
    public static float getAngle(DRWNRDK_Vector2D a, DRWNRDK_Vector2D b) {
        // Both arguments are normalised in place, so callers see their vectors changed; for
        // example, a=(1,0) and b=(0,1) give 90.
        a.normalize();
        b.normalize();
        double angle = (180 / Math.PI) * (Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x));
        return (float) angle;
    }

    // Normalize the vector
    public void normalize() {
        float length = (float) Math.sqrt(x * x + y * y);
        x /= length;
        y /= length;
    }

}
