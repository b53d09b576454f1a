package com.caldalix.dlib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class that takes in Preview frames and converts the image to Bitmaps to process with dlib library.
 * Mainly used for Face detection and fpr the subsquent pre-processing tasks.
 */
@SuppressWarnings("JniMissingFunction")
public class FaceProcessor {
    private static final String TAG = "dlib";
    private String mLandMarkPath = "";
    /**
     * Never written from Java code; only native methods can set it.
     */
    private long mNativeFaceDetContext;

    static {
        // The load failure is only logged, so the class still loads and the first native call, in
        // the constructor, throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("android_dlib");
            Log.d(TAG, "jniNativeClassInit success");
        }catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "library not found");
        }
    }

    /**
     * Passes an empty landmark path.
     */
    public FaceProcessor() {
        jniInitFaceProcessor(mLandMarkPath);
    }

    public FaceProcessor(final String landMarkPath) {
        mLandMarkPath = landMarkPath;
        jniInitFaceProcessor(mLandMarkPath);
    }

    /**
     * Releases the underlying native implementation. Should not be used afterward.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // If finalize runs, the native context is released even without an explicit release()
        // call.
        release();
    }

    /**
     * Detect the Image, Faces and the rectangle bounds that separate's each entity distinctly.
     */
    @Nullable
    @WorkerThread
    public List<VisionDetRet> detect(@NonNull Bitmap bitmap) {
        // The returned list is fixed-size and backed by the array from native code, so add and
        // remove throw UnsupportedOperationException.
        return Arrays.asList(jniBitmapDetect(bitmap));
    }


    /**
     * Sets the supplied mask over the passed bitmap
     */
    @Keep
    public synchronized native int setFaceMask(@NonNull final Bitmap image,
                                               @NonNull final Bitmap resBitmap,
                                               final int smallWidth, final int smallHeight,
                                               final int width, final int height);


    /**
     * Apply Skin smoothening effect on the face detected.
     */
    public synchronized native void applySkinSmoothning(@NonNull final Bitmap image,
                                                        @NonNull final Bitmap resBitmap,
                                                        final int preset);


    @Keep
    public synchronized native void removeBlemish(@NonNull final Bitmap image,
                                                  @NonNull final Bitmap maskedImage,
                                                  final int xPoint, final int yPoint,
                                                  final int brushSize);


    @Keep
    public synchronized native void autoRemoveBlemish(@NonNull final Bitmap image,
                                                      @NonNull final Bitmap resultImage);


    @Keep
    public synchronized native void performUndoRedo(final ArrayList<Point> points, final ArrayList<Integer> brushSizes,
                                                    @NonNull final Bitmap undo, final int smoothLevel, final boolean isAutoSmooth);


    /**
     * Release the current FaceProcessor ctx and all it's resources.
     */
    public void release() {
        jniDeInit();
    }

    // JNI Functions
    @Keep
    private synchronized native int jniInitFaceProcessor(final String faceLandmarkPath);

    @Keep
    private synchronized native VisionDetRet[] jniBitmapDetect(Bitmap bitmap);

    @Keep
    private synchronized native int jniDeInit();
}
