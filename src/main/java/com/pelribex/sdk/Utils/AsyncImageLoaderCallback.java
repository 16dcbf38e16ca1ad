/*
 * Supplies no-op onStart and onComplete hooks, so callers override only the one they need.
 */
package com.pelribex.sdk.Utils;

@SuppressWarnings("EmptyMethod")
public class AsyncImageLoaderCallback implements AsyncImageLoaderCallbackInterface {
    @Override
    public void onStart() {

    }

    @Override
    public void onComplete() {

    }
}
