/*
 * Base callback that ignores the response; callers override onComplete.
 */
package com.pelribex.sdk.Api;

import org.json.JSONObject;

/**
 * The request callback
 */
public class ShftApiRequestCallback implements ShftApiRequestCallbackInterface {

	@Override
	public void onComplete(JSONObject response) {
		
	}

}
