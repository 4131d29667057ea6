package com.elvevik.depress.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.elvevik.depress.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CommonUtil {

    /**
     * Writes the bitmap as a JPEG file in a folder named after the app on external storage.
     * Returns the file's path, or null when it could not be written.
     */
    public static String saveBitmap2file(Bitmap bitmap, Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
