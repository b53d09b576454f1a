package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import java.io.File;

/**
 * One saved image of the app folder, as My Creation lists it.
 */
public class DRWNRDK_ModelItem {
    private final File image;

    public DRWNRDK_ModelItem(File image) {
        this.image = image;
    }

    public File getImage() {
        return image;
    }
}
