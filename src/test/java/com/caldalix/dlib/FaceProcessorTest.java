/*
 * Robolectric tests that run FaceProcessor on a face crop, using the 68-point model at a fixed
 * system path. detect must find exactly one face, over 80 px each way, with 68 landmarks, and must
 * find none in a plain single-color image. autoRemoveBlemish must bring two dark squares painted
 * on the cheeks back to near the original skin, and must leave a corner far from the face
 * unchanged. JUnit builds a new processor for each test, and release runs after each one.
 */
package com.caldalix.dlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceProcessorTest {
    private static final String MODEL = "/usr/share/dlib/shape_predictor_68_face_landmarks.dat";
    private final FaceProcessor processor = new FaceProcessor(MODEL);

    @After
    public void release() {
        processor.release();
    }

    /** A 150x150 face crop (Debian's dlib examples), as a mutable ARGB_8888 bitmap. */
    private static Bitmap face() throws Exception {
        try (InputStream in = FaceProcessorTest.class.getResourceAsStream("/face.jpg")) {
            // Copying makes a mutable ARGB_8888 bitmap, so the tests can paint on it with
            // setPixel.
            return BitmapFactory.decodeStream(in).copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    @Test
    public void detectFindsTheFaceWithLandmarksAndNoneInAPlainImage() throws Exception {
        List<VisionDetRet> faces = processor.detect(face());
        assertEquals(1, faces.size());
        VisionDetRet f = faces.get(0);
        assertTrue(f.getRight() - f.getLeft() > 80 && f.getBottom() - f.getTop() > 80);
        assertEquals(68, f.getFaceLandmarks().size());

        Bitmap plain = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        plain.eraseColor(0xffc8a080);
        assertTrue(processor.detect(plain).isEmpty());
    }

    @Test
    public void autoRemoveBlemishRemovesDarkDotsOnTheCheeks() throws Exception {
        Bitmap photo = face();
        List<Point> lm = processor.detect(photo).get(0).getFaceLandmarks();
        // Cheeks: a third of the way from the nose's sides (31, 35) to the jaw (2, 14).
        int y = (lm.get(29).y + lm.get(30).y) / 2;
        // With a jaw point at x 30 and a nose side at x 60, (30 + 2 * 60) / 3 gives 50.
        int[] xs = {(lm.get(2).x + 2 * lm.get(31).x) / 3, (lm.get(14).x + 2 * lm.get(35).x) / 3};
        Bitmap dotted = photo.copy(Bitmap.Config.ARGB_8888, true);
        for (int x : xs) {
            // Each dot is a 5x5 square centred on the chosen point.
            for (int dy = -2; dy <= 2; dy++) {
                for (int dx = -2; dx <= 2; dx++) {
                    dotted.setPixel(x + dx, y + dy, 0xff201010);
                }
            }
        }
        // result starts as a copy of dotted, so pixels the call leaves alone compare equal to
        // dotted exactly.
        Bitmap result = dotted.copy(Bitmap.Config.ARGB_8888, true);

        processor.autoRemoveBlemish(dotted, result);

        for (int x : xs) {
            int skin = Color.green(photo.getPixel(x, y));
            // Only the green channel is checked, and it must come within 30 of the photo before
            // the dots were painted.
            assertTrue("dot at " + x + "," + y, Math.abs(Color.green(result.getPixel(x, y)) - skin) < 30);
        }
        // Away from the face (the top left corner) nothing changes.
        assertEquals(dotted.getPixel(2, 2), result.getPixel(2, 2));
    }
}
