/*
 * Runs as a diagnostic rather than a check: it makes no assertions and fails only if starting the
 * app or writing the screenshot throws.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldalix.dlib.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on its host here: `mvn -B test -Dtest=AppStart` opens the main screen under
 * Robolectric, allows the three permissions it asks for, as the device's user would, tells what it shows and
 * draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // start grants any permissions that were requested and waits for the loading overlay to
        // hide, so what is printed here is the screen after loading.
        DRWNRDK_MainActivity activity = MainActivityTest.start();
        View screen = activity.getWindow().getDecorView();
        System.out.println("App folder: " + MainActivityTest.appFolder(activity) + " exists=" + MainActivityTest.appFolder(activity).isDirectory());
        // File.length returns 0 for a missing file, so the printed size shows whether the model
        // was copied.
        System.out.println("Face model: " + Constants.getFaceShapeModelPath() + " (" + new File(Constants.getFaceShapeModelPath()).length() + " bytes)");
        System.out.println("Face processor built: " + (DRWNRDK_MainActivity.mFaceProcessor != null));
        System.out.println("Loading overlay shown: " + activity.findViewById(R.id.relativeLayout).isShown());
        print(screen);
        // The shot takes the decor view's current size, so it is only as large as the window laid
        // out by the activity's setup.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first and prints every shown TextView, buttons included since they
     * extend it; isShown also requires each ancestor to be visible, so text inside hidden
     * containers is skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("Shows: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
