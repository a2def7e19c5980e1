/*
 * Reports whether the active network is connected or connecting, using the context from
 * InitializationClass; with no active network the result is false.
 */
package com.mirelin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mirelin.Tunnel.InitializationClass;

public class NetworkState {

    public static boolean isOnline(){
        ConnectivityManager connectivity = (ConnectivityManager) InitializationClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        return (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());
    }
}
