/*
 * A RelativeLayout that shows one sticker image inside a border, with four corner handles:
 * top-left deletes, top-right flips, bottom-left rotates and bottom-right resizes. init builds the
 * child views, handle listeners and animations, and hands drags of the whole view to
 * DRWNRDK_MultiTouchListener, whose callbacks are passed on to the TouchEventListener given to
 * setOnTouchCallbackListener. Size is kept in wi/he, which resize gestures update on touch up;
 * together with position, rotation and flip it is saved to and restored from
 * DRWNRDK_ComponentInfo. applyFilters runs GPUImage contrast, brightness and saturation filters on
 * a background thread over the bitmap from setStickerBitmap, which must be called first because it
 * creates the GPUImage.
 */
package com.obdavo.demo.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavo.demo.GPUImageFilterTools;
import com.obdavo.demo.listener.DRWNRDK_MultiTouchListener;
import com.obdavo.faceblemishremover2018beautifyfacemakeup.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class DRWNRDK_ResizableStickerView extends RelativeLayout
        implements DRWNRDK_MultiTouchListener.TouchCallbackListener {
    /**
     * Minimum size in dp for ScaleTouchListener; shrinking goes on only while both sides are
     * larger than half of this value in pixels.
     */
    private static final int SELF_SIZE_DP = 30;
    private GPUImage gpuImage;
    public static final String TAG = "ResizableStickerView";
    private ImageView main_iv, border_iv, scale_iv, flip_iv, rotate_iv, delete_iv;
    private Context context;
    private boolean isBorderVisible = false;
    /**
     * Pixel size of each corner handle, and also the inset of the main image on every side.
     */
    private int iconSize;
    private int extraMargin;
    /**
     * Stored width and height in pixels, 200dp by default; resize listeners refresh them on
     * ACTION_UP, and getComponentInfo and optimize read them.
     */
    private int wi, he;
    private float rotation;
    private float yRotation;
    /**
     * Finger position, view size and margins captured on ACTION_DOWN by ResizeTouchListener; every
     * ACTION_MOVE is measured against them.
     */
    int basex;
    int basey;
    /**
     * Sticker centre computed on ACTION_DOWN by ScaleTouchListener, in the same raw screen
     * coordinates as the touch events.
     */
    double centerX, centerY;
    int basew, baseh;
    int margl, margt;
    /**
     * Parent centre and angles used by rotateTouchListener; dAngle is the offset between the
     * view's rotation and the finger's angle at touch down.
     */
    float cX = 0, cY = 0;
    double angle = 0, dAngle = 0, vAngle, tAngle;
    private Uri resUri = null;
    /**
     * Zero means the image came from resUri; setComponentInfo relies on this to choose between the
     * URI and the drawable.
     */
    private int drawableId;
    private boolean isColorFilterEnable = false;
    private int hueProg = 0;
    private int alphaProg = 0;
    private int stickerColorFiter = 0;

    /**
     * Filtered result, written on the background thread in applyFilters and read in the dialog's
     * dismiss listener.
     */
    private Bitmap tempBit = null;
    /**
     * -1 marks that no scale gesture has begun yet; ScaleTouchListener sets these on ACTION_DOWN.
     */
    private double scale_orgHeight = -1, scale_orgWidth = -1;
    private float scale_orgX = -1, scale_orgY = -1, this_orgX = -1, this_orgY = -1;
    /**
     * Decides whether the flip handle comes back when the border is shown; setComponentInfo clears
     * it for shapes.
     */
    private boolean isSticker = true;


    private DRWNRDK_ResizableStickerView.TouchEventListener listener = null;
    AssetManager assetManager;
    private Bitmap mStickBitmap = null;
    /**
     * init attaches resizeTouchListener to scale_iv; this ScaleTouchListener instance is held here
     * as an alternative resize gesture.
     */
    private OnTouchListener scaleTouchListener = new ScaleTouchListener();
    private OnTouchListener resizeTouchListener = new ResizeTouchListener();
    /**
     * Loaded at the end of init: scale plays when the border appears, zoomOutScale when a drawable
     * is set, zoomInScale before deletion.
     */
    Animation scale;
    Animation zoomOutScale;
    private boolean isStrickerEditEnable = false;
    Animation zoomInScale;

    public DRWNRDK_ResizableStickerView(Context context) {
        super(context);
        init(context);
    }

    public DRWNRDK_ResizableStickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DRWNRDK_ResizableStickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public interface TouchEventListener {
        void onTouchDown(View v);

        void onTouchUp(View v);

        void onDelete();

        void onEdit(View v, Uri resUri);
    }

    public DRWNRDK_ResizableStickerView setOnTouchCallbackListener(DRWNRDK_ResizableStickerView.TouchEventListener l) {
        listener = l;
        return this;
    }

    public void init(Context context) {
        this.context = context;
        assetManager = this.context.getAssets();
        main_iv = new ImageView(this.context);


        scale_iv = new ImageView(this.context);
        border_iv = new ImageView(this.context);
        flip_iv = new ImageView(this.context);
        rotate_iv = new ImageView(this.context);
        delete_iv = new ImageView(this.context);

        // Converts sizes to pixels; at density 3 this gives iconSize 75, wi and he 600 and
        // extraMargin 6.
        iconSize = dpToPx(this.context, 25);
        wi = dpToPx(this.context, 200);
        he = dpToPx(this.context, 200);
        extraMargin = dpToPx(this.context, 2);

        scale_iv.setImageResource(R.drawable.ic_size);
        flip_iv.setImageResource(R.drawable.ic_flip);
        rotate_iv.setImageResource(R.drawable.ic_rotate);
        delete_iv.setImageResource(R.drawable.ic_delete);
        border_iv.setImageResource(R.drawable.sticker_border_gray);

        final RelativeLayout.LayoutParams layoutParams = new LayoutParams(wi, he);
        final RelativeLayout.LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Insetting the image by one icon size on every side leaves the corners free for the
        // handles.
        imageParams.setMargins(iconSize, iconSize, iconSize, iconSize);
        imageParams.addRule(RelativeLayout.END_OF);
        final RelativeLayout.LayoutParams scaleParams = new LayoutParams(iconSize, iconSize);
        // Each handle is pinned to one corner of this layout by a pair of ALIGN_PARENT rules and
        // kept extraMargin from the edges.
        scaleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        scaleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        scaleParams.setMargins(extraMargin, extraMargin, extraMargin, extraMargin);

        final RelativeLayout.LayoutParams flipParams = new LayoutParams(iconSize, iconSize);
        flipParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        flipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        flipParams.setMargins(extraMargin, extraMargin, extraMargin, extraMargin);


        final RelativeLayout.LayoutParams rotationParams = new LayoutParams(iconSize, iconSize);
        rotationParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rotationParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rotationParams.setMargins(extraMargin, extraMargin, extraMargin, extraMargin);
        final RelativeLayout.LayoutParams closeParams = new LayoutParams(iconSize, iconSize);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        closeParams.setMargins(extraMargin, extraMargin, extraMargin, extraMargin);


        final RelativeLayout.LayoutParams borderParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);

        // Order of addView sets drawing order: border first, then the image, then the handles on
        // top so they still receive touches.
        addView(border_iv);
        this.border_iv.setLayoutParams(borderParams);
        this.border_iv.setScaleType(ImageView.ScaleType.FIT_XY);
        this.border_iv.setTag("border_iv");

        addView(main_iv);
        this.main_iv.setLayoutParams(imageParams);
        this.main_iv.setScaleType(ImageView.ScaleType.FIT_XY);
        this.main_iv.setTag("main_iv");

        addView(flip_iv);
        this.flip_iv.setLayoutParams(flipParams);
        this.flip_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles a mirror around the vertical axis between 0 and -180 degrees;
                // getComponentInfo saves this value as the Y rotation.
                main_iv.setRotationY((main_iv.getRotationY() == -180) ? 0 : -180);
                main_iv.invalidate();
                DRWNRDK_ResizableStickerView.this.requestLayout();
            }
        });


        addView(rotate_iv);
        this.rotate_iv.setLayoutParams(rotationParams);
        this.rotate_iv.setOnTouchListener(rotateTouchListener);


        addView(delete_iv);
        this.delete_iv.setLayoutParams(closeParams);
        this.delete_iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent is read at click time so the animation callback can remove this view
                // from it later.
                final ViewGroup parent = (ViewGroup) getParent();
                zoomInScale.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal waits for the zoom-in animation to finish so the shrink can be
                        // seen.
                        parent.removeView(DRWNRDK_ResizableStickerView.this);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                main_iv.startAnimation(zoomInScale);
                // The listener hears onDelete right away, before the animation ends and the view
                // is removed.
                setBorderVisibility(false);
                if (listener != null)
                    listener.onDelete();
            }
        });


        addView(scale_iv);
        this.scale_iv.setLayoutParams(scaleParams);
        this.scale_iv.setOnTouchListener(resizeTouchListener);
        this.scale_iv.setTag("scale_iv");

        // Starts from the layout's current rotation; setComponentInfo and getComponentInfo later
        // use this value.
        this.rotation = this.getRotation();


        scale = AnimationUtils.loadAnimation(getContext(), R.anim.sticker_scale_anim);
        zoomOutScale = AnimationUtils.loadAnimation(getContext(), R.anim.sticker_scale_zoom_out);
        zoomInScale = AnimationUtils.loadAnimation(getContext(), R.anim.sticker_scale_zoom_in);


        // Installs the multi-touch drag and rotate listener on the whole view, with this class
        // receiving its callbacks.
        setDefaultTouchListener();
    }


    /**
     * Replaces the main image's layout params so its insets can differ from the iconSize default
     * used in init.
     */
    public void setMainViewMargin(int l, int t, int r, int b) {
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(l, t, r, b);
        params.addRule(RelativeLayout.END_OF);
        this.main_iv.setLayoutParams(params);
        this.main_iv.requestLayout();
        this.main_iv.postInvalidate();
    }

    /**
     * Keeps the bitmap as the source for applyFilters and creates a new GPUImage on every call,
     * which applyFilters needs before it runs.
     */
    public void setStickerBitmap(Bitmap bitmap) {
        this.mStickBitmap = bitmap;
        this.main_iv.setImageBitmap(bitmap);

        gpuImage = new GPUImage(context);

    }

    /**
     * Each slider value is offset before it reaches its FilterAdjuster: contrast +25, brightness
     * +40, saturation +25, so contrastProg 0 becomes adjust(25). The filters run in group order
     * contrast, brightness, saturation. A modal, non-cancelable dialog shows until the thread
     * ends.
     */
    public void applyFilters(final int contrastProg, final int brightnessProg, final int saturationProg) {

        final ProgressDialog ringProgressDialog = ProgressDialog.show(context, "",
                context.getResources().getString(R.string.pull_to_refresh_refreshing_label), true);

        ringProgressDialog.setCancelable(false);

        Thread bgThread = new Thread(new Runnable() {

            @Override
            public void run() {


                try {

                    /*Contrast Filter*/
                    GPUImageFilter contrastFilter = GPUImageFilterTools.createFilterForType(context, GPUImageFilterTools.FilterType.CONTRAST);
                    GPUImageFilterTools.FilterAdjuster contrastFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(contrastFilter);
                    contrastFilterAdjuster.adjust(contrastProg + 25);


                    /*Brightness Filter*/
                    GPUImageFilter brightnessFilter = GPUImageFilterTools.createFilterForType(context, GPUImageFilterTools.FilterType.BRIGHTNESS);
                    GPUImageFilterTools.FilterAdjuster brightnessFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(brightnessFilter);
                    brightnessFilterAdjuster.adjust(brightnessProg + 40);

                    /*Saturation Filter*/
                    GPUImageFilter saturationFilter = GPUImageFilterTools.createFilterForType(context, GPUImageFilterTools.FilterType.SATURATION);
                    GPUImageFilterTools.FilterAdjuster saturationFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(saturationFilter);
                    saturationFilterAdjuster.adjust(saturationProg + 25);


                    GPUImageFilterGroup aGroup = new GPUImageFilterGroup();
                    aGroup.addFilter(contrastFilter);
                    aGroup.addFilter(brightnessFilter);
                    aGroup.addFilter(saturationFilter);

                    // The group replaces any filter set on gpuImage by an earlier call.
                    gpuImage.setFilter(aGroup);

                    gpuImage.requestRender();
                    // Shrink the sticker bitmap until the filtered copy fits in memory
                    while (true) {
                        try {
                            // Each OutOfMemoryError replaces mStickBitmap with a 90% copy, so
                            // later calls also start from the smaller bitmap; 1000x800 becomes
                            // 900x720, then 810x648.
                            tempBit = gpuImage.getBitmapWithFilterApplied(mStickBitmap);
                            break;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            mStickBitmap = Bitmap.createScaledBitmap(mStickBitmap, (int) (mStickBitmap.getWidth() * 0.9), (int) (mStickBitmap.getHeight() * 0.9), true);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                ringProgressDialog.dismiss();

            }


        });

        bgThread.start();


        // The image is swapped in the dismiss listener; if tempBit is null the current image
        // stays.
        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {


                if (tempBit != null) {
                    main_iv.setImageBitmap(tempBit);
                }


            }
        });

    }

    public void setDefaultTouchListener() {
        this.setOnTouchListener(new DRWNRDK_MultiTouchListener().enableRotation(true).setOnTouchCallbackListener(this));
    }

    /**
     * Hiding clears the border, all handles and the background, and with the color filter option
     * on sets a transparent color filter on the image. Showing runs only when the border is
     * hidden, so repeated calls do not restart the scale animation.
     */
    public void setBorderVisibility(boolean visible) {
        this.isBorderVisible = visible;
        if (!visible) {
            this.border_iv.setVisibility(GONE);
            this.scale_iv.setVisibility(GONE);
            this.flip_iv.setVisibility(GONE);
            this.rotate_iv.setVisibility(GONE);
            this.delete_iv.setVisibility(GONE);


            this.setBackgroundResource(0);
            if (isColorFilterEnable) {
                main_iv.setColorFilter(ContextCompat.getColor(context, android.R.color.transparent));
            }

        } else {
            if (this.border_iv.getVisibility() != VISIBLE) {
                this.border_iv.setVisibility(VISIBLE);
                this.scale_iv.setVisibility(VISIBLE);
                // Shapes never show the flip handle.
                if (isSticker)
                    this.flip_iv.setVisibility(VISIBLE);
                this.rotate_iv.setVisibility(VISIBLE);
                this.delete_iv.setVisibility(VISIBLE);
                main_iv.startAnimation(scale);
            }
        }
    }

    public boolean getBorderVisbilty() {
        return isBorderVisible;
    }

    public int getHueProg() {
        return hueProg;
    }

    public void setHueProg(int hueProg) {
        this.hueProg = hueProg;
        // setColorFilter replaces any color filter already on the image, including the one
        // setBorderVisibility may set.
        main_iv.setColorFilter(DRWNRDK_ColorFilterGenerator.adjustHue(hueProg));
    }

    public int getAlphaProg() {
        return alphaProg;
    }

    public void setAlphaProg(int alphaProg) {
        this.alphaProg = alphaProg;
        // The value is inverted: alphaProg 0 gives full opacity 255, and 100 gives 155.
        main_iv.setImageAlpha(255 - alphaProg);
    }

    public int getStickerColorFiter() {
        return stickerColorFiter;
    }

    /**
     * Only stores the value; this class does not apply it to the image.
     */
    public void setStickerColorFiter(int stickerColorFiter) {
        this.stickerColorFiter = stickerColorFiter;
    }

    /**
     * Recording the resource id lets getComponentInfo save it; the image then plays the zoom-out
     * animation.
     */
    public void setBgDrawable(int res) {
        this.main_iv.setImageResource(res);
        this.drawableId = res;
        main_iv.startAnimation(zoomOutScale);
    }

    public void setMainImageUri(Uri resUri) {
        this.resUri = resUri;
        this.main_iv.setImageURI(this.resUri);
    }

    public Uri getMainImageUri() {
        return this.resUri;
    }

    /**
     * Sets only the displayed image: mStickBitmap, resUri and drawableId stay unchanged, so
     * applyFilters and getComponentInfo do not see this bitmap.
     */
    public void setMainImageBitmap(Bitmap bmp) {
        this.main_iv.setImageBitmap(bmp);
    }


    /**
     * Restores a saved state; layout params must already exist, as init sets them. Width and
     * height are written straight into the current params.
     */
    public void setComponentInfo(DRWNRDK_ComponentInfo info) {
        this.wi = info.getWIDTH();
        this.he = info.getHEIGHT();
        this.drawableId = info.getRES_ID();
        this.resUri = info.getRES_URI();
        this.rotation = info.getROTATION();
        this.yRotation = info.getY_ROTATION();

        this.setX(info.getPOS_X());
        this.setY(info.getPOS_Y());


        // drawableId 0 selects the URI; any other id goes through setBgDrawable, which also plays
        // zoomOutScale.
        if (this.drawableId == 0) this.main_iv.setImageURI(this.resUri);
        else setBgDrawable(this.drawableId);
        this.setRotation(this.rotation);
        this.getLayoutParams().width = this.wi;
        this.getLayoutParams().height = this.he;
        // A SHAPE type hides the flip handle and marks the view as a non-sticker; a STICKER type
        // does the reverse.
        if (info.getTYPE() == "SHAPE") {
            this.flip_iv.setVisibility(GONE);
            isSticker = false;
        }
        if (info.getTYPE() == "STICKER") {
            this.flip_iv.setVisibility(VISIBLE);
            isSticker = true;
        }
        main_iv.setRotationY(yRotation);

    }

    /**
     * Scales position and size by the given factors. Size comes from wi and he, which are not
     * updated here, so a second call gives the same size while position compounds: x=100, wi=400,
     * scX=1.5 gives x 150 and width 600; again gives x 225 and width 600.
     */
    public void optimize(float scX, float scY) {
        this.setX(this.getX() * scX);
        this.setY(this.getY() * scY);

        this.getLayoutParams().width = (int) (this.wi * scX);
        this.getLayoutParams().height = (int) (this.he * scY);
    }

    /**
     * Width and height come from wi and he, so they reflect the last resize touch up or
     * setComponentInfo, not optimize. The type is not written.
     */
    public DRWNRDK_ComponentInfo getComponentInfo() {

        DRWNRDK_ComponentInfo info = new DRWNRDK_ComponentInfo();
        info.setPOS_X(this.getX());
        info.setPOS_Y(this.getY());

        info.setWIDTH(this.wi);
        info.setHEIGHT(this.he);

        info.setRES_ID(this.drawableId);
        info.setRES_URI(this.resUri);
        info.setROTATION(this.getRotation());
        info.setY_ROTATION(main_iv.getRotationY());

        return info;
    }

    /**
     * Density comes from the system display metrics, not from the context argument; 25dp at
     * density 2 gives 50px, and the cast truncates fractions.
     */
    public int dpToPx(Context context, int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }


    /**
     * On down it records the parent's on-screen centre and the offset between the current rotation
     * and the finger's angle around that centre. On move it sets rotation to the new finger angle
     * plus that offset, so the sticker does not jump: at 30 degrees with the finger at 120, the
     * offset is -90, and moving the finger to 150 gives rotation 60.
     */
    @SuppressLint("ClickableViewAccessibility")
    private OnTouchListener rotateTouchListener = new OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Rect rect = new Rect();
                    ((View) v.getParent()).getGlobalVisibleRect(rect);

                    cX = rect.exactCenterX();
                    cY = rect.exactCenterY();
                    vAngle = ((View) v.getParent()).getRotation();
                    // atan2 of centre minus finger gives the direction from the finger to the
                    // centre, converted to degrees.
                    tAngle = Math.atan2(cY - event.getRawY(), cX - event.getRawX()) * (180 / Math.PI);

                    dAngle = vAngle - tAngle;
                    break;
                case MotionEvent.ACTION_MOVE:
                    angle = Math.atan2(cY - event.getRawY(), cX - event.getRawX()) * (180 / Math.PI);
                    ((View) v.getParent()).setRotation((float) (angle + dAngle));
                    ((View) v.getParent()).invalidate();
                    ((View) v.getParent()).requestLayout();
                    break;
            }
            // Returning true keeps the gesture on this handle, so MOVE events keep arriving.
            return true;
        }
    };


    /**
     * Resizes around a fixed centre: the drag is projected onto the view's rotated axes, each side
     * grows by twice its projection, and the left and top margins move back by one projection.
     * With rotation 0 and a drag of dx 30, dy 0, width grows by 60 and leftMargin drops by 30.
     */
    class ResizeTouchListener implements OnTouchListener {
        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            // Raw screen coordinates are used because the handle itself rotates with the view.
            int X = (int) event.getRawX();
            int Y = (int) event.getRawY();

            // The cast requires RelativeLayout.LayoutParams on this view, or a ClassCastException
            // is thrown.
            RelativeLayout.LayoutParams parms = (LayoutParams) getLayoutParams();
            {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        DRWNRDK_ResizableStickerView.this.invalidate();
                        basex = X;
                        basey = Y;

                        basew = getWidth();
                        baseh = getHeight();

                        margl = parms.leftMargin;
                        margt = parms.topMargin;

                        if (listener != null)
                            listener.onTouchDown(((View) v.getParent()));
                        break;
                    case MotionEvent.ACTION_UP:
                        // The size is committed to wi and he only on release, not during the drag.
                        wi = DRWNRDK_ResizableStickerView.this.getLayoutParams().width;
                        he = DRWNRDK_ResizableStickerView.this.getLayoutParams().height;
                        if (listener != null)
                            listener.onTouchUp(((View) v.getParent()));
                        break;
                    case MotionEvent.ACTION_MOVE:

                        float angle = (float) Math.toDegrees(Math.atan2(Y - basey, X - basex));

                        // Normalises atan2's range of -180 to 180 degrees to 0 to 360.
                        if (angle < 0) {
                            angle += 360;
                        }

                        int dx = X - basex;
                        int dy = Y - basey;

                        // Project the drag onto the view's rotated axes
                        int nx = (int) (Math.sqrt((dx * dx) + (dy * dy)) * Math.cos(Math.toRadians(angle - getRotation())));
                        int ny = (int) (Math.sqrt((dx * dx) + (dy * dy)) * Math.sin(Math.toRadians(angle - getRotation())));

                        int nw = nx * 2 + basew;
                        int nh = ny * 2 + baseh;

                        // An axis changes only while it stays above both handles plus their
                        // margins; with iconSize 50 and extraMargin 4 that limit is 116 pixels.
                        // Below it, that axis is left as it was.
                        if (nw > (iconSize * 2 + extraMargin * 4)) {
                            parms.width = nw;
                            parms.leftMargin = margl - nx;
                        }

                        if (nh > (iconSize * 2 + extraMargin * 4)) {
                            parms.height = nh;
                            parms.topMargin = margt - ny;
                        }
                        setLayoutParams(parms);
                        // Fires a long click on every move step during the resize.
                        performLongClick();
                        break;
                }

            }

            return true;
        }
    }


    /**
     * This flag is read only when setBorderVisibility hides the border.
     */
    public void enableColorFilter(boolean isColorFilterEnable) {
        this.isColorFilterEnable = isColorFilterEnable;
    }

    /**
     * Called by DRWNRDK_MultiTouchListener when a drag of the whole view starts; it is passed on
     * as onTouchDown.
     */
    @Override
    public void onTouchCallback(View view) {


        if (listener != null)
            listener.onTouchDown(view);
    }

    @Override
    public void onTouchUpCallback(View view) {
        if (listener != null)
            listener.onTouchUp(view);
    }

    /**
     * Resizes evenly: a step counts only when the finger moves within 25 degrees of the line
     * through the centre and the previous touch point, in either direction. Moving away from the
     * centre grows both sides, and moving toward it shrinks them, by the larger of the step's |dx|
     * and |dy|; a step of dx 6, dy -4 turns 200x200 into 206x206.
     */
    @SuppressLint("ClickableViewAccessibility")
    class ScaleTouchListener implements OnTouchListener {
        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    this_orgX = getX();
                    this_orgY = getY();

                    scale_orgX = event.getRawX();
                    scale_orgY = event.getRawY();
                    scale_orgWidth = getLayoutParams().width;
                    scale_orgHeight = getLayoutParams().height;

                    // The centre uses the parent's position plus this view's position plus half
                    // its size; Y adds the status bar height because raw touch coordinates include
                    // it.
                    centerX = ((View) getParent()).getX() + getX() + getWidth() / 2f;
                    int resourceId = getResources()
                            .getIdentifier("status_bar_height", "dimen", "android");

                    int statusHeight = 0;
                    if (resourceId > 0) {
                        statusHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    centerY = ((View) getParent()).getY() + getY() + statusHeight + getHeight() / 2f;

                    break;


                case MotionEvent.ACTION_UP:
                    wi = DRWNRDK_ResizableStickerView.this.getLayoutParams().width;
                    he = DRWNRDK_ResizableStickerView.this.getLayoutParams().height;
                    break;


                case MotionEvent.ACTION_MOVE:


                    // Angle in degrees between this step's direction and the
                    // centre-to-previous-point direction; taking the absolute value drops the
                    // sign, and values near 180 mean movement toward the centre.
                    double angle_diff = Math.abs(Math.atan2(event.getRawY() - scale_orgY, event.getRawX() - scale_orgX) - Math.atan2(scale_orgY - centerY, scale_orgX - centerX)) * 180 / Math.PI;

                    Log.v(TAG, "angle_diff: " + angle_diff);

                    double length1 = getLength(centerX, centerY, scale_orgX, scale_orgY);
                    double length2 = getLength(centerX, centerY, event.getRawX(), event.getRawY());

                    // At density 2 this is 60 pixels, so shrinking stops once either side is 30 or
                    // less.
                    int mMinimumScale = dpToPx(getContext(), SELF_SIZE_DP);
                    if (length2 > length1 && ((angle_diff < 25) || Math.abs(angle_diff - 180) < 25)) {

                        double change_length = Math.round(Math.max(Math.abs(event.getRawX() - scale_orgX), Math.abs(event.getRawY() - scale_orgY)));

                        RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) DRWNRDK_ResizableStickerView.this.getLayoutParams();
                        prms.width = (int) (prms.width + change_length);
                        prms.height = (int) (prms.height + change_length);
                    } else if (length2 < length1 && ((angle_diff < 25) || Math.abs(angle_diff - 180) < 25)) {

                        if (getLayoutParams().width > (mMinimumScale / 2) && getLayoutParams().height > (mMinimumScale / 2)) {
                            double change_length = Math.round(Math.max(Math.abs(event.getRawX() - scale_orgX), Math.abs(event.getRawY() - scale_orgY)));

                            RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) DRWNRDK_ResizableStickerView.this.getLayoutParams();
                            prms.width = (int) (prms.width - change_length);
                            prms.height = (int) (prms.height - change_length);
                        }
                    }
                    // The anchor moves to the current point, so each MOVE applies only its own
                    // small step and does not add up the whole drag again.
                    scale_orgX = event.getRawX();
                    scale_orgY = event.getRawY();
                    postInvalidate();
                    requestLayout();
                    break;


            }
            return true;
        }
    }

    /**
     * Straight-line distance between two points; (0,0) to (3,4) gives 5.
     */
    private double getLength(double x1, double y1, double x2, double y2) {

        return Math.sqrt(Math.pow((y2 - y1), 2) + Math.pow((x2 - x1), 2));

    }


}
