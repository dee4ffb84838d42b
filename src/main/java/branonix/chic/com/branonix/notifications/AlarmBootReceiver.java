/*
 * Reschedules the daily alarm through NotificationHelper once the device finishes booting and
 * ignores every other broadcast action.
 */
package branonix.chic.com.branonix.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new NotificationHelper(context).scheduleDailyAlarm();
        }

    }
}
