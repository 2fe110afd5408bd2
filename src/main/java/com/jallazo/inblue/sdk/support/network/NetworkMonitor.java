/*
 * Watches connectivity-change broadcasts and tells a listener whether the device has a connected
 * mobile or Wi-Fi network; it also reports on demand whether Bluetooth is on. Registration happens
 * in the constructor, so the monitor is live as soon as it is built, and unregister must be called
 * to stop it. Each broadcast triggers a fresh check instead of reading the broadcast's contents.
 */
package com.jallazo.inblue.sdk.support.network;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

public class NetworkMonitor {

    private static final String LOG_TAG = "InBlue.NetworkConnect";

    private Context context;
    private ConnectivityListener listener;

    public interface ConnectivityListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Every broadcast produces a callback, so the listener can hear onConnected or onDisconnected
     * several times in a row without any change of state.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInternetConnected()) {
                LogManager.i(LOG_TAG, "Network is connected");

                if (NetworkMonitor.this.listener != null) {
                    NetworkMonitor.this.listener.onConnected();
                }
            } else {
                LogManager.i(LOG_TAG, "Network is disconnected");
                if (NetworkMonitor.this.listener != null) {
                    NetworkMonitor.this.listener.onDisconnected();
                }
            }
        }
    };

    public NetworkMonitor(Context context, ConnectivityListener listener) {
        this.context = context;
        this.listener = listener;
        // The receiver stays registered on this context until unregister is called.
        context.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Stops connectivity reports. Call when the owning component is destroyed.
     */
    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Reports false on devices with no Bluetooth adapter, where getDefaultAdapter returns
        // null.
        boolean ret = adapter != null && adapter.isEnabled();
        LogManager.i(LOG_TAG,"isBluetoothEnabled: " + Boolean.toString(ret));
        return ret;
    }


    /**
     * Returns true as soon as any network is a connected mobile or Wi-Fi network. Other network
     * types, such as Ethernet, do not count, and a null context yields false.
     */
    public boolean isInternetConnected() {
        boolean isInternetConnectivityEnabled = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Every known network is checked, so one connected network among several is enough.
            for (Network network : cm.getAllNetworks()) {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) {
                        isInternetConnectivityEnabled = true;
                        break;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                        isInternetConnectivityEnabled = true;
                        break;
                    }
                }
            }
        }else{
            LogManager.i(LOG_TAG,"isInternetConnectivityEnabled: context is null");
        }

        LogManager.i(LOG_TAG,"isInternetConnectivityEnabled: " + Boolean.toString(isInternetConnectivityEnabled));
        return isInternetConnectivityEnabled;
    }

}
