/*
 * Handles the alarm broadcast by posting a notification titled with the app name, whose body
 * depends on the current weekday. Tuesday, Friday and Saturday each map to their own string
 * resource, and on any other day nothing is posted.
 */
package branonix.chic.com.branonix.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.chic.colorlightslisten.R;

import java.util.Calendar;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String body;
        // The weekday comes from a Calendar in the device's default time zone and locale.
        switch(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.TUESDAY:
                body = context.getString(R.string.notification_music);
                break;
            case Calendar.FRIDAY:
                body = context.getString(R.string.notification_fest);
                break;
            case Calendar.SATURDAY:
                body = context.getString(R.string.notification_dance);
                break;
            default:
                return;
        }

        NotificationHelper mNotificationHelper = new NotificationHelper(context);
        String notificationTitle = context.getString(R.string.app_name);
        mNotificationHelper.showNotification(0, mNotificationHelper.createNotification(notificationTitle, body));

    }
}
