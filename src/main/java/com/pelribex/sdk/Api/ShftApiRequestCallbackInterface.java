/*
 * Declares a callback that receives a request's response as one JSONObject.
 */
package com.pelribex.sdk.Api;

import org.json.JSONObject;

public interface ShftApiRequestCallbackInterface {
	void onComplete(JSONObject response);
}
