/*
 * Fills ShftData with ad JSON, attaches ShftFragment to a Robolectric activity, and checks how
 * each ad's layout becomes views. A button with an assetUrl becomes an image button, and one
 * without becomes a text button; position sets the placement rules, install clicks open the store
 * page, and close moves to the next ad. Images are fetched from the local server's /files path, so
 * any check on them must first wait on the main looper.
 */
package com.pelribex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.R;
import com.pelribex.sdk.SdkTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShftFragmentTest extends SdkTestSupport {

    private Activity activity;
    private String files;

    @Before
    public void setUp() {
        files = baseUrl + "/files";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds one ad in the shape the fragment reads. The image URL is split into baseUrl and
     * bucketUrl, and the two buttons sit under layout.
     */
    private JSONObject ad(String image, String packageName, JSONObject closeButton, JSONObject installButton) throws Exception {
        JSONObject asset = new JSONObject().put("type", "image").put("baseUrl", files).put("bucketUrl", image);
        JSONObject layout = new JSONObject().put("closeButton", closeButton).put("installButton", installButton);
        return new JSONObject().put("packageName", packageName).put("assets", new JSONArray().put(asset)).put("layout", layout);
    }

    private static JSONObject button(String position, String assetUrl) throws Exception {
        // Each button gets a fixed 40 by 20 size next to its position and image URL.
        return new JSONObject().put("position", position).put("assetUrl", assetUrl).put("width", 40).put("height", 20);
    }

    /**
     * Ads must be in ShftData before the fragment is attached, and commitNow attaches it
     * synchronously so its views exist when this returns.
     */
    private void show(JSONObject... ads) {
        for (JSONObject ad : ads) {
            ShftData.getInstance().advertisements.put(ad);
        }
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, ShftFragment.getInstance()).commitNow();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * RelativeLayout stores one entry per verb; a rule set without an anchor reads
     * RelativeLayout.TRUE.
     */
    private static int[] rules(View view) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
    }

    @Test
    public void imageAdLoadsItsImageAndImageButtons() throws Exception {
        show(ad("ad-red.png", "com.example.red",
                button("bottom-left", files + "/button-close.png"),
                button("top-center", files + "/button-install.png")));
        ImageView image = view(R.id.imageView);
        ImageButton install = view(R.id.installButtonImage);
        ImageButton close = view(R.id.closeButtonImage);
        // The ad image and both button images load asynchronously, so the test waits until all
        // three are set.
        SdkTestSupport.waitFor(() -> image.getDrawable() != null && install.getDrawable() != null && close.getDrawable() != null);

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The ad bitmap is expected at 64 by 40 pixels as served.
        assertEquals(64, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.loadingSpinner).getVisibility());

        assertEquals(View.VISIBLE, install.getVisibility());
        // Position top-center sets ALIGN_PARENT_TOP. Below, bottom-left sets both
        // ALIGN_PARENT_BOTTOM and ALIGN_PARENT_LEFT.
        assertEquals(RelativeLayout.TRUE, rules(install)[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(RelativeLayout.TRUE, rules(close)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules(close)[RelativeLayout.ALIGN_PARENT_LEFT]);
        // When a button has an image, its text counterpart is hidden with GONE.
        assertEquals(View.GONE, view(R.id.installButtonDefault).getVisibility());
        assertEquals(View.GONE, view(R.id.closeButtonDefault).getVisibility());
    }

    @Test
    public void emptyAssetUrlsShowTextButtonsAtDefaultPositions() throws Exception {
        // Empty positions and asset URLs give text buttons at fixed places: install centred
        // vertically, close at top-right.
        show(ad("ad-blue.png", "com.example.blue", button("", ""), button("", "")));
        Button install = view(R.id.installButtonDefault);
        Button close = view(R.id.closeButtonDefault);

        assertEquals("Install", install.getText().toString());
        assertEquals(View.VISIBLE, install.getVisibility());
        assertEquals(RelativeLayout.TRUE, rules(install)[RelativeLayout.CENTER_VERTICAL]);
        assertEquals("Close", close.getText().toString());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(RelativeLayout.TRUE, rules(close)[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules(close)[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(View.GONE, view(R.id.installButtonImage).getVisibility());
    }

    @Test
    public void installClicksOpenTheAdsStorePage() throws Exception {
        show(ad("ad-red.png", "com.example.red", button("", ""), button("", "")));
        // All three views open the same store page, including the image install button, which is
        // GONE here but still responds to performClick. Each getNextStartedActivity consumes one
        // recorded start.
        for (int id : new int[] {R.id.installButtonDefault, R.id.installButtonImage, R.id.imageView}) {
            view(id).performClick();
            assertEquals("market://details?id=com.example.red", shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void closeMovesToTheNextAdAndFinishes() throws Exception {
        show(ad("ad-red.png", "com.example.red", button("", ""), button("", "")),
                ad("ad-blue.png", "com.example.blue", button("", ""), button("", "")));
        // Close advances to the next ad and finishes the activity.
        view(R.id.closeButtonDefault).performClick();
        assertEquals("com.example.blue", ShftData.getInstance().getCurrentAdvertisement().getString("packageName"));
        assertTrue(activity.isFinishing());

        // A second close, this time through the hidden image button, wraps from the last ad back
        // to the first.
        view(R.id.closeButtonImage).performClick();
        assertEquals("com.example.red", ShftData.getInstance().getCurrentAdvertisement().getString("packageName"));
    }
}
