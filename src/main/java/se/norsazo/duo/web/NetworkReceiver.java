/*
 * Forwards every received broadcast as an online flag. It ignores the intent's contents and asks
 * SysHelper.isOnline each time, so the listener may hear the same value several times in a row.
 */
package se.norsazo.duo.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.norsazo.duo.helpers.SysHelper;
import se.norsazo.duo.http.INetWorkChangeListener;

/**
 * Receives connectivity broadcasts and tells the listener whether the device is online.
 */
public class NetworkReceiver extends BroadcastReceiver {
    private final INetWorkChangeListener mListener;

    public NetworkReceiver(INetWorkChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onNetworkChange(SysHelper.isOnline(context));
    }
}
