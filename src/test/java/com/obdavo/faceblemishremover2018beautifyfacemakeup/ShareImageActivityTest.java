/*
 * Checks the screen that shows one saved image from the path in its "uri" extra. It must load that
 * file into its image view and share it through the app's FileProvider to an activity that accepts
 * images. Back must return to the main screen and finish, and delete must remove the file and open
 * the main screen.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {

    @Test
    public void showsSharesGoesBackAndDeletesTheImage() throws Exception {
        // Roots are cleared here because this class does not go through MainActivityTest.start,
        // which normally does it.
        MainActivityTest.forgetFileProviderRoots();
        File folder = MainActivityTest.appFolder(RuntimeEnvironment.getApplication());
        folder.mkdirs();
        File image = MainActivityTest.savePng(new File(folder, "saved.png"), 30, 20);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DRWNRDK_ShareImageActivity.class).putExtra("uri", image.getAbsolutePath());
        DRWNRDK_ShareImageActivity activity = Robolectric.buildActivity(DRWNRDK_ShareImageActivity.class, intent).setup().get();
        assertTrue(((ImageView) activity.findViewById(R.id.imageview)).getDrawable() instanceof BitmapDrawable);

        ComponentName sharer = new ComponentName("org.example.sharer", "org.example.sharer.Share");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(sharer);
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND, "image/*");
        images.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(sharer, images);
        activity.findViewById(R.id.btnshare).performClick();
        // Sharing may complete off the main thread, so the test waits until an activity start has
        // been recorded.
        MainActivityTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri stream = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        // The shared Uri must use the app's provider and keep the file's name.
        assertEquals("saved.png", stream.getLastPathSegment());

        activity.findViewById(R.id.btnback).performClick();
        assertEquals(DRWNRDK_MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity.findViewById(R.id.btndelete).performClick();
        // Delete must remove the file from storage and also start the main screen.
        assertFalse(image.exists());
        assertEquals(DRWNRDK_MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
