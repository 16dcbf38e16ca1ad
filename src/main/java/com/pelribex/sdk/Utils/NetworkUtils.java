/*
 * Reports the carrier name, and the connection type as a lowercase label, for the SDK context held
 * by ShftSdk. Before Lollipop, the type comes from the active network. From Lollipop on, all
 * networks are scanned for the first connected mobile or Wi-Fi one. Both paths map through
 * getNetworkTypeEnum, which falls back to None.
 */
package com.pelribex.sdk.Utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.pelribex.sdk.ShftSdk;

public class NetworkUtils {
    public enum NetworkType {
        None,
        Wifi,
        Mobile
    }


    public static String getCarrierName() {
        Context context = ShftSdk.getInstance().getContext();

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Returns the registered network operator's name, which can be empty when there is none.
        return telephonyManager.getNetworkOperatorName();
    }

    private static NetworkType getNetworkTypeEnum(NetworkInfo activeNetwork) {
        if (activeNetwork != null) {
            int type  = activeNetwork.getType();
            if (type == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.Mobile;
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.Wifi;
            }
        }
        // A null network, or a type other than mobile or Wi-Fi such as Ethernet, gives None.
        return NetworkType.None;
    }

    public static String getNetworkType() {

        NetworkType networkType;
        Context context = ShftSdk.getInstance().getContext();

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            networkType = getNetworkTypeEnum(activeNetwork);

        } else {
            networkType = getNetworkType(cm);
        }

        // Enum names become labels; for example, Wifi gives "wifi".
        return networkType.toString().toLowerCase();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static NetworkType getNetworkType(@NonNull ConnectivityManager connectivityManager) {

        NetworkType networkType = NetworkType.None;

        Network[] networks = connectivityManager.getAllNetworks();

        // The loop stops at the first connected mobile or Wi-Fi network, so with both connected
        // the result follows the order getAllNetworks returns. When no network qualifies, the
        // result stays None.
        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected()) {
                networkType = getNetworkTypeEnum(networkInfo);
                if (networkType != NetworkType.None) {
                    break;
                }
            }
        }
        return networkType;
    }
}
