/*
 * Declares a callback that receives device information as a string-keyed map.
 */
package com.pelribex.sdk.Utils;

import java.util.HashMap;

public interface DeviceInfoCallbackInterface {
    void onComplete(HashMap<String, Object> deviceInfo);
}
