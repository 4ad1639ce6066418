/*
 * Starts the recording service for the recording id carried by an alarm broadcast, and records a
 * start failure if the service cannot be started.
 */
package com.belrotra.currytv.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RecordingAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String id = intent == null ? null : intent.getStringExtra("recordingId");
        // Ignores broadcasts whose id is missing or is not exactly 36 hex or hyphen characters.
        if (id == null || !id.matches("[a-fA-F0-9-]{36}")) return;
        try { new RecordingManager(context).startService(id); }
        catch (RuntimeException error) {
            new RecordingManager(context).failStart(id,
                    "The device could not start the recording service. Open Curry TV and check its battery/background settings.");
        }
    }
}
