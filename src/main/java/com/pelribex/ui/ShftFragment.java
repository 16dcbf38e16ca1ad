/*
 * Shows the current advertisement in a retained fragment. It inflates the layout, wires the
 * install, close and image views to ShftUi, then places the buttons and loads the assets of the
 * entry ShftData reports as current. The JSON under layout.closeButton and layout.installButton
 * picks each button's position and whether a plain text button or a remote image button is shown.
 * Assets are dispatched by type: images load with a spinner through UiUtils, and videos are only
 * logged. A static field points at the latest constructed instance, which the click handlers pass
 * along.
 */
package com.pelribex.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.R;
import com.pelribex.sdk.Utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ShftFragment contains the UI for displaying advertisements.
 */

public class ShftFragment extends Fragment {

    private final static String TAG = ShftFragment.class.getSimpleName();

    /**
     * Margin in pixels for the edges a button is pinned to, since setMargins takes raw pixels.
     */
    private static final int DEFAULT_MARGIN = 25;
    private Button mCloseButton;
    private ImageButton mCloseButtonImage;
    private Button mInstallButton;
    private ImageButton mInstallButtonImage;
    private ImageView mImageView;
    private ProgressBar mLoadingSpinner;
    private static ShftFragment mInstance;

    public ShftFragment() {
        // Each construction, including re-creation by the framework through this no-arg
        // constructor, replaces the shared instance with the newest fragment.
        mInstance = this;
    }

