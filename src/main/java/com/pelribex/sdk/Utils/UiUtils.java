package com.pelribex.sdk.Utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class UiUtils {
    // Set static advertisement from url
    public static void setStaticAdFromRemoteUrl(String url, final ImageView imageView,
                                         final ProgressBar loadingSpinner) {
        // A null image view makes this a no-op, and nothing is downloaded.
        if (imageView == null) {
            return;
        }

        // Hide the image view and show the loading spinner while the image downloads.
        if (loadingSpinner != null) {
            // INVISIBLE keeps the view's space, so swapping it with the spinner does not shift the
            // layout. Without a spinner, visibility is left untouched.
            imageView.setVisibility(View.INVISIBLE);
            loadingSpinner.setVisibility(View.VISIBLE);
        }

        // Once the image loads, show it and hide the spinner
        AsyncImageLoaderCallback callback = new AsyncImageLoaderCallback() {
            @Override
            public void onComplete() {
                // Hide the spinner and show the image view
                if (loadingSpinner != null) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingSpinner.setVisibility(View.INVISIBLE);
                }
            }
        };

        AsyncImageLoader imageLoader = new AsyncImageLoader(imageView, callback);
        imageLoader.execute(url);
    }

    /**
     * The activity must be non-null whenever the button is, because its default display metrics
     * are passed to the loader.
     */
    public static void setButtonImageFromRemoteUrl(String url, final ImageButton imageButton,
                                            final Activity activity) {
        if (imageButton == null) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        AsyncImageButtonLoader loader =
                new AsyncImageButtonLoader(imageButton,
                        displayMetrics);
        loader.execute(url);
    }
}
