/*
 * Checks the sticker screen, which takes its photo from the static DRWNRDK_FrameActivity.bitmap.
 * Two stickers are added from the sticker row, selection is moved between them by touch, and
 * saving must write a PNG into the app folder at the photo's own size. After saving, the share
 * screen must open with the saved file's path.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obdavo.demo.view.DRWNRDK_ResizableStickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StickerTextActivityTest {

    @Test
    public void addsSelectsAndSavesStickersAtTheBitmapSize() {
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The photo is handed over through the static field, as the editor does on Done, before
        // the screen is built.
        DRWNRDK_FrameActivity.bitmap = photo;
        DRWNRDK_StickerTextActivity activity = Robolectric.buildActivity(DRWNRDK_StickerTextActivity.class).setup().get();
        // A short idle lets the sticker row fill before its children are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ViewGroup row = activity.findViewById(R.id.sticker_row);
        row.getChildAt(0).performClick();
        row.getChildAt(1).performClick();
        // A second of looper time lets both stickers attach and be laid out, which gives them the
        // size used by the touch below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ViewGroup frame = activity.findViewById(R.id.sticker_frame);
        assertEquals(3, frame.getChildCount()); // the photo and two stickers
        DRWNRDK_ResizableStickerView a = (DRWNRDK_ResizableStickerView) frame.getChildAt(1);
        DRWNRDK_ResizableStickerView b = (DRWNRDK_ResizableStickerView) frame.getChildAt(2);
        // Only the sticker added last shows its border.
        assertFalse(a.getBorderVisbilty());
        assertTrue(b.getBorderVisbilty());

        // Touching the first sticker selects it and hides the second one's border.
        long t = SystemClock.uptimeMillis();
        // The touch is at the sticker's centre in its own coordinates; a single ACTION_DOWN is
        // enough to move the selection.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.getWidth() / 2f, a.getHeight() / 2f, 0));
        assertTrue(a.getBorderVisbilty());
        assertFalse(b.getBorderVisbilty());

        activity.findViewById(R.id.btn_save).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DRWNRDK_ShareImageActivity.class.getName(), next.getComponent().getClassName());
        File file = new File(next.getStringExtra("uri"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name)), file.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved image has the photo's 300x400 size, not the size of the frame on screen.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
        // The stickers are drawn over the blue photo.
        int notBlue = 0;
        // Every fifth pixel in each direction is sampled, 60 by 80, so 4800 points; a blue channel
        // below 128 cannot come from the pure blue photo.
        for (int x = 0; x < 300; x += 5)
            for (int y = 0; y < 400; y += 5)
                if (Color.blue(saved.getPixel(x, y)) < 128) notBlue++;
        assertTrue(notBlue > 0);
    }
}
