/*
 * Drives the photo editor end to end under Robolectric. The app is started through
 * MainActivityTest, a photo is returned as a camera app or the gallery would return it, and the
 * editor then runs on it. Face detection, blemish removal, undo and redo, skin smoothing and the
 * hand-off to the sticker screen are checked by reading pixels of the shown bitmap. Background
 * work is awaited through MainActivityTest.waitFor, mostly until the blocking layer
 * img_layer_disable is gone. Static fields of the activities (orgBit, bitmap, mFaceProcessor)
 * carry state between screens, and the tests read or set them directly.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldalix.dlib.VisionDetRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameActivityTest {

    /** Starts the app, takes the photo with the camera as a camera app would, and opens the editor on it. */
    private static DRWNRDK_FrameActivity openEditor(Bitmap photo) throws Exception {
        // The camera intent's EXTRA_OUTPUT names the file the camera should write to, so the photo
        // is written under that name in external storage for the editor to find.
        DRWNRDK_MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.btncamera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A RESULT_OK with no data intent mimics a camera that wrote to the given output, and the
        // main screen answers it by starting the editor.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The editor is built from the intent the main screen started, so it receives the same
        // data Uri.
        DRWNRDK_FrameActivity editor = Robolectric.buildActivity(DRWNRDK_FrameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView image = editor.findViewById(R.id.main_img);
        // Loading is taken as done once the image has a drawable; the extra second of main-looper
        // time lets anything the editor posts afterwards run.
        MainActivityTest.waitFor(() -> image.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return editor;
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, a quick tap with no movement, in the
     * view's own coordinates.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Clicks the control, then waits until img_layer_disable is GONE, which the tests use as the
     * signal that the editor's background work has finished.
     */
    private static void clickAndWait(DRWNRDK_FrameActivity editor, int id) throws InterruptedException {
        editor.findViewById(id).performClick();
        View layer = editor.findViewById(R.id.img_layer_disable);
        MainActivityTest.waitFor(() -> layer.getVisibility() == View.GONE);
    }

    private static Bitmap shown(DRWNRDK_FrameActivity editor) {
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.main_img)).getDrawable()).getBitmap();
    }

    /**
     * Returns the mean of the three colour channels, from 0 to 255; alpha is ignored.
     */
    private static int gray(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    /** Mean difference between neighbouring pixels around (cx, cy): the skin's fine texture. */
    private static double roughness(Bitmap bitmap, int cx, int cy) {
        // The 16x16 window has 256 pixels, and each adds one horizontal and one vertical
        // difference, hence the division by 512. Reads reach cx+8 and cy+8, so the point must lie
        // at least 9 pixels inside the right and bottom edges and 8 inside the left and top.
        double sum = 0;
        for (int y = cy - 8; y < cy + 8; y++) {
            for (int x = cx - 8; x < cx + 8; x++) {
                sum += Math.abs(gray(bitmap, x + 1, y) - gray(bitmap, x, y)) + Math.abs(gray(bitmap, x, y + 1) - gray(bitmap, x, y));
            }
        }
        return sum / 512;
    }

    private static String text(DRWNRDK_FrameActivity editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void removesBlemishUndoesRedoesSmoothsAndHandsOn() throws Exception {
        // The decoded photo is copied into a mutable ARGB_8888 bitmap so the Canvas and setPixel
        // calls below can change it.
        Bitmap photo = BitmapFactory.decodeStream(getClass().getResourceAsStream("/face.jpg")).copy(Bitmap.Config.ARGB_8888, true);
        // Starting the app builds the shared face processor, which finds landmarks on the same
        // photo before the editor sees it.
        MainActivityTest.start();
        // get(0) needs at least one face in the photo; with none, the list access throws.
        List<VisionDetRet> faces = DRWNRDK_MainActivity.mFaceProcessor.detect(photo);
        List<Point> marks = faces.get(0).getFaceLandmarks();
        // The left cheek lies between the jaw and the nose; the right one mirrors it.
        int leftX = (marks.get(2).x + marks.get(31).x) / 2, leftY = (marks.get(2).y + marks.get(31).y) / 2;
        int rightX = (marks.get(14).x + marks.get(35).x) / 2, rightY = (marks.get(14).y + marks.get(35).y) / 2;
        Paint dark = new Paint();
        dark.setColor(Color.rgb(40, 20, 20));
        // This radius-3 dark dot is the blemish the editor has to remove.
        new Canvas(photo).drawCircle(leftX, leftY, 3, dark);
        // Coarse skin texture on the right cheek, for the smoothing to even out.
        for (int y = rightY - 8; y < rightY + 8; y++) {
            for (int x = rightX - 8; x < rightX + 8; x++) {
                // d follows a checker of 2x2 blocks. For x=4, y=6, 2+3=5 is odd, so the pixel is
                // darkened by 24. For x=4, y=4 the sum is 4, which is even, so the pixel stays
                // unchanged.
                int c = photo.getPixel(x, y), d = (x / 2 + y / 2) % 2 == 0 ? 0 : -24;
                photo.setPixel(x, y, Color.rgb(Color.red(c) + d, Color.green(c) + d, Color.blue(c) + d));
            }
        }

        DRWNRDK_FrameActivity editor = openEditor(photo);
        // faceMaskStatus is read by reflection; a positive value means a face was found, and the
        // test uses it as the face width.
        int faceWidth = (int) ReflectionHelpers.getField(editor, "faceMaskStatus");
        assertTrue(faceWidth > 0);
        // size4 must equal faceMaskStatus scaled by 60/344; for example, a value of 172 gives 30.
        assertEquals(faceWidth / 344f * 60, (float) ReflectionHelpers.getField(editor, "size4"), 0.01f);

        Bitmap edited = shown(editor);
        // Landmarks were found on the photo but pixels are read from the editor's bitmap. The
        // scale takes the photo as 150 pixels wide, so a 300-wide edited bitmap doubles every
        // coordinate.
        float scale = edited.getWidth() / 150f;
        // skinY lies 8 photo pixels above the dot, outside its radius of 3, so it samples plain
        // cheek.
        int dotX = Math.round(leftX * scale), dotY = Math.round(leftY * scale), skinY = dotY - Math.round(8 * scale);
        // Before any edit, the dot is more than 40 gray levels darker than the skin above it.
        assertTrue(gray(edited, dotX, skinY) - gray(edited, dotX, dotY) > 40);

        // Holding Compare shows the original; the options hide and show again.
        View compare = editor.findViewById(R.id.compare);
        long now = SystemClock.uptimeMillis();
        compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // assertSame requires the identical object, so holding Compare must swap in orgBit itself.
        assertSame(DRWNRDK_FrameActivity.orgBit, shown(editor));
        compare.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertSame(edited, shown(editor));
        // The hide is checked only after a second of looper time, while showing again is checked
        // straight away.
        editor.findViewById(R.id.btn_up_down).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, editor.findViewById(R.id.res_container).getVisibility());
        editor.findViewById(R.id.btn_up_down).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.res_container).getVisibility());

        // After circle4 is chosen, a tap on the dot must bring it within 25 gray levels of the
        // skin above and count one undo step.
        editor.findViewById(R.id.circle4).performClick();
        tap(editor.findViewById(R.id.main_img), dotX, dotY);
        MainActivityTest.waitFor(() -> editor.findViewById(R.id.img_layer_disable).getVisibility() == View.GONE);
        // edited is read again without calling shown, so the removal has to draw into the same
        // bitmap object that was already shown.
        assertTrue(Math.abs(gray(edited, dotX, skinY) - gray(edited, dotX, dotY)) < 25);
        assertEquals("1", text(editor, R.id.txt_undo));

        // Undo restores the dot and moves the step from the undo counter to the redo counter; redo
        // then reverses both.
        clickAndWait(editor, R.id.btn_undo);
        assertTrue(gray(edited, dotX, skinY) - gray(edited, dotX, dotY) > 40);
        assertEquals("0", text(editor, R.id.txt_undo));
        assertEquals("1", text(editor, R.id.txt_redo));

        clickAndWait(editor, R.id.btn_redo);
        assertTrue(Math.abs(gray(edited, dotX, skinY) - gray(edited, dotX, dotY)) < 25);
        assertEquals("1", text(editor, R.id.txt_undo));
        assertEquals("0", text(editor, R.id.txt_redo));

        clickAndWait(editor, R.id.txt_skin_smooth);
        int cheekX = Math.round(rightX * scale), cheekY = Math.round(rightY * scale);
        double before = roughness(edited, cheekX, cheekY);
        // The corner pixel is kept to check that smoothing leaves pixels far from the face
        // unchanged.
        int corner = edited.getPixel(1, 1);
        SeekBar seekBar = editor.findViewById(R.id.saseek);
        seekBar.setProgress(80);
        // setProgress does not deliver onStopTrackingTouch, so the callback is called directly, as
        // releasing the thumb would.
        editor.onStopTrackingTouch(seekBar);
        MainActivityTest.waitFor(() -> editor.findViewById(R.id.img_layer_disable).getVisibility() == View.GONE);
        // Smoothing must cut the right cheek's roughness below 60% of its earlier value.
        assertTrue(roughness(shown(editor), cheekX, cheekY) < before * 0.6);
        assertEquals(corner, shown(editor).getPixel(1, 1));

        editor.findViewById(R.id.btn_done).performClick();
        Intent stickers = shadowOf(editor).getNextStartedActivity();
        assertEquals(DRWNRDK_StickerTextActivity.class.getName(), stickers.getComponent().getClassName());
        // Done hands the image on through the static DRWNRDK_FrameActivity.bitmap, whose pixels
        // must equal the shown image.
        assertTrue(DRWNRDK_FrameActivity.bitmap.sameAs(shown(editor)));
        editor.findViewById(R.id.btn_back).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void failedImportShowsTheErrorAndTapsAfterCancelDoNothing() throws Exception {
        // An earlier editor left its bitmap; the gallery still lists a photo whose file is gone.
        DRWNRDK_FrameActivity.orgBit = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        DRWNRDK_MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.btngallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Gallery.path points at a file that is never written, so the provider's row names a file
        // that does not exist.
        MainActivityTest.Gallery.path = new File(Environment.getExternalStorageDirectory(), "gone.png").getAbsolutePath();
        Robolectric.setupContentProvider(MainActivityTest.Gallery.class, "media");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        DRWNRDK_FrameActivity editor = Robolectric.buildActivity(DRWNRDK_FrameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The failed load is taken as over once the progress view avi is GONE.
        MainActivityTest.waitFor(() -> editor.findViewById(R.id.avi).getVisibility() == View.GONE);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.error), shadowOf(error).getTitle());

        // After Cancel, the editor must stay open and a tap on the image must record no undo step.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(editor.findViewById(R.id.main_img), 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0", text(editor, R.id.txt_undo));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void photoWithoutFaceGetsTheNoFaceDialogOnSmoothing() throws Exception {
        // A flat skin-coloured image holds no face, so faceMaskStatus stays 0 and asking for
        // smoothing brings up the no-face dialog.
        Bitmap plain = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.rgb(200, 160, 140));
        DRWNRDK_FrameActivity editor = openEditor(plain);
        assertEquals(0, (int) ReflectionHelpers.getField(editor, "faceMaskStatus"));
        editor.findViewById(R.id.txt_skin_smooth).performClick();
        assertEquals(editor.getString(R.string.face_err_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
