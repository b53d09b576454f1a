/*
 * Tests the app's main screen under Robolectric and provides helpers that the other test classes
 * reuse. The main helper, start, launches the screen, grants whatever permissions it asks for and
 * waits out loading. waitFor polls a condition while running the main looper. Gallery stands in
 * for the media provider that answers a picked image's query. Around these helpers the tests check
 * the permission request, the camera and gallery flows that open the editor, the saved-creations
 * list, the menu buttons and the locale-dependent consent dialog.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.caldalix.dlib.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starts the main screen as its user would: on the first start the user allows the three
     * permissions asked, then the loading overlay is waited out.
     */
    static DRWNRDK_MainActivity start() throws Exception {
        // Roots are cleared before the activity is built so that FileProvider Uris resolve against
        // this test's storage folder.
        forgetFileProviderRoots();
        DRWNRDK_MainActivity activity = Robolectric.buildActivity(DRWNRDK_MainActivity.class).setup().get();
        // A request exists only when the permissions were not already held; with none, the grant
        // step is skipped.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Permissions are granted on the application before the callback, so checks made
            // inside onRequestPermissionsResult see them held. The new int array is all zeros,
            // which is PERMISSION_GRANTED for each entry.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        View overlay = activity.findViewById(R.id.relativeLayout);
        // The relativeLayout overlay hides once loading is done; waitFor keeps the looper running
        // meanwhile.
        waitFor(() -> overlay.getVisibility() == View.GONE);
        return activity;
    }

    /** FileProvider keeps its roots across tests, while each test gets a new external storage folder. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is a private static map of the support FileProvider, reached by reflection.
        // Clearing it makes the next lookup build roots from the current storage paths.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Polls up to 1200 times with a 50 ms sleep between tries, roughly 60 seconds. Each try idles
     * the main looper so that callbacks posted from background threads run. The final assertTrue
     * fails the test if the condition never became true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static File appFolder(Context context) {
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
    }

    /**
     * Writes a transparent bitmap of the given size as PNG and returns the same File, so callers
     * can chain on it.
     */
    static File savePng(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startMakesFolderCopiesModelAndBuildsFaceProcessor() throws Exception {
        // The static processor is cleared first, so the assertion proves that this start built it
        // rather than an earlier test.
        DRWNRDK_MainActivity.mFaceProcessor = null;
        DRWNRDK_MainActivity activity = start();
        assertNotNull(DRWNRDK_MainActivity.mFaceProcessor);
        // The copied model must have the same byte count as the host's dlib model file, so that
        // file has to exist on the machine running the test.
        assertEquals(new File("/usr/share/dlib/shape_predictor_68_face_landmarks.dat").length(), new File(Constants.getFaceShapeModelPath()).length());
        assertTrue(appFolder(activity).isDirectory());
        // The rate button's listener is only set after the permissions are granted; the
        // refused-permission test checks the opposite case.
        assertTrue(activity.findViewById(R.id.btnrateapp).hasOnClickListeners());
    }

    @Test
    public void refusedPermissionLeavesTheButtonsUnset() {
        DRWNRDK_MainActivity activity = Robolectric.buildActivity(DRWNRDK_MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, ACCESS_NETWORK_STATE, CAMERA}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        // The second permission, ACCESS_NETWORK_STATE, is refused with -1, PERMISSION_DENIED,
        // while the other two are granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1, 0});
        assertFalse(activity.findViewById(R.id.btnrateapp).hasOnClickListeners());
    }

    @Test
    public void cameraCapturesToProviderUriAndOpensEditor() throws Exception {
        DRWNRDK_MainActivity activity = start();
        activity.findViewById(R.id.btncamera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's own FileProvider, whose authority is the package
        // name plus ".provider".
        assertEquals(activity.getPackageName() + ".provider", output.getAuthority());

        // A camera result carries no data intent, so the editor must be given the output Uri that
        // was handed to the camera.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(DRWNRDK_FrameActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(output, editor.getData());
    }

    /** The gallery's provider: a picked image's row gives the file's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; tests set the path
         * before registering the provider.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns one row holding path, whatever the Uri or selection.
            // MatrixCursor.addRow throws if the projection asks for anything other than exactly
            // one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        /**
         * Only query has behaviour; the remaining overrides return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryPickOpensEditorWithProviderUriAndEmptyPickShowsError() throws Exception {
        DRWNRDK_MainActivity activity = start();
        activity.findViewById(R.id.btngallery).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery button starts a chooser, and the actual pick intent is wrapped inside it.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Gallery.path = savePng(new File(Environment.getExternalStorageDirectory(), "picked.png"), 8, 8).getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(DRWNRDK_FrameActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives a Uri from the app's own provider for the path that the row
        // returned, under the "external" root, and not the media Uri.
        assertEquals("content://" + activity.getPackageName() + ".provider/external/picked.png", editor.getData().toString());

        // A pick that returns OK but has no data intent must show an error dialog instead of
        // opening the editor.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void myCreationListsSavedImagesNewestFirstAndOpensShare() throws Exception {
        DRWNRDK_MainActivity activity = start();
        // The older file's time is set to 1,000,000 ms after the epoch, while the newer file keeps
        // its write time, so newest-first ordering puts newer.png at position 0.
        savePng(new File(appFolder(activity), "older.png"), 20, 30).setLastModified(1_000_000L);
        File newer = savePng(new File(appFolder(activity), "newer.png"), 30, 20);
        activity.findViewById(R.id.btnmycreation).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DRWNRDK_MyCreation creation = Robolectric.buildActivity(DRWNRDK_MyCreation.class, intent).setup().get();
        RecyclerView list = creation.findViewById(R.id.recycler_view);
        // Running the looper lets any posted loading and layout happen before the count and the
        // view-holder lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // Position 0 is the newest file, so clicking it must open the share screen with
        // newer.png's path in the "uri" extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent share = shadowOf(creation).getNextStartedActivity();
        assertEquals(DRWNRDK_ShareImageActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), share.getStringExtra("uri"));
    }

    @Test
    public void privacyInviteMoreAppsAndRate() throws Exception {
        DRWNRDK_MainActivity activity = start();
        activity.findViewById(R.id.btnprivacy).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.btninvitefriend).performClick();
        // Invite starts a chooser whose wrapped ACTION_SEND text must end with the app's store id
        // parameter.
        Intent invite = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + activity.getPackageName()));

        activity.findViewById(R.id.btnmoreapp).performClick();
        // More apps opens a store search by publisher.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/search?q=pub:"));

        activity.findViewById(R.id.btnrateapp).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void consentIsAskedOnlyInTheEeaAndTheAnswerIsKept() {
        // Builder.dialog is static, so it is cleared first; a non-null value afterwards must then
        // come from the start that follows.
        ConsentSDK.Builder.dialog = null;
        Robolectric.buildActivity(DRWNRDK_MainActivity.class).setup();
        // Under the default US locale, no consent dialog is built.
        assertNull(ConsentSDK.Builder.dialog);

        // The German locale makes the consent check treat the device as in the EEA; the finally
        // block restores US so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            DRWNRDK_MainActivity activity = Robolectric.buildActivity(DRWNRDK_MainActivity.class).setup().get();
            Dialog dialog = ConsentSDK.Builder.dialog;
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertTrue(activity.isConsentDone());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }
}
