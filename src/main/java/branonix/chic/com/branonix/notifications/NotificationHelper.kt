/*
 * Builds and shows notifications that open LightsView, and schedules a daily repeating broadcast
 * to AlarmReceiver at 21:00. On Android O and later the constructor registers the "direct_message"
 * channel that createNotification names, so an instance must be constructed before its builders
 * are posted. createNotification returns a builder that callers may still change. showNotification
 * builds it and posts it under an id the caller chooses, replacing an earlier notification with
 * that id.
 */
package branonix.chic.com.branonix.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import branonix.chic.com.branonix.LightsView
import com.chic.colorlightslisten.R
import java.util.Calendar

class NotificationHelper(private val context: Context) : ContextWrapper(context) {

    private val TAG = javaClass.simpleName
    /**
     * The manager is looked up on first use: in init on O and later, otherwise in
     * showNotification.
     */
    private val notificationManagerLazy: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * This stays 0, so every content intent has the same request code and the same LightsView
     * intent, and these match one another as pending intents.
     */
    private var requestCode = 0
    /**
     * The alarm uses a fixed request code with FLAG_UPDATE_CURRENT, so a repeat call to
     * scheduleDailyAlarm reuses the same PendingIntent and setRepeating replaces the earlier alarm
     * instead of adding a second one.
     */
    private val alarmRequestCode = 1

    private var alarmManager: AlarmManager? = null
    private var alarmIntent: PendingIntent? = null

    init {
        // Channels exist only from O on; here IMPORTANCE_HIGH does the job that
        // setPriority(PRIORITY_HIGH) does in createNotification for older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            val channelId  = "direct_message"
            val channelName = "Direct Messages Channel"
            val notificationManager = getNotificationManager()
            val notificationChannel = NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_HIGH)

            notificationChannel.lightColor = Color.MAGENTA
            notificationChannel.setShowBadge(true)

            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun getNotificationManager(): NotificationManager {
        return notificationManagerLazy
    }

    private fun getIcon(): Int {
        return R.drawable.ball
    }

    private fun createContentIntent(): PendingIntent {
        val startActivityIntent = Intent(this, LightsView::class.java)
        val stackBuilder = android.support.v4.app.TaskStackBuilder.create(this)
        // addParentStack puts the parent activities declared for LightsView under it, so Back from
        // the opened screen goes through them.
        stackBuilder.addParentStack(LightsView::class.java)
        stackBuilder.addNextIntent(startActivityIntent)
        // FLAG_ONE_SHOT lets the intent be sent only once; the non-null assertion depends on the
        // builder returning an intent.
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_ONE_SHOT)!!
    }

    fun createNotification(title: String, body: String): Notification.Builder {
        val notif: Notification.Builder
        // On O and later the builder is tied to the channel id. From JELLY_BEAN to N it sets a
        // high priority. Below JELLY_BEAN it sets neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notif = Notification.Builder(applicationContext,"direct_message")
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getIcon())
                    .setAutoCancel(true)
                    .setContentIntent(createContentIntent())
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notif = Notification.Builder(applicationContext)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getIcon())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(createContentIntent())
        } else {
            notif = Notification.Builder(applicationContext)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getIcon())
                    .setAutoCancel(true)
                    .setContentIntent(createContentIntent())
        }
        return notif
    }

    fun scheduleDailyAlarm() {

        // Create time.
        val startTime = Calendar.getInstance()
        // Only hour and minute are changed, so seconds and milliseconds keep the current values,
        // and a start time before now moves to tomorrow so that the alarm does not fire at once.
        startTime.timeInMillis = System.currentTimeMillis()
        // Example: called at 22:30, today's 21:00 is already past, so one day is added and the
        // first alarm is tomorrow at 21:00; called at 20:00, it stays today.
        startTime.set(Calendar.HOUR_OF_DAY, 21)
        startTime.set(Calendar.MINUTE, 0)
        if (startTime.timeInMillis < System.currentTimeMillis()) {
            startTime.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Create an Intent and set the class that will execute when the Alarm triggers.
        val intentAlarm = Intent(context, AlarmReceiver::class.java)

        alarmIntent = PendingIntent.getBroadcast(
                context, alarmRequestCode, intentAlarm,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The cast is to a nullable type, so the safe call below skips scheduling if no alarm
        // service is returned.
        alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        Log.i(TAG, "Schedule Notification for " + 21 + " : " + "00")

        // RTC fires on wall-clock time without waking the device, and INTERVAL_DAY repeats it
        // every 24 hours from startTime.
        alarmManager?.setRepeating(AlarmManager.RTC,
                startTime.timeInMillis, AlarmManager.INTERVAL_DAY, alarmIntent)
    }

    fun showNotification(id: Int, notification: Notification.Builder) {
        // build() exists from JELLY_BEAN on; older versions use the deprecated notification
        // property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getNotificationManager().notify(id, notification.build())
        } else {
            getNotificationManager().notify(id, notification.notification)
        }
    }

}
