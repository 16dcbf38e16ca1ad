package com.pelribex.sdk.Callbacks;

/**
 * Implemented by the caller. Every SDK result arrives here as a JSON string.
 */
public interface ShftApiCallback {
	void onComplete(String json);
}
