/*
 * Serves as the home screen of a photo editing app. On start it asks for storage, network-state
 * and camera permissions, then copies a face shape model out of the raw resources on a background
 * task and builds a shared face processor, while a progress overlay covers the screen. Three
 * interstitial ads load either at once or after an EEA consent dialog, and a shared preference
 * records that consent was handled. Camera and gallery buttons start outside activities for a
 * picture, and onActivityResult passes the resulting URI to the frame editing screen. Other
 * buttons open store pages, a share chooser, a privacy dialog or the saved creations screen; the
 * gallery and creations buttons first show an ad when one is loaded.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.caldalix.dlib.Constants;
import com.caldalix.dlib.FaceProcessor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DRWNRDK_MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell a gallery result from a camera result; the
     * two values only need to differ.
     */
    private static final int REQUEST_GALLERY = 764;
    private static final int REQUEST_CAMERA = 872;
    ImageView btncamera, btngallery, btnmycreation, btnprivacy, btninvitefriend, btnmoreapp, btnrateapp;
    /**
     * Set by launchCamera before the camera starts and by a gallery result. The camera result
     * carries no data, so the camera branch of onActivityResult reads the URI back from this
     * field.
     */
    private Uri selectedImageUri;
    private ParcelFileDescriptor mInputPFD;
    /**
     * Screen size minus fixed margins, computed in initHeightWidth; static, so it can be read
     * without an instance.
     */
    public static int centerRelWidth, centerRelHeight;
    Intent i;
    private File file = null;
    AlertDialog alertDialog;
    /**
     * Static, so it outlives this activity; InitObject builds it only while it is null, and later
     * starts reuse the same processor.
     */
    public static FaceProcessor mFaceProcessor;
    ProgressBar progressBar;
    RelativeLayout relativeLayout;
    /**
     * All three ads use the same unit id and are created by loadAds, so they stay null until
     * loadAds runs.
     */
    InterstitialAd interstitialAd,galleryInterstitialAd,myCreationInterstitialAd;
    ProgressDialog progressDialog;
    private ConsentSDK consentSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drwnrdk_activity_main);
        // Full screen, screen kept on, portrait only.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The builder must run before checkConsent below, which uses consentSDK.
        initConsentSDK(this);
        // The consent dialog appears only when no choice is stored yet, a network is up and the
        // user is in the EEA. In every other case the ads load at once. In the consent branch,
        // loadAds, which creates galleryInterstitialAd and myCreationInterstitialAd, runs only
        // after the user answers.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this)) {
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                    // The flag is stored before the dialog is dismissed, so later starts take the
                    // else branch and load ads at once.
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();
                    loadAds();
                }
            });
        } else {
            loadAds();
        }

        // Before Marshmallow, permissions are granted at install time, so setup runs directly.
        // InitObject is started before showInitAnim and init, and its onPostExecute can only run
        // after this method returns on the main thread, so the overlay views are found by then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new InitObject().execute();
            showInitAnim();
            init();
        } else {
            // Setup runs only in onGranted. If the user denies, none of the three calls runs and
            // the buttons get no click listeners.
            Permissions.check(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA}, "All permissions are required to run Application.", null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    new InitObject().execute();
                    showInitAnim();
                    init();
                }
            });
        }
    }
    /**
     * Wires all seven buttons to this activity's onClick, then measures the screen; generatefolder
     * runs first so the app folder exists before any button is used.
     */
    void init() {

        generatefolder();
        btncamera = findViewById(R.id.btncamera);

        btngallery = findViewById(R.id.btngallery);
        btnmycreation = findViewById(R.id.btnmycreation);
        btnprivacy = findViewById(R.id.btnprivacy);
        btninvitefriend = findViewById(R.id.btninvitefriend);
        btnmoreapp = findViewById(R.id.btnmoreapp);
        btnrateapp = findViewById(R.id.btnrateapp);
        btncamera.setOnClickListener(this);
        btngallery.setOnClickListener(this);
        btnmycreation.setOnClickListener(this);
        btnprivacy.setOnClickListener(this);
        btninvitefriend.setOnClickListener(this);
        btnmoreapp.setOnClickListener(this);
        btnrateapp.setOnClickListener(this);
        progressDialog = new ProgressDialog(DRWNRDK_MainActivity.this);
        progressDialog.setMessage("Loading...");
        relativeLayout = findViewById(R.id.relativeLayout);
        progressBar = findViewById(R.id.progressbar);
        initHeightWidth();
    }
    /**
     * Creates a folder named after the app_name string at the root of external storage; mkdirs
     * also creates missing parents, and its result is not checked.
     */
    void generatefolder() {
        File path = Environment.getExternalStorageDirectory();
        File root = new File(path, getResources().getString(R.string.app_name));
        if (!root.exists()) {
            root.mkdirs();
        }
    }
    /**
     * On the first call init has not yet run, so progressBar is null and the views are looked up
     * here. Either branch leaves the overlay visible until InitObject.onPostExecute hides it.
     */
    void showInitAnim() {


        if (progressBar != null) {
            relativeLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

        } else {
            relativeLayout = findViewById(R.id.relativeLayout);
            relativeLayout.setVisibility(View.VISIBLE);
            progressBar = findViewById(R.id.progressbar);
            progressBar.setVisibility(View.VISIBLE);

        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btncamera:
                //Start launching camera
                launchCamera();
                break;
            case R.id.btngallery:
                //Start gallery
                if (galleryInterstitialAd.isLoaded()) {
                    galleryInterstitialAd.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            onGalleryButtonClick();
                        }
                    });
                    galleryInterstitialAd.show();
                } else {
                    onGalleryButtonClick();
                }

                break;
            case R.id.btnmoreapp:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opens a store search for this publisher's apps; if no activity can handle
                    // it, the catch opens the store page of this app instead.
                    intent.setData(Uri.parse("https://play.google.com/store/search?q=pub:" + getResources().getString(R.string.moreapps_search_string)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.btnrateapp:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.btninvitefriend:

                //share the store link of the app
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text is the subject string followed by the store link built from this
                // package name.
                String sAux = getString(R.string.share_subject) + " http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
                break;
            case R.id.btnmycreation:
                // Same pattern as the gallery button: the creations screen starts from the ad's
                // close callback when an ad is loaded.
                if (myCreationInterstitialAd.isLoaded()) {
                    myCreationInterstitialAd.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            i = new Intent(getApplicationContext(), DRWNRDK_MyCreation.class);
                            startActivity(i);
                        }
                    });
                    myCreationInterstitialAd.show();
                } else {
                    i = new Intent(DRWNRDK_MainActivity.this, DRWNRDK_MyCreation.class);
                    startActivity(i);
                }

                break;
            case R.id.btnprivacy:
                // The dialog has no buttons, so the user closes it with back or by touching
                // outside.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle("Privacy Policy");
                builder.setMessage(getString(R.string.privacymaessage));
                builder.show();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only successful results are handled; a cancelled pick or capture does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_GALLERY) {
                if (imageReturnedIntent != null) {
                    selectedImageUri = imageReturnedIntent.getData();
                    Log.e("gallery", "selectedImageUri = " + selectedImageUri);

                    // Before Android N, the URI from the picker is passed on as is, with grant
                    // flags. From N on, it is resolved to a file path and wrapped again through
                    // this app's FileProvider (authority is package name plus ".provider"), so the
                    // frame screen receives a content URI served by this app.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Intent createframe_intent = new Intent(DRWNRDK_MainActivity.this, DRWNRDK_FrameActivity.class);
                        createframe_intent.setData(selectedImageUri);
                        createframe_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        createframe_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        createframe_intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        startActivity(createframe_intent);
                    } else {
                        String realPath = DRWNRDK_RealPathUtil.getRealPath(DRWNRDK_MainActivity.this, selectedImageUri);
                        Intent createframe_intent = new Intent(DRWNRDK_MainActivity.this, DRWNRDK_FrameActivity.class);

                        File newFile = new File(realPath);
                        Uri contentUri = FileProvider.getUriForFile(
                                DRWNRDK_MainActivity.this, getApplicationContext().getPackageName() + ".provider",
                                newFile);
                        createframe_intent.setData(contentUri);
                        // setFlags replaces every earlier flag, so only read access is granted
                        // here.
                        createframe_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(createframe_intent);
                    }

                } else {
                    // A success result with no intent shows an error dialog; both buttons only
                    // close it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DRWNRDK_MainActivity.this);
                    builder.setTitle(getResources().getString(R.string.error));
                    builder.setMessage(getResources().getString(R.string.error_msg));

                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
            // The camera writes to the EXTRA_OUTPUT URI and returns no data, so this branch relies
            // on selectedImageUri from launchCamera.
            if (requestCode == REQUEST_CAMERA) {
                Log.e("camera", "selectedImageUri = " + selectedImageUri);

                Intent createframe_intent = new Intent(DRWNRDK_MainActivity.this, DRWNRDK_FrameActivity.class);
                createframe_intent.setData(selectedImageUri);
                createframe_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                createframe_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                createframe_intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivity(createframe_intent);
            }
        }

    }

    /**
     * Width loses 2 dp and height loses 2 + 40 + 40 = 82 dp. For example, if dpToPx returns 6 px
     * and 246 px, a 1080 by 1920 screen gives 1074 by 1674.
     */
    private void initHeightWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        centerRelWidth = displaymetrics.widthPixels - DRWNRDK_ImageUtils.dpToPx(DRWNRDK_MainActivity.this, 2);
        centerRelHeight = displaymetrics.heightPixels - DRWNRDK_ImageUtils.dpToPx(DRWNRDK_MainActivity.this, (2 + 40 + 40));
    }

    /**
     * The file name comes from the yyyyMMdd_HHmmss pattern, so two captures in the same second get
     * the same name; createNewFile leaves an existing file in place and returns false.
     */
    private void launchCamera() {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String filename = timeStampFormat.format(new Date());
        file = new File(Environment.getExternalStorageDirectory(), filename + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                selectedImageUri = FileProvider.getUriForFile(DRWNRDK_MainActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                refreshGallery(DRWNRDK_MainActivity.this, file.getAbsolutePath());
                intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentCamera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                selectedImageUri = Uri.fromFile(file);
            }

            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
            startActivityForResult(intentCamera, REQUEST_CAMERA);
        }
    }


    /**
     * Asks for any image through ACTION_PICK inside a chooser; a failure to start is only printed,
     * so nothing happens on screen.
     */
    private void onGalleryButtonClick() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), REQUEST_GALLERY);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index the path; the empty callback means no caller waits for the
     * scan to finish.
     */
    public void refreshGallery(Context context, String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });
    }

    /**
     * Each loader makes a new ad object and requests it with the request built by
     * ConsentSDK.getAdRequest, so the stored consent choice applies.
     */
    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(DRWNRDK_MainActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(DRWNRDK_MainActivity.this));
    }

    private void loadGalleryInterstitial() {
        galleryInterstitialAd = new InterstitialAd(DRWNRDK_MainActivity.this);
        galleryInterstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        galleryInterstitialAd.loadAd(ConsentSDK.getAdRequest(DRWNRDK_MainActivity.this));
    }

    private void loadMyCreationInterstitial() {
        myCreationInterstitialAd = new InterstitialAd(DRWNRDK_MainActivity.this);
        myCreationInterstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        myCreationInterstitialAd.loadAd(ConsentSDK.getAdRequest(DRWNRDK_MainActivity.this));
    }
    /**
     * Loads the face model off the main thread, and hides the startup overlay once the face
     * processor exists.
     */
    public class InitObject extends AsyncTask<Object, Object, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {

            // The shape model is copied out of the raw resources only when it is not already at
            // the model path. A failed copy is logged and its partial file removed, so the next
            // start copies again; the processor is still built from that path.
            String path = Constants.getFaceShapeModelPath();
            File dat = new File(path);
            if (!dat.exists()) {
                try {
                    DRWNRDK_FileUtils.copyFileFromRawToOthers(DRWNRDK_MainActivity.this.getApplicationContext(), R.raw.shape_predictor, path);
                } catch (Exception e) {
                    e.printStackTrace();
                    dat.delete();
                }
            }

            // Checked again here because the field is static, so only the first task in the
            // process builds a processor.
            if (mFaceProcessor == null) {
                mFaceProcessor = new FaceProcessor(Constants.getFaceShapeModelPath());
            }
            return null;
        }

        /**
         * Runs on the main thread after doInBackground. The overlay views were set by
         * showInitAnim, which runs right after execute on that same thread.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            relativeLayout.setVisibility(View.GONE);
        }


    }

    /**
     * Builds the consent helper with a log tag, the privacy policy link and the publisher id, all
     * of which the consent dialog uses.
     */
    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag
                .addPrivacyPolicy(getString(R.string.privacy_link)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publisher_id)) // Add your admob publisher id
                .build();
    }

    /**
     * Called either from onCreate or from the consent callback; it recreates all three ads each
     * time.
     */
    private void loadAds() {

        loadInterstitial();
        loadMyCreationInterstitial();
        loadGalleryInterstitial();
    }

    /**
     * Writes isDone = true to the "consentpreff" file; apply saves in the background, and the
     * in-memory value is visible at once to isConsentDone.
     */
    void setPref() {
        SharedPreferences getprefs = getSharedPreferences("consentpreff",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = getprefs.edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }

    /**
     * Defaults to false, so on a first launch with no saved file the consent check in onCreate
     * runs.
     */
    boolean isConsentDone() {
        SharedPreferences getprefs = getSharedPreferences("consentpreff",
                Context.MODE_PRIVATE);
        return getprefs.getBoolean("isDone", false);
    }

    /**
     * True only when an active network exists and is connected; with no network, onCreate skips
     * the consent dialog and loads the ads at once.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
