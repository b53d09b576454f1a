/*
 * Shows a saved photo passed in by path, lets the user share or delete it, and shows a banner ad
 * after an optional consent step. onCreate runs the consent check first, then sets up the window,
 * loads the bitmap from the "uri" extra and wires the three buttons. setPref and isConsentDone
 * share one preference flag, so once a consent result is stored, later launches go straight to
 * loading ads. The back button and a successful delete both return to the main activity through
 * onBackPressed.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class DRWNRDK_ShareImageActivity extends AppCompatActivity {

    ImageView imageview, btnback, btndelete, btnshare;
    /**
     * Set once in onCreate from the "uri" extra; every use takes only its path and treats it as a
     * local file.
     */
    Uri phototUri;

    /////////////////////////////////////////// for consent sdk
    private ConsentSDK consentSDK;

    //////////////////////////// ads google
    AdView adView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drwnrdk_activity_share_image);

        ///////////////////////////////////////// inial consent sdk
        initConsentSDK(DRWNRDK_ShareImageActivity.this);
        // The consent form is only considered when no earlier result is stored and a network is
        // up; every other branch loads the banner at once, so ads are requested on each path,
        // either directly or from the callback.
        if (!isConsentDone() && isNetworkAvailable()) {
            if (ConsentSDK.isUserLocationWithinEea(DRWNRDK_ShareImageActivity.this)) {
                consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                    @Override
                    public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                        // The flag is stored before ads load, so the next launch skips this check
                        // whatever happens with the ad request.
                        setPref();
                        ConsentSDK.Builder.dialog.dismiss();
                        loadAds();
                    }
                });
            }
            else{
                loadAds();
            }

        } else {

            loadAds();
        }
//////////////////////////////////////////////// inial consent sdk
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /////////// inial Views
        btnshare = findViewById(R.id.btnshare);
        btndelete = findViewById(R.id.btndelete);
        btnback = findViewById(R.id.btnback);
        imageview = findViewById(R.id.imageview);

        ////////////////////////// get uri and load photo
        phototUri = Uri.parse(getIntent().getStringExtra("uri"));
        Log.e("share", "phototUri = " + phototUri);
        Log.e("share", "path = " + phototUri.getPath());
        try {
            Bitmap myBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(new File(phototUri.getPath())));
            if (myBitmap != null) {
                imageview.setImageBitmap(myBitmap);
            } else {
                Toast.makeText(DRWNRDK_ShareImageActivity.this, "null bitmap", Toast.LENGTH_SHORT).show();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        /////////////////////////////////// Delete Image
        btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File fdelete = new File(phototUri.getPath());
                // The screen is left only when the file existed and delete() returned true; a
                // missing file or a failed delete keeps the user here with no message.
                if (fdelete.exists()) {
                    if (fdelete.delete()) {
                        onBackPressed();
                    }
                }
            }
        });

        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
/////////////// progressbar
                final ProgressDialog ringProgressDialog = ProgressDialog.show(DRWNRDK_ShareImageActivity.this, "", getString(R.string.plzwait), true);
                // Non-cancelable, so the dialog stays until the worker thread reaches its dismiss
                // call, which comes after the catch and so also follows a failed share.
                ringProgressDialog.setCancelable(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                File fileWithinMyDir = new File(phototUri.getPath());
                                // The authority is the package name plus ".provider"; it has to
                                // match the provider declared for this app, or getUriForFile
                                // throws and the catch below absorbs it.
                                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", fileWithinMyDir);

                                share.setType("image/*");
                                share.putExtra(Intent.EXTRA_STREAM, photoURI);
                                if (share.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                    startActivity(share);
                                }
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                Intent intent = new Intent();
                                File file = new File(phototUri.getPath());
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                startActivity(Intent.createChooser(intent, "Share using"));
                            } else {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                File file = new File(phototUri.getPath());
                                intent.setType("image/*");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(Intent.createChooser(intent, getString(R.string.shareusing)));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ringProgressDialog.dismiss();
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initConsentSDK(Context context) {
        // Must run before the consent check in onCreate, which calls checkConsent on this
        // instance.
        consentSDK = new ConsentSDK.Builder(this)
                // Add logs during development
                .addCustomLogTag("CUSTOM_TAG")
                // Add Privacy Urls
                .addPrivacyPolicy(getString(R.string.privacy_link))
                .addPublisherId(getString(R.string.publisher_id))
                // Build ConsentSDK
                .build();
    }

    // load ads
    private void loadAds() {
        loadBanner();
    }

    ///////////////// set pref if cosent is done
    void setPref() {
        // Same "consentpreff" file and "isDone" key that isConsentDone reads.
        SharedPreferences pref = getSharedPreferences("consentpreff", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }

    // check pref is set or not
    boolean isConsentDone() {
        // Reads false when the flag was never written, so a first launch counts as not done.
        SharedPreferences pref = getSharedPreferences("consentpreff", Context.MODE_PRIVATE);
        return pref.getBoolean("isDone", false);
    }

    /*** check if network connected or not ***/
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /*** load google ads banner ***/
    private void loadBanner() {
        adView = findViewById(R.id.adView);
        // The request is built through ConsentSDK rather than a plain AdRequest.Builder, so the
        // stored consent choice can shape it.
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }


    // for close activity with back press
    @Override
    public void onBackPressed() {
        // Opens the main activity instead of returning to the previous screen; CLEAR_TOP drops any
        // activities above an existing main instance, and finish removes this one, so back never
        // lands here again.
        Intent in = new Intent(DRWNRDK_ShareImageActivity.this, DRWNRDK_MainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        finish();
    }


}
