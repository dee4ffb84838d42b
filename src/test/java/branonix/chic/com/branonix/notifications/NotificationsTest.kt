/*
 * Checks the notification receivers under Robolectric. One test fires the alarm receiver once per
 * weekday and compares what the notification manager holds against a weekday-to-text table,
 * clearing it between passes. The other test checks that only a boot broadcast leaves a pending
 * alarm aimed at that receiver.
 */
package branonix.chic.com.branonix.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import branonix.chic.com.branonix.LightsView
import com.chic.colorlightslisten.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The receiver reads the day from the real clock; a zone shifted by 0..6 days gives each weekday. */
    @Test
    fun alarmPostsTheNotificationOfTheDayOnTuesdayFridayAndSaturdayOnly() {
        val texts = mapOf(Calendar.TUESDAY to R.string.notification_music,
                Calendar.FRIDAY to R.string.notification_fest, Calendar.SATURDAY to R.string.notification_dance)
        val manager = app.getSystemService(NotificationManager::class.java)
        val zone = TimeZone.getDefault()
        val seen = HashSet<Int>()
        try {
            for (days in 0..6) {
                // A zone offset of days × 86,400,000 ms moves local time forward that many whole
                // days, so days = 3 adds 259,200,000 ms. The seven passes therefore cover seven
                // consecutive weekdays.
                TimeZone.setDefault(SimpleTimeZone(days * 86_400_000, "shifted"))
                AlarmReceiver().onReceive(app, Intent())
                val posted = shadowOf(manager).allNotifications
                // The day is read under the same shifted zone the receiver just used.
                val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
                seen.add(day)
                val text = texts[day]
                if (text == null) {
                    assertTrue(posted.isEmpty())
                } else {
                    // "android.text" is the extras key that holds a notification's content text.
                    assertEquals(app.getString(text), posted.single().extras.getString("android.text"))
                    assertEquals(LightsView::class.java.name,
                            shadowOf(posted.single().contentIntent).savedIntents.last().component!!.className)
                }
                // Clearing here keeps each pass's check limited to what that day posted.
                manager.cancelAll()
            }
        } finally {
            // Restores the zone so later tests run on the real local time.
            TimeZone.setDefault(zone)
        }
        // Seven distinct days prove every weekday was exercised.
        assertEquals(7, seen.size)
    }

    @Test
    fun bootReschedulesTheDailyAlarmAndOtherActionsDoNot() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // A non-boot action goes straight to onReceive and must schedule nothing.
        AlarmBootReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // This goes through the broadcast system, so it relies on the receiver's registration for
        // boot completion.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AlarmReceiver::class.java.name, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.component!!.className)
    }
}
