/*
 * Supplies a no-op onComplete that callers override to receive the gathered device map.
 */
package com.pelribex.sdk.Utils;

import java.util.HashMap;

@SuppressWarnings("EmptyMethod")
public class DeviceInfoCallback  implements DeviceInfoCallbackInterface {
    @Override
    public void onComplete(HashMap<String, Object> deviceInfo) {

    }
}
