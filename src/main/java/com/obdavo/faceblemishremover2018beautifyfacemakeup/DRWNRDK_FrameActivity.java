/*
 * Lets the user retouch an imported photo by tapping blemishes away or by smoothing skin with a
 * slider. importImageFromUri loads and resizes the image on a worker thread into orgBit. It makes
 * two editable copies, morphedBitmap (shown and edited) and morphedBitmapCopy (the base passed to
 * smoothing), and asks the shared mFaceProcessor held by DRWNRDK_MainActivity for a face mask.
 * Each tap appends a point and brush size to the parallel lists markPoints and brushSizes, and
 * curIndx marks the last applied entry. Undo and redo move curIndx and replay that prefix through
 * performUndoRedo. Done copies morphedBitmap into the static bitmap field and opens
 * DRWNRDK_StickerTextActivity.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

/**
 * The activity itself handles view clicks, the smoothing slider and the single taps that
 * DRWNRDK_MultiTouchListener1 reports through TouchCallbackListener.
 */
public class DRWNRDK_FrameActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DRWNRDK_MultiTouchListener1.TouchCallbackListener {
    DRWNRDK_CustomAnimView custom_anim_view;                 // this animted view show when user tansh perform on imageview
    ImageView txt_remove_blemish, txt_skin_smooth;           // txt_remove_blemish used for blemish removal option, txt_skin_smooth used for face smoothning option
    private ImageView main_image;                            // main_image used for showing seclect image
    AVLoadingIndicatorView avi;                              // loading indicator shown while changes are processed
    AlertDialog alertDialog;                                 // dilog show on app
    AlertDialog.Builder buildertwo;                          // builder for dilog
    private RelativeLayout main_rel, seekbar_layout;         // main_rel is main layout of activity, seekbar_layout is for seekbar root layout(for applying animation)
    private RelativeLayout lay_avi, res_container;           // lay_avi root layout of progress bar, res_container for root layout of main options container(includes seekbar layout and main options layout)
    private RelativeLayout lay_circle, logo_ll;
    private LinearLayout lay_seekbar;                        // lay_seekbar for seekbar main layout
    private ImageView img_layer_disable;                    // img_layer_disable for disabling layer on activity when progress bar is showing, so user cant perform any change on img view when progress bar is showing
    private ImageButton btn_up_down;                        // btn_up_down for showing and hiding options container layout
    private ImageView btn_undo, btn_redo;                  // two button perform undo/redo of blemish removal while creating
    private TextView txt_undo, txt_redo, headertext;       // textview bellow undo/redo buttons
    private Animation animSlideUp, animSlideDown;         // up and down animation for options container
    private SeekBar saseek;
    private ImageView circle1, circle2, circle3, circle4;   // four dots ic changing on remove blemish option on seleting any dot based on that bitmap scalled
    /**
     * Static and written from the import worker thread, after resampling and resizing; set to null
     * when the import fails, which onSingleTap and the dismiss listener check.
     */
    public static Bitmap orgBit;                           // original imported bitmap
    SharedPreferences preferences;                      // default shared preferences
    /**
     * Tap positions in main_image's own coordinates (event.getX/getY), kept index for index with
     * brushSizes; entries after curIndx are the redo tail.
     */
    private ArrayList<Point> markPoints = new ArrayList<>();
    /**
     * In pixels; onCreate sets it to 10dp, and only a tap on one of the four dots replaces it with
     * size1..size4 truncated to int.
     */
    private int brushSize = 10;
    private Uri imageUri;
    /**
     * The working image shown in main_image; blemish removal writes into it in place, and
     * smoothing and undo/redo also write into it.
     */
    private Bitmap morphedBitmap = null;
    /**
     * Smoothing reads from this copy, so it is refreshed after every successful blemish removal
     * and every undo/redo replay.
     */
    private Bitmap morphedBitmapCopy = null;
    /**
     * Result of setFaceMask: below zero shows an error toast, zero means no face was found, and a
     * positive value scales the four brush sizes.
     */
    private int faceMaskStatus = 0;
    private boolean isFaceDetected = false;
    /**
     * Set by a blemish removal or an undo/redo; when the user next opens smoothing it triggers
     * SetMaskAsynTask and is then cleared.
     */
    private boolean isChangesOccur = false;
    /**
     * Index of the last applied history entry, -1 when none; the undo counter shows curIndx + 1
     * and the redo counter shows the entries after it.
     */
    private int curIndx = -1;
    private ArrayList<Integer> brushSizes = new ArrayList<>();
    /**
     * They stay 0 until the import's dismiss listener sets them to 5/10/15/20 dp, or to
     * face-scaled values when a face is found.
     */
    private float size1, size2, size3, size4;       // four sizes for four dots ic

