package com.obdavo.demo.view;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/** Color filters for the sticker view. */
public class DRWNRDK_ColorFilterGenerator {

    // Luminance weights of the hue rotation (the feColorMatrix hueRotate matrix).
    private static final float LUM_R = 0.213f, LUM_G = 0.715f, LUM_B = 0.072f;

    /**
     * A filter that turns every color's hue by value degrees (clamped to -180..180) while keeping
     * its luminance. 0 leaves colors unchanged; 120 turns pure red to a green.
     */
    public static ColorFilter adjustHue(float value) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, value);
        return new ColorMatrixColorFilter(cm);
    }

    private static void adjustHue(ColorMatrix cm, float value) {
        value = Math.max(-180f, Math.min(180f, value));
        if (value == 0) {
            return;
        }
        double radians = Math.toRadians(value);
        float c = (float) Math.cos(radians);
        float s = (float) Math.sin(radians);
        float[] mat = new float[]{
                LUM_R + c * (1 - LUM_R) + s * (-LUM_R), LUM_G + c * (-LUM_G) + s * (-LUM_G), LUM_B + c * (-LUM_B) + s * (1 - LUM_B), 0, 0,
                LUM_R + c * (-LUM_R) + s * 0.143f, LUM_G + c * (1 - LUM_G) + s * 0.140f, LUM_B + c * (-LUM_B) + s * (-0.283f), 0, 0,
                LUM_R + c * (-LUM_R) + s * (-(1 - LUM_R)), LUM_G + c * (-LUM_G) + s * LUM_G, LUM_B + c * (1 - LUM_B) + s * LUM_B, 0, 0,
                0, 0, 0, 1, 0,
        };
        cm.postConcat(new ColorMatrix(mat));
    }
}
