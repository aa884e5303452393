/*
 * A broadcast receiver whose onReceive has an empty body, so every intent delivered to it is
 * dropped.
 */
package com.mivorio.dev230101.app216861;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
