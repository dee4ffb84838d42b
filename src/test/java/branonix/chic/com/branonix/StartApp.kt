package branonix.chic.com.branonix

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import com.chic.colorlightslisten.R
import kotlinx.android.synthetic.main.lights_view.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The start: the host's part. Launches LightsView as the launcher does, lets its main looper run for
 * a few seconds, and prints what the screen holds. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and its first posted work is queued.
        val activity = Robolectric.buildActivity(LightsView::class.java).setup().get()
        println("Tabs: ${activity.my_toolbar.tabCount}")
        val painted = ArrayList<String>()
        repeat(30) {
            // Each pass moves the paused main looper's clock on by 100 ms and runs what falls due;
            // 30 passes give the 3 s printed below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A background that is not a plain colour skips only this sample; the loop goes on.
            val color = (activity.background.background as? ColorDrawable)?.color ?: return@repeat
            // The mask drops alpha, so 0xFF112233 prints as #112233.
            painted.add(String.format("#%06X", color and 0xFFFFFF))
        }
        println("Background colours over 3 s: ${painted.joinToString(" ")}")
        activity.fab3.performClick()
        // This assumes the fab3 click opened a dialog holding songList.
        val songs = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.songList)
        println("Songs: ${(0 until songs.count).joinToString { songs.adapter.getItem(it).toString() }}")
        // This lists every toast shown since launch, each needing a custom view with toast_text.
        for (toast in shadowOf(activity.application).shownToasts) {
            println("Message: ${toast.view.findViewById<TextView>(R.id.toast_text).text}")
        }
    }
}
