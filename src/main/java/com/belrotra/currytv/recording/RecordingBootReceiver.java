/*
 * Reschedules recordings and installs and requests the series job after boot, an app update, or a
 * clock or time-zone change.
 */
package com.belrotra.currytv.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrotra.currytv.features.SeriesJobService;

public final class RecordingBootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        // Any other action, including a null one, does nothing.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // Exceptions are swallowed so the receiver cannot crash; if reschedule throws, the
            // series job calls are skipped too.
            try {
                new RecordingManager(context).reschedule();
                SeriesJobService.install(context);
                SeriesJobService.request(context);
            }
            catch (RuntimeException ignored) { }
        }
    }
}