    public static ShftFragment getInstance() {
        if (mInstance == null) {
            mInstance = new ShftFragment();
        }
        return mInstance;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Keeps this fragment object across configuration changes such as rotation; onCreateView
        // still runs again and rewires the views.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");
        // Inflated without attaching to the container, because the framework adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.activity_content, container, false);

        // Install Buttons (default and image)

        mInstallButton = view.findViewById(R.id.installButtonDefault);
        // The text button and the image button share one action, and whichever is visible is the
        // one the user taps.
        mInstallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "mInstallButton onClick");
                ShftUi.getInstance().onInstallClicked(getActivity(), getInstance());
            }
        });

        mInstallButtonImage = view.findViewById(R.id.installButtonImage);
        mInstallButtonImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "mInstallButton onClick");
                ShftUi.getInstance().onInstallClicked(getActivity(), getInstance());
            }
        });

        // Close Buttons (default and image)
        mCloseButton = view.findViewById(R.id.closeButtonDefault);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "mCloseButton onClick");
                ShftUi.getInstance().onCloseClicked(getActivity(), getInstance());
            }
        });

        mCloseButtonImage = view.findViewById(R.id.closeButtonImage);
        mCloseButtonImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "mCloseButtonImage onClick");
                ShftUi.getInstance().onCloseClicked(getActivity(), getInstance());
            }
        });

        mLoadingSpinner = view.findViewById(R.id.loadingSpinner);

        mImageView = view.findViewById(R.id.imageView);
        // Tapping the advertisement image also counts as an install click.
        mImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "mImageView onClick");
                ShftUi.getInstance().onInstallClicked(getActivity(), getInstance());
            }
        });

        // Must follow the findViewById calls, since both methods use the view fields; the buttons
        // are placed before assets start loading.
        alignLayout();
        renderAdvertisements();

        // Return the inflated view
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    // Helper methods

    private String getAssetUrl(JSONObject asset) {
        // Builds a complete url based off the following nested URL structure:
        //      {{advertisement.assets[0].baseUrl}}/{{advertisement.assets[0].bucketUrl}}
        String url = null;
        try {
            // Joins the two fields with a slash; for example, baseUrl "a" and bucketUrl "b/c.png"
            // give "a/b/c.png". A missing field leaves the result null.
            url = String.format("%1$s/%2$s", asset.get("baseUrl"), asset.get("bucketUrl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return url;
    }

    private void setInstallButtonStyle(JSONObject installButton) {

        String position = "";
        String assetUrl = "";
        try {
            // Fields are read in order, so if position is missing the exception skips the rest.
            // assetUrl then stays empty, which gives the default text button.
            position = installButton.getString("position");
            assetUrl = installButton.getString("assetUrl");
            // The width and height values are discarded; reading them only logs an exception when
            // one is absent.
            installButton.getInt("width");
            installButton.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Position the install button and set the margins
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Horizontal centering holds for every position; only the vertical rule and the margin
        // change.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        int top = 0;
        int right = 0;
        int bottom = 0;
        int left = 0;

        // An unknown or empty position falls to middle-center with all margins zero.
        switch (position) {
            case ("top-center"):
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                top = DEFAULT_MARGIN;
                break;
            case ("bottom-center"):
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottom = DEFAULT_MARGIN;
                break;
            case ("middle-center"):
            default:
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
        }
        layoutParams.setMargins(left, top, right, bottom);

        // An empty assetUrl selects the text button with the localized install label. Otherwise
        // the image button is shown and its remote image is loaded.
        if (assetUrl.length() == 0) {
            // Default
            String buttonText = getResources().getString(R.string.button_install);

            mInstallButton.setText(buttonText);
            mInstallButton.setLayoutParams(layoutParams);
            mInstallButton.setVisibility(View.VISIBLE);

        }
        else {
            // Show the install button image
            mInstallButtonImage.setLayoutParams(layoutParams);
            mInstallButtonImage.setVisibility(View.VISIBLE);

            // Load the button image
            UiUtils.setButtonImageFromRemoteUrl(assetUrl, mInstallButtonImage, getActivity());

        }
    }

    private void setCloseButtonStyle(JSONObject closeButton) {
        String position = "";
        String assetUrl = "";

        try {
            position = closeButton.getString("position");
            assetUrl = closeButton.getString("assetUrl");
            closeButton.getInt("width");
            closeButton.getInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Position the close button and set the margins

        // Build the layout params
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int top = 0;
        int right = 0;
        int bottom = 0;
        int left = 0;

        // Default Close Button Layout is top-right
        switch (position) {
            // Each corner pins two parent edges and puts DEFAULT_MARGIN on the same two edges; for
            // example, bottom-left gives left 25 and bottom 25.
            case ("bottom-left"):
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                left = DEFAULT_MARGIN;
                bottom = DEFAULT_MARGIN;
                break;
            case ("bottom-right"):
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                right = DEFAULT_MARGIN;
                bottom = DEFAULT_MARGIN;
                break;
            case ("top-left"):
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                left = DEFAULT_MARGIN;
                top = DEFAULT_MARGIN;
                break;
            case ("top-right"):
            // A missing or unrecognized position lands here, at top-right.
            default:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                right = DEFAULT_MARGIN;
                top = DEFAULT_MARGIN;
                break;
        }
        layoutParams.setMargins(left, top, right, bottom);


        // Follows the same rule as the install button: an empty assetUrl gives the text button,
        // and anything else gives the image button with its remote image.
        if (assetUrl.length() == 0) {
            // Default Button Styling
            String buttonText = getResources().getString(R.string.button_close);

            mCloseButton.setText(buttonText);
            mCloseButton.setLayoutParams(layoutParams);
            mCloseButton.setVisibility(View.VISIBLE);
        } else {

            // Show the button image
            mCloseButtonImage.setLayoutParams(layoutParams);
            mCloseButtonImage.setVisibility(View.VISIBLE);

            // Load the button image
            UiUtils.setButtonImageFromRemoteUrl(assetUrl, mCloseButtonImage, getActivity());
        }
    }

    private void alignLayout() {
        // Align Buttons to Advertisement Layout
        JSONObject advertisement = ShftData.getInstance().getCurrentAdvertisement();
        // These empty defaults mean a missing layout, closeButton or installButton still styles
        // both buttons with the default position and text.
        JSONObject closeButton = new JSONObject();
        JSONObject installButton = new JSONObject();
        try {

            JSONObject layout = advertisement.getJSONObject("layout");
            closeButton = layout.getJSONObject("closeButton");
            installButton = layout.getJSONObject("installButton");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setCloseButtonStyle(closeButton);
        setInstallButtonStyle(installButton);
    }


    public void renderAdvertisements() {
        Log.d(TAG, "renderAdvertisements");
        JSONObject advertisement = ShftData.getInstance().getCurrentAdvertisement();

        // Iterate over assets
        try {
            // A missing assets array is logged and nothing renders; an error partway through the
            // array stops the loop, keeping assets already dispatched.
            JSONArray assets = advertisement.getJSONArray("assets");

            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                // Determine if we should show an image or video

                // The type lets you know if you should treat the asset as an image or video
                String type = asset.getString("type");

                // May be null when baseUrl or bucketUrl is missing, and is passed on unchanged.
                String bucketUrl = getAssetUrl(asset);
                // Types other than image and video are ignored; every image asset targets the same
                // image view.
                switch (type) {
                    case ("image"):
                        showImage(bucketUrl);
                        break;
                    case ("video"):
                        showVideo(bucketUrl);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showVideo(String url) {
        Log.d(TAG, "showVideo=" + url);
    }

    private void showImage(String url) {
        Log.d(TAG, "showImage=" + url);
        // Loads into the shared image view, with the spinner shown in its place until loading
        // completes.
        UiUtils.setStaticAdFromRemoteUrl(url, mImageView, mLoadingSpinner);
    }
}
