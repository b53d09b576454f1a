package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obdavo.demo.view.DRWNRDK_ResizableStickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the edited bitmap from DRWNRDK_FrameActivity.bitmap with stickers on top. Save draws the
 * composition at the bitmap's own size into the app folder and opens the share screen with it.
 */
public class DRWNRDK_StickerTextActivity extends AppCompatActivity
        implements DRWNRDK_ResizableStickerView.TouchEventListener {

    private static final int[] STICKERS = {R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3, R.drawable.sticker4};

    private RelativeLayout stickerFrame;
    private ImageView stickerImage;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drwnrdk_activity_sticker_text);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        bitmap = DRWNRDK_FrameActivity.bitmap;
        stickerFrame = findViewById(R.id.sticker_frame);
        stickerImage = findViewById(R.id.sticker_image);
        stickerImage.setImageBitmap(bitmap);
        // A tap on the photo itself deselects every sticker.
        stickerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSticker(null);
            }
        });
        // Once laid out, the frame keeps the image's size, so a sticker dragged or grown past the
        // image is clipped instead of widening the frame and moving the photo.
        stickerImage.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = stickerFrame.getLayoutParams();
                lp.width = stickerImage.getWidth();
                lp.height = stickerImage.getHeight();
                stickerFrame.setLayoutParams(lp);
            }
        });

        LinearLayout row = findViewById(R.id.sticker_row);
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        int pad = size / 8;
        for (final int res : STICKERS) {
            ImageView thumb = new ImageView(this);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            thumb.setPadding(pad, pad, pad, pad);
            thumb.setImageResource(res);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSticker(res);
                }
            });
            row.addView(thumb);
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void addSticker(int res) {
        DRWNRDK_ResizableStickerView sticker = new DRWNRDK_ResizableStickerView(this);
        sticker.setBgDrawable(res);
        sticker.setOnTouchCallbackListener(this);
        stickerFrame.addView(sticker);
        // Start centred on the photo.
        ViewGroup.LayoutParams lp = sticker.getLayoutParams();
        sticker.setX((stickerImage.getWidth() - lp.width) / 2f);
        sticker.setY((stickerImage.getHeight() - lp.height) / 2f);
        selectSticker(sticker);
    }

    /** Shows the border and handles of the given sticker only; null hides them all. */
    private void selectSticker(View selected) {
        for (int i = 0; i < stickerFrame.getChildCount(); i++) {
            View child = stickerFrame.getChildAt(i);
            if (child instanceof DRWNRDK_ResizableStickerView) {
                ((DRWNRDK_ResizableStickerView) child).setBorderVisibility(child == selected);
            }
        }
    }

    private void save() {
        selectSticker(null);
        if (stickerImage.getWidth() == 0 || stickerImage.getHeight() == 0) return;
        // Finish running animations so each sticker is drawn at its full size (a sticker whose
        // delete animation ends here removes itself, hence the backward loop).
        for (int i = stickerFrame.getChildCount() - 1; i >= 0; i--) {
            View child = stickerFrame.getChildAt(i);
            if (child instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
                    ((ViewGroup) child).getChildAt(j).clearAnimation();
                }
            }
        }
        // The photo sits at the frame's top left; scaling the view size back up to the bitmap
        // size keeps the photo at full resolution and puts the stickers where they were shown.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.scale((float) bitmap.getWidth() / stickerImage.getWidth(), (float) bitmap.getHeight() / stickerImage.getHeight());
        stickerFrame.draw(canvas);

        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            return;
        } finally {
            result.recycle();
        }
        Intent intent = new Intent(this, DRWNRDK_ShareImageActivity.class);
        intent.putExtra("uri", file.getAbsolutePath());
        startActivity(intent);
    }

    @Override
    public void onTouchDown(View v) {
        selectSticker(v);
    }

    @Override
    public void onTouchUp(View v) { }

    @Override
    public void onDelete() { }

    @Override
    public void onEdit(View v, Uri resUri) { }
}
