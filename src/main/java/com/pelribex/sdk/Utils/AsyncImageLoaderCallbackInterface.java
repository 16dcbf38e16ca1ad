/*
 * Declares two no-argument hooks, onStart and onComplete, for callers to implement.
 */
package com.pelribex.sdk.Utils;

public interface AsyncImageLoaderCallbackInterface {
    void onStart();

    void onComplete();
}
