/*
 * Wraps LocalBroadcastManager in a singleton so app code can register, unregister and send
 * broadcasts that stay inside this process. The wrapper keeps no receivers; each call looks up the
 * LocalBroadcastManager for the given context.
 */
package com.fendenia.hwdust.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app broadcasts over LocalBroadcastManager.
 */
public class BroadCastManager {
    private static BroadCastManager broadCastManager;

    private BroadCastManager() {
    }

    public static BroadCastManager getInstance() {
        if (broadCastManager == null) {
            broadCastManager = new BroadCastManager();
        }
        return broadCastManager;
    }

    public void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Pass the same receiver object given to registerReceiver; a different instance with the same
     * filter is not removed.
     */
    public void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void sendBroadCast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
