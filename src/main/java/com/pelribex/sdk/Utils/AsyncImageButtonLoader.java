package com.pelribex.sdk.Utils;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.widget.ImageButton;

/**
 * Loads a button's image like AsyncImageLoader, scaled by the display's density so that the
 * button keeps its size on every screen.
 */
public class AsyncImageButtonLoader extends AsyncImageLoader {

    private final DisplayMetrics mDisplayMetrics;

    public AsyncImageButtonLoader(ImageButton imageButton, DisplayMetrics displayMetrics) {
        super(imageButton, null);
        mDisplayMetrics = displayMetrics;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = super.doInBackground(urls);
        if (bitmap == null) {
            return null;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * mDisplayMetrics.density));
        int height = Math.max(1, Math.round(bitmap.getHeight() * mDisplayMetrics.density));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
