package com.nornelio.absphotoeditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** MainActivity's helpers: values kept in SharedPreferences, and sampled bitmap decoding. */
public class SFun {

    private SharedPreferences prefs;

    public SFun(Context ctx) {
        prefs = ctx.getSharedPreferences("absphotoeditor", Context.MODE_PRIVATE);
    }

    /** The string stored under key, or "". */
    public String getVar(String key) {
        return prefs.getString(key, "");
    }

    public void setVar(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** Decodes with the largest power-of-two inSampleSize that keeps both sides as large as asked. */
    public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
