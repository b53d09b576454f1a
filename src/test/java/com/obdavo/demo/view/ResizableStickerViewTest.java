/*
 * Checks two behaviours of the resizable sticker view under Robolectric. The first is that its hue
 * and alpha settings change the inner image's color filter and image alpha. The second is that the
 * state returned by getComponentInfo can be applied to a fresh sticker and then scaled by
 * optimize. Each test builds its own sticker through newSticker, so no view state carries over
 * between tests.
 */
package com.obdavo.demo.view;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.obdavo.faceblemishremover2018beautifyfacemakeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResizableStickerViewTest {

    private DRWNRDK_ResizableStickerView newSticker() {
        return new DRWNRDK_ResizableStickerView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void hueTurnsTheImageColorAndAlphaFadesIt() {
        DRWNRDK_ResizableStickerView sticker = newSticker();
        // The inner image is found by its tag, so this test depends on the sticker tagging its
        // image view "main_iv".
        ImageView image = sticker.findViewWithTag("main_iv");
        sticker.setHueProg(120);
        // A red 1x1 pixel is drawn through the image's color filter, so the filter's effect is
        // read back as a real pixel rather than by inspecting the filter object.
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setColorFilter(image.getColorFilter());
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new Canvas(pixel).drawRect(0, 0, 1, 1, paint);
        float[] hsv = new float[3];
        // colorToHSV puts the hue in degrees at index 0, and red starts at 0, so a reading near
        // 120 shows that setHueProg(120) shifted the hue by that many degrees.
        Color.colorToHSV(pixel.getPixel(0, 0), hsv);
        assertEquals(120f, hsv[0], 5f); // red turned green

        sticker.setAlphaProg(100);
        // The expected alpha is 255 - 100 = 155, so alpha progress counts down from full opacity.
        assertEquals(155, image.getImageAlpha());
    }

    @Test
    public void componentInfoRestoresAStickerAndOptimizeScalesTheSavedSize() {
        DRWNRDK_ResizableStickerView a = newSticker();
        a.setBgDrawable(R.drawable.sticker2);
        a.setX(30);
        a.setY(40);
        a.setRotation(15);
        // Mirroring the inner image checks that a flip of the image survives the round trip, and
        // not only the sticker's own position and rotation.
        a.findViewWithTag("main_iv").setRotationY(-180);
        DRWNRDK_ComponentInfo info = a.getComponentInfo();

        DRWNRDK_ResizableStickerView b = newSticker();
        b.setComponentInfo(info);
        assertEquals(30f, b.getX(), 0.01f);
        assertEquals(40f, b.getY(), 0.01f);
        assertEquals(15f, b.getRotation(), 0.01f);
        assertEquals(-180f, b.findViewWithTag("main_iv").getRotationY(), 0.01f);
        assertEquals(R.drawable.sticker2, b.getComponentInfo().getRES_ID());
        // The restored sticker's layout width is taken from the saved width.
        assertEquals(info.getWIDTH(), b.getLayoutParams().width);

        b.optimize(2f, 2f);
        b.optimize(2f, 2f); // the size is taken from the saved size, so it does not compound
        assertEquals(2 * info.getWIDTH(), b.getLayoutParams().width);
        assertEquals(2 * info.getHEIGHT(), b.getLayoutParams().height);
        // Unlike the size, the position is scaled from its current value, so x goes 30, then 60,
        // then 120 across the two calls.
        assertEquals(120f, b.getX(), 0.01f);
    }
}
