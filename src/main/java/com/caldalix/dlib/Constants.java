package com.caldalix.dlib;

import android.os.Environment;

import java.io.File;

public final class Constants {
    private Constants() {
    }

    /**
     * Where the 68-point face shape model is copied out of the raw resources.
     */
    public static String getFaceShapeModelPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "shape_predictor_68_face_landmarks.dat";
    }
}
