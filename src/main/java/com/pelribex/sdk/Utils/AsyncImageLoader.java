package com.pelribex.sdk.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes an image off the main thread, then sets it on the image view. The
 * callback hears onStart before the download and onComplete after it, whether it loaded or not.
 */
public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = AsyncImageLoader.class.getSimpleName();

    private final ImageView mImageView;
    private final AsyncImageLoaderCallback mCallback;

    public AsyncImageLoader(ImageView imageView, AsyncImageLoaderCallback callback) {
        mImageView = imageView;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            mCallback.onStart();
        }
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream input = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            Log.e(TAG, "Error loading " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
        if (mCallback != null) {
            mCallback.onComplete();
        }
    }
}