    /**
     * Filled with a copy of morphedBitmap when Done is tapped, just before
     * DRWNRDK_StickerTextActivity starts; the intent carries no extras.
     */
    public static Bitmap bitmap;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before importImageFromUri because the import at once uses avi, and its
        // listener uses main_image and main_rel.
        setContentView(R.layout.drwnrdk_activity_frame);                                                                // set view for activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // set view full screan
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                   // keep screen on
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);              // set portrait layout bcz of app is only in portrait mode

        imageUri = getIntent().getData();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        brushSize = DRWNRDK_ImageUtils.dpToPx(this, 10);    // default brush size for removing blemish options
        init();                                           // inti all variables

        animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up1);      // animation
        animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down1);  // animation

        // Returns at once; the result arrives later through the progress dialog's dismiss
        // listener, so the fields it fills are not ready yet.
        importImageFromUri(imageUri);
        // import image from uri, the heavy processing runs on a different thread

        main_rel.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Selects blemish mode 500 ms after creation. This attaches the touch listener and
                // runs showResContainer, which needs the animations loaded above. It does not
                // touch brushSize.
                txt_remove_blemish.performClick();
            }
        }, 500);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "Barkentina 1.otf");
        ((TextView) findViewById(R.id.headertext)).setTypeface(typeface);
        ((TextView) findViewById(R.id.satext)).setTypeface(typeface);
        ((TextView) findViewById(R.id.brushtext)).setTypeface(typeface);

        // While the compare button is held the unedited orgBit is shown, and on release the edited
        // morphedBitmap comes back. Returning true consumes the touch, so the button's own touch
        // handling does not run.
        findViewById(R.id.compare).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        main_image.setImageBitmap(orgBit);
                        break;
                    case MotionEvent.ACTION_UP:
                        main_image.setImageBitmap(morphedBitmap);
                        break;
                }
                return true;
            }
        });
    }

    void init() {                               // all variable iniyialization

        main_image = findViewById(R.id.main_img);                   // imageview for showing selected image
        avi = findViewById(R.id.avi);                  // progress bar for performing changes on selected image
        btn_redo = findViewById(R.id.btn_redo);                     // redo button for blemish
        btn_undo = findViewById(R.id.btn_undo);                     // undo button for blemish
        txt_redo = findViewById(R.id.txt_redo);                      // textview for redo count
        txt_undo = findViewById(R.id.txt_undo);                      // textview for undo count
        headertext = findViewById(R.id.headertext);
        main_rel = findViewById(R.id.main_rel);                // main layout of activiity
        lay_avi = findViewById(R.id.lay_avi);                  // root layout for progress bar
        lay_circle = findViewById(R.id.lay_circle);
        lay_seekbar = findViewById(R.id.lay_seekbar);
        custom_anim_view = findViewById(R.id.custom_anim_view);
        img_layer_disable = findViewById(R.id.img_layer_disable);   // for disabled layout when any chane is performing on selected image
        // The overlay eats every touch, so while it is visible during processing no tap reaches
        // main_image underneath.
        img_layer_disable.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        circle1 = findViewById(R.id.circle1);                       // circle1 for brush size on removing blemish
        circle2 = findViewById(R.id.circle2);                       // circle2 for brush size on removing blemish
        circle3 = findViewById(R.id.circle3);                       // circle3 for brush size on removing blemish
        circle4 = findViewById(R.id.circle4);                       // circle4 for brush size on removing blemish
        txt_skin_smooth = findViewById(R.id.txt_skin_smooth);     // txt_skin_smooth opion for skin smoothning
        txt_remove_blemish = findViewById(R.id.txt_remove_blemish);// txt_remove_blemish opion for removing blemish
        res_container = findViewById(R.id.res_container);    // options container
        btn_up_down = findViewById(R.id.btn_up_down);             // hide and show options container button
        seekbar_layout = findViewById(R.id.seekbar_layout);    // showing seekbar for skin smoothning
        saseek = findViewById(R.id.saseek);
        // Below Lollipop the slider gets the custom progress drawable. Below Jelly Bean the thumb
        // is replaced; from Jelly Bean on it is tinted white. mutate keeps the tint from spreading
        // to other users of the same drawable state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                saseek.setProgressDrawable(this.getResources().getDrawable(R.drawable.seekbarprogress));
                saseek.setThumb(this.getResources().getDrawable(R.drawable.pointerwhite_seekbar));
            } else {
                saseek.setProgressDrawable(this.getResources().getDrawable(R.drawable.seekbarprogress));
                saseek.getThumb().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
        saseek.setOnSeekBarChangeListener(this);            // seekbar on change listener
    }

    private void importImageFromUri(Uri imageUri) {

        // Indeterminate and not cancellable; the worker dismisses it whether loading succeeded or
        // failed, and that dismissal drives the UI update below.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.importing_image), true);
        ringProgressDialog.setCancelable(false);
        avi.smoothToShow();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Resamples toward the larger of the two stored layout dimensions, e.g. 720
                    // for a 720x960 area.
                    orgBit = DRWNRDK_ImageUtils.getResampleImageBitmap(imageUri, DRWNRDK_FrameActivity.this, DRWNRDK_MainActivity.centerRelWidth > DRWNRDK_MainActivity.centerRelHeight ? DRWNRDK_MainActivity.centerRelWidth : DRWNRDK_MainActivity.centerRelHeight);
                    // Resizes when the image is larger than the area in either direction, or
                    // smaller in both. With a 720x960 area, 600x800 is resized (both smaller),
                    // while 720x500 is kept (it fills the width and is not larger anywhere).
                    if (orgBit.getWidth() > DRWNRDK_MainActivity.centerRelWidth || orgBit.getHeight() > DRWNRDK_MainActivity.centerRelHeight || orgBit.getWidth() < DRWNRDK_MainActivity.centerRelWidth && orgBit.getHeight() < DRWNRDK_MainActivity.centerRelHeight) {
                        orgBit = DRWNRDK_ImageUtils.resizeBitmap(orgBit, DRWNRDK_MainActivity.centerRelWidth, DRWNRDK_MainActivity.centerRelHeight);
                    }
                    // Both copies are mutable so the processor can write into them; orgBit stays
                    // as the untouched original for the compare button.
                    morphedBitmap = orgBit.copy(orgBit.getConfig(), true);
                    morphedBitmapCopy = orgBit.copy(orgBit.getConfig(), true);
                    int[] dims = DRWNRDK_ImageUtils.getResizeDim(morphedBitmap.getWidth(), morphedBitmap.getHeight(), 400, 400);
                    // Passes the original, the working copy, the size from getResizeDim fitted to
                    // a 400x400 box, and the full size; the returned int drives face detection and
                    // brush scaling.
                    faceMaskStatus = DRWNRDK_MainActivity.mFaceProcessor.setFaceMask(orgBit, morphedBitmap, dims[0], dims[1], morphedBitmap.getWidth(), morphedBitmap.getHeight());
                } catch (OutOfMemoryError e) {
                    // Setting orgBit to null is the signal the dismiss listener uses to show the
                    // error dialog instead of the image.
                    e.printStackTrace();
                    orgBit = null;
                    ringProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    orgBit = null;
                    ringProgressDialog.dismiss();
                }
                // Reached after success too; dismissing an already dismissed dialog does nothing,
                // so the listener gets one dismissal.
                ringProgressDialog.dismiss();
            }
        });
        thread.start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                avi.smoothToHide();
                if (orgBit != null) {
                    main_image.setImageBitmap(morphedBitmap);         // selected image bitmap assign to imagviw
                    // Posted so the layout change runs as a separate step on main_rel, sizing the
                    // container to the bitmap's pixel width and height.
                    main_rel.post(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(orgBit.getWidth(), orgBit.getHeight());
                            main_rel.setLayoutParams(parms);                         // set imageview width equal to selected image width
                        }
                    });
                    // Brush sizes used when no face is found, converted from dp to pixels for this
                    // screen.
                    size1 =  DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 5);
                    size2 = DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 10);
                    size3 = DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 15);
                    size4 = DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 20);

                    // On a negative status the toast shows and the method returns early, so
                    // isFaceDetected stays false and the dp sizes above remain.
                    if (faceMaskStatus < 0) {
                        Toast.makeText(DRWNRDK_FrameActivity.this, getResources().getString(R.string.face_err_warnn), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (faceMaskStatus == 0) {
                        isFaceDetected = false;
                    } else {
                        isFaceDetected = true;
                        // Worked example: a status of 344 gives 15, 30, 45 and 60 pixels; 172
                        // gives 7.5, 15, 22.5 and 30, and the dot handlers later truncate 7.5 to
                        // 7.
                        size1 = (float) faceMaskStatus / 344 * 15;
                        size2 = (float) faceMaskStatus / 344 * 30;
                        size3 = (float) faceMaskStatus / 344 * 45;
                        size4 = (float) faceMaskStatus / 344 * 60;
                    }
                    Log.i("brushtesting", "faceMaskStatus : " + faceMaskStatus + "  size1 : " + size1 + "  size2 : " + size2 + "  size3 : " + size3 + "  size4 : " + size4);
                } else {
                    // Import failed: OK closes the activity, while Cancel leaves it open with no
                    // image, in which case onSingleTap ignores taps because orgBit is null.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DRWNRDK_FrameActivity.this);
                    builder.setTitle(getResources().getString(R.string.error));
                    builder.setMessage(getResources().getString(R.string.error_msg));
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            finish();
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
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Smoothing runs only when the finger leaves the slider, not on every progress change; the
        // final progress is the level passed to the processor.
        new SmoothningAsynTask().execute(seekBar.getProgress());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_done:

                // morphedBitmap is null when the import has not finished or failed.
                if (morphedBitmap != null) {

                    //temp bitmap creation by copy of morphedBitmap
                    bitmap = morphedBitmap.copy(morphedBitmap.getConfig(), true);
                    if (bitmap != null) {
                        Intent i = new Intent(this, DRWNRDK_StickerTextActivity.class);
                        startActivity(i);
                        // Returning here skips the error dialog below. That dialog is shown only
                        // when morphedBitmap is null; a failed copy shows its own and returns.
                        return;
                    } else {

                        // Shown when the copy for the next screen fails; both buttons only close
                        // it and the user stays on this screen.
                        buildertwo = new AlertDialog.Builder(this);
                        buildertwo.setCancelable(false);
                        buildertwo.setTitle(getResources().getString(R.string.error));
                        buildertwo.setMessage(getResources().getString(R.string.error_msg));
                        buildertwo.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                alertDialog.dismiss();
                            }
                        });
                        buildertwo.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                alertDialog.dismiss();
                            }
                        });

                        alertDialog = buildertwo.create();
                        alertDialog.show();
                        return;
                    }

                }

                buildertwo = new AlertDialog.Builder(this);
                buildertwo.setCancelable(false);
                buildertwo.setTitle(getResources().getString(R.string.error));
                buildertwo.setMessage(getResources().getString(R.string.error_msg));
                buildertwo.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        alertDialog.dismiss();
                    }
                });
                buildertwo.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog = buildertwo.create();
                alertDialog.show();


                break;


            case R.id.btn_redo:
                redoChange();
                break;
            case R.id.btn_undo:
                undoChange();
                break;
            case R.id.btn_up_down:                                                  // for hide and show options layout
                // Uses the container's current visibility as the toggle state; hideResContainer
                // sets it to GONE only when the slide-down finishes.
                if (res_container.getVisibility() == View.VISIBLE) {
                    hideResContainer();
                } else {
                    showResContainer();
                }
                break;
            // Each dot sets brushSize from its precomputed size and marks only itself as selected.
            // Before the import finishes the sizes are still 0, so a dot tapped that early sets a
            // zero brush.
            case R.id.circle1:                                                      // set brush size and change circle on thouch circle1
                brushSize = (int) size1;
                circle1.setBackgroundResource(R.drawable.select_dot1);
                circle2.setBackgroundResource(R.drawable.dot2);
                circle3.setBackgroundResource(R.drawable.dot3);
                circle4.setBackgroundResource(R.drawable.dot4);
                break;
            case R.id.circle2:                                                      // set brush size and change circle on thouch circle2
                brushSize = (int) size2;
                circle1.setBackgroundResource(R.drawable.dot1);
                circle2.setBackgroundResource(R.drawable.select_dot2);
                circle3.setBackgroundResource(R.drawable.dot3);
                circle4.setBackgroundResource(R.drawable.dot4);
                break;
            case R.id.circle3:                                                      // set brush size and change circle on thouch circle3
                brushSize = (int) size3;
                circle1.setBackgroundResource(R.drawable.dot1);
                circle2.setBackgroundResource(R.drawable.dot2);
                circle3.setBackgroundResource(R.drawable.select_dot3);
                circle4.setBackgroundResource(R.drawable.dot4);
                break;
            case R.id.circle4:                                                      // set brush size and change circle on thouch circle4
                brushSize = (int) size4;
                circle1.setBackgroundResource(R.drawable.dot1);
                circle2.setBackgroundResource(R.drawable.dot2);
                circle3.setBackgroundResource(R.drawable.dot3);
                circle4.setBackgroundResource(R.drawable.select_dot4);
                break;
            case R.id.txt_remove_blemish:                                             // switch to blemish removal mode, taps on the image remove blemishes
                // A new listener is attached each time, with this activity as the callback, so
                // single taps on the image reach onSingleTap.
                main_image.setOnTouchListener(new DRWNRDK_MultiTouchListener1(this, this));
                lay_circle.setVisibility(View.VISIBLE);
                lay_seekbar.setVisibility(View.GONE);
                showResContainer();
                txt_skin_smooth.setBackgroundResource(R.drawable.smoothning_unpresed);
                txt_remove_blemish.setBackgroundResource(R.drawable.blemish_presed);
                headertext.setText(getResources().getString(R.string.remove_blemish));
                break;
            case R.id.txt_skin_smooth:                                              // for skin smoot, if bitmap not contain faceit give and dilog
                // Without a detected face, smoothing is refused with a dialog and the current mode
                // is kept.
                if (isFaceDetected) {
                    if (isChangesOccur) {
                        // Rebuilds the smoothing base from the blemish history before the slider
                        // is used; the flag is cleared here on the main thread, before the task
                        // runs.
                        new SetMaskAsynTask().execute(saseek.getProgress());
                        isChangesOccur = false;
                    }
                    lay_circle.setVisibility(View.GONE);
                    lay_seekbar.setVisibility(View.VISIBLE);
                    showResContainer();
                    // Smoothing mode removes the tap listener and resets any scale it applied, so
                    // the image is shown at its natural size.
                    main_image.setOnTouchListener(null);
                    main_image.setScaleX(1f);
                    main_image.setScaleY(1f);
                    txt_skin_smooth.setBackgroundResource(R.drawable.smoothning_presed);
                    txt_remove_blemish.setBackgroundResource(R.drawable.blemish_unpresed);
                    headertext.setText(getResources().getString(R.string.skin_smoothning));
                } else {
                    showNoFaceDetectionDilog();
                }
                break;
        }
    }

    private void showResContainer() {                                                               // show options layout
        seekbar_layout.setVisibility(View.VISIBLE);
        res_container.setVisibility(View.VISIBLE);
        res_container.startAnimation(animSlideUp);
        btn_up_down.startAnimation(animSlideUp);
        // rotation sets an absolute angle, so showing turns the button to -360 and hiding (below)
        // turns it to 180, flipping the arrow each way.
        btn_up_down.animate().setDuration(500).rotation(-360).start();

    }

    private void hideResContainer() {                                                               // hide options layout
        // The listener is set again on the shared animation each time. The container is hidden
        // only when the slide-down ends, so the animation stays visible while it runs.
        animSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                res_container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        res_container.startAnimation(animSlideDown);
        btn_up_down.startAnimation(animSlideDown);
        btn_up_down.animate().setDuration(500).rotation(180).start();
    }

    /**
     * Runs one smoothing pass at the level given as the first parameter, blocking touches with the
     * overlay while it works.
     */
    public class SmoothningAsynTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            img_layer_disable.setVisibility(View.VISIBLE);
            // Centers the indicator in lay_avi, shifting it 30dp left and up from the middle
            // point, the same offset onSingleTap uses around a touch.
            avi.setX(lay_avi.getWidth() / 2 - DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 30));
            avi.setY(lay_avi.getHeight() / 2 - DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 30));
            avi.smoothToShow();
        }

        @Override
        protected Integer doInBackground(Integer... ints) {
            // morphedBitmapCopy, not morphedBitmap, is the first argument, so every slider release
            // is given the same base image rather than the last smoothed result.
            DRWNRDK_MainActivity.mFaceProcessor.applySkinSmoothning(morphedBitmapCopy, morphedBitmap, ints[0]);
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            main_image.setImageBitmap(morphedBitmap);
            img_layer_disable.setVisibility(View.GONE);
            avi.smoothToHide();
        }
    }

    @Override
    public void onSingleTap(MotionEvent event) {                                                                // when user touch any where on imageview, trigger this
        if (orgBit == null) {                                                                                   // no image was imported
            return;
        }
        Log.i("brushtesting", orgBit.getWidth() + " faceMaskStatus : " + faceMaskStatus + "  brushSize : " + brushSize);
        int[] loc = new int[2];
        custom_anim_view.getLocationOnScreen(loc);
        // The circle view is positioned from screen coordinates, so the raw touch point is
        // converted into the view's local space by subtracting its on-screen location.
        custom_anim_view.animateCircle(event.getRawX() - loc[0], event.getRawY() - loc[1], brushSize);
        avi.setX(event.getRawX() - DRWNRDK_ImageUtils.dpToPx(this, 30));
        avi.setY(event.getRawY() - DRWNRDK_ImageUtils.dpToPx(this, 30));
        // The task gets main_image-local coordinates (getX/getY), unlike the raw screen
        // coordinates used for the animation and indicator.
        new RemoveBlemishAsynTask((int) event.getX(), (int) event.getY()).execute();
        // Example: with 5 entries and curIndx 2 (two undone), the tap sets curIndx to 3 and
        // inserts at 3. clearNextChanges then removes the two old entries after it, leaving 4 with
        // undo 4 and redo 0.
        ++curIndx;
        markPoints.add(curIndx, new Point((int) event.getX(), (int) event.getY()));
        brushSizes.add(curIndx, brushSize);
        clearNextChanges();

    }

    /**
     * Removes one blemish at the stored tap position; the brushSize field is read when the
     * background step runs.
     */
    public class RemoveBlemishAsynTask extends AsyncTask<Integer, Integer, Integer> {

        int touchX, touchY;

        public RemoveBlemishAsynTask(int x, int y) {
            this.touchX = x;
            this.touchY = y;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            img_layer_disable.setVisibility(View.VISIBLE);
            avi.smoothToShow();
        }

        @Override
        protected Integer doInBackground(Integer... ints) {
            try {
                // The same bitmap is passed as source and destination, so the removal is written
                // straight into the displayed image.
                DRWNRDK_MainActivity.mFaceProcessor.removeBlemish(morphedBitmap, morphedBitmap, touchX, touchY, brushSize);
                isChangesOccur = true;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // On failure a toast is shown and morphedBitmapCopy is not refreshed, but the history
            // entry onSingleTap added stays in the lists.
            if (integer < 0) {
                Toast.makeText(DRWNRDK_FrameActivity.this, getResources().getString(R.string.face_err_warnn), Toast.LENGTH_SHORT).show();
            } else {
                // Refreshing the copy makes the next smoothing pass start from the image that
                // includes this removal.
                morphedBitmapCopy = morphedBitmap.copy(morphedBitmap.getConfig(), true);
                main_image.setImageBitmap(morphedBitmap);
            }
            img_layer_disable.setVisibility(View.GONE);
            avi.smoothToHide();
        }
    }

    public void undoChange() {

        // curIndx of -1 means every entry is already undone.
        if (curIndx < 0) {
            Toast.makeText(this, getResources().getString(R.string.no_action), Toast.LENGTH_SHORT).show();
        } else {
            // Decrements first, so the replay covers entries 0..curIndx; e.g. curIndx 2 becomes 1
            // and entries 0 and 1 are replayed, and undoing the last entry replays empty lists.
            --curIndx;

            new UndoRedoAsynTask().execute(saseek.getProgress());
        }
    }

    public void redoChange() {

        // Example: with 4 entries and curIndx 3 there is nothing to redo; with curIndx 1 it moves
        // to 2 and entries 0..2 are replayed.
        if (curIndx + 1 >= markPoints.size()) {
            Toast.makeText(this, getResources().getString(R.string.no_action), Toast.LENGTH_SHORT).show();
        } else {
            ++curIndx;
            new UndoRedoAsynTask().execute(saseek.getProgress());
        }
    }

    /**
     * Shared by undo and redo: the move of curIndx is already done, and this task applies the
     * resulting history prefix to morphedBitmap.
     */
    public class UndoRedoAsynTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            img_layer_disable.setVisibility(View.VISIBLE);
            avi.setX(lay_avi.getWidth() / 2 - DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 30));
            avi.setY(lay_avi.getHeight() / 2 - DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 30));
            avi.smoothToShow();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Passes the prefix up to curIndx, morphedBitmap and the slider progress with the last
            // argument true; SetMaskAsynTask calls the same method with false.
            DRWNRDK_MainActivity.mFaceProcessor.performUndoRedo(getPointSubList(curIndx), getBrushSubList(curIndx), morphedBitmap, params[0], true);
            // Keeps the smoothing base in step with the replayed image, and marks that smoothing
            // must be rebuilt on the next switch to that mode.
            morphedBitmapCopy = morphedBitmap.copy(morphedBitmap.getConfig(), true);
            isChangesOccur = true;
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            main_image.setImageBitmap(morphedBitmap);
            // Counters: applied entries on undo, remaining tail on redo; e.g. 4 entries with
            // curIndx 1 shows 2 and 2.
            txt_undo.setText(String.valueOf(curIndx + 1));
            txt_redo.setText(String.valueOf(markPoints.size() - (curIndx + 1)));
            img_layer_disable.setVisibility(View.GONE);
            avi.smoothToHide();
        }
    }

    /**
     * Prepares smoothing mode: it replays the blemish history with the last argument false, copies
     * the result as the smoothing base, then smooths from that copy into morphedBitmap.
     */
    public class SetMaskAsynTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            img_layer_disable.setVisibility(View.VISIBLE);
            avi.setX(lay_avi.getWidth() / 2 - DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 30));
            avi.setY(lay_avi.getHeight() / 2 - DRWNRDK_ImageUtils.dpToPx(DRWNRDK_FrameActivity.this, 30));
            avi.smoothToShow();
        }

        @Override
        protected Integer doInBackground(Integer... ints) {
            try {
                DRWNRDK_MainActivity.mFaceProcessor.performUndoRedo(getPointSubList(curIndx), getBrushSubList(curIndx), morphedBitmap, ints[0], false);
                morphedBitmapCopy = morphedBitmap.copy(morphedBitmap.getConfig(), true);
                DRWNRDK_MainActivity.mFaceProcessor.applySkinSmoothning(morphedBitmapCopy, morphedBitmap, ints[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            img_layer_disable.setVisibility(View.GONE);
            avi.smoothToHide();
        }
    }

    /**
     * The parameter is the last index to include, not a count: -1 gives an empty list and 2 gives
     * entries 0, 1 and 2; it must be below markPoints.size().
     */
    private ArrayList<Point> getPointSubList(int size) {
        ArrayList<Point> subList = new ArrayList<>();
        if (size >= 0) {
            for (int i = 0; i <= size; ++i) {
                subList.add(markPoints.get(i));
            }
        }
        return subList;
    }

    /**
     * Same inclusive-index rule as getPointSubList, so the two lists come back with equal length
     * and matching order.
     */
    private ArrayList<Integer> getBrushSubList(int size) {
        ArrayList<Integer> subList = new ArrayList<>();
        if (size >= 0) {
            for (int i = 0; i <= size; ++i) {
                subList.add(brushSizes.get(i));
            }
        }
        return subList;
    }

    /**
     * Drops every entry after curIndx from both lists together, keeping them the same length;
     * removing at the same index repeatedly takes the tail one element at a time.
     */
    private void clearNextChanges() {
        int sz = markPoints.size();
        int index = curIndx + 1;
        while (sz > index) {
            markPoints.remove(index);
            brushSizes.remove(index);
            sz = markPoints.size();
        }
        // With nothing left after curIndx the redo counter always shows 0 here.
        txt_undo.setText(String.valueOf(curIndx + 1));
        txt_redo.setText(String.valueOf(markPoints.size() - (curIndx + 1)));
    }

    /**
     * Not cancellable, so the user must pick a button; both only close the dialog and leave the
     * mode unchanged.
     */
    private void showNoFaceDetectionDilog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.face_err_title));
        builder.setMessage(getResources().getString(R.string.face_err_msg));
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
