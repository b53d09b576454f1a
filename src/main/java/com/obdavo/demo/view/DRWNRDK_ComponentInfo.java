package com.obdavo.demo.view;

import android.net.Uri;

/**
 * The saved state of one DRWNRDK_ResizableStickerView: position, size in pixels, image (a
 * drawable id, or 0 with a URI), rotation of the view and Y rotation (flip) of its image.
 * TYPE ("STICKER" or "SHAPE") is read by setComponentInfo; nothing sets it, so it stays null.
 */
public class DRWNRDK_ComponentInfo {
    private float POS_X, POS_Y;
    private int WIDTH, HEIGHT;
    private int RES_ID;
    private Uri RES_URI;
    private float ROTATION, Y_ROTATION;
    private String TYPE;

    public float getPOS_X() { return POS_X; }

    public void setPOS_X(float POS_X) { this.POS_X = POS_X; }

    public float getPOS_Y() { return POS_Y; }

    public void setPOS_Y(float POS_Y) { this.POS_Y = POS_Y; }

    public int getWIDTH() { return WIDTH; }

    public void setWIDTH(int WIDTH) { this.WIDTH = WIDTH; }

    public int getHEIGHT() { return HEIGHT; }

    public void setHEIGHT(int HEIGHT) { this.HEIGHT = HEIGHT; }

    public int getRES_ID() { return RES_ID; }

    public void setRES_ID(int RES_ID) { this.RES_ID = RES_ID; }

    public Uri getRES_URI() { return RES_URI; }

    public void setRES_URI(Uri RES_URI) { this.RES_URI = RES_URI; }

    public float getROTATION() { return ROTATION; }

    public void setROTATION(float ROTATION) { this.ROTATION = ROTATION; }

    public float getY_ROTATION() { return Y_ROTATION; }

    public void setY_ROTATION(float Y_ROTATION) { this.Y_ROTATION = Y_ROTATION; }

    public String getTYPE() { return TYPE; }
}
