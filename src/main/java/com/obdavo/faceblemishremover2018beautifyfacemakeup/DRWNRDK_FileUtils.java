/*
 * Streams a raw resource into a file in 64 KB chunks, creating or overwriting the file and closing
 * both streams even when a read or write fails.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DRWNRDK_FileUtils {

    /**
     * Copies the raw resource with the given id to the file at path.
     */
    public static void copyFileFromRawToOthers(Context context, int id, String path) throws IOException {
        try (InputStream in = context.getResources().openRawResource(id);
             OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the bytes actually read are written, so the last, partial chunk adds
                // nothing extra.
                out.write(buffer, 0, read);
            }
        }
    }
}
