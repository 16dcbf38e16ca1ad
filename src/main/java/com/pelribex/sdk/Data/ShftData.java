/*
 * Holds one lazily created shared store of advertisement JSON objects and a cursor into it.
 * Callers fill the public advertisements array, read the entry under the cursor with
 * getCurrentAdvertisement, and move the cursor forward with incrementCurrentAdvertisementIndex,
 * which wraps back to the start.
 */
package com.pelribex.sdk.Data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ShftData is singleton that contains advertisement data
 */

public class ShftData {
    private static final String TAG = ShftData.class.getSimpleName();

    private static ShftData mInstance = null;
    private int currentAdvertisementIndex = 0;

    public JSONArray advertisements = new JSONArray();
    private JSONObject currentAdvertisement = new JSONObject();

    private ShftData() {
    }

    public static ShftData getInstance() {
        if (mInstance == null) {
            mInstance = new ShftData();
        }
        return mInstance;
    }

    // Increment the index to the next advertisement, wrapping around to the first one
    public void incrementCurrentAdvertisementIndex() {
        // isNull is true past the end of the array, so with three ads the index runs 0, 1, 2 and
        // then returns to 0.
        if (advertisements.isNull(currentAdvertisementIndex + 1)) {
            currentAdvertisementIndex = 0;
        } else {
            currentAdvertisementIndex += 1;
        }
    }

    public JSONObject getCurrentAdvertisement() {
        // When the slot is empty, the previously returned object is kept, so an empty array yields
        // the initial empty JSONObject.
        if (!advertisements.isNull(currentAdvertisementIndex)) {
            currentAdvertisement = advertisements.optJSONObject(currentAdvertisementIndex);
        }

        return currentAdvertisement;
    }


}
