// Stand-in for the Kotlin Android Extensions' synthetic views of lights_view (the compiler plugin
// isn't served in a working form): each property looks its view up by id.
package kotlinx.android.synthetic.main.lights_view

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import com.chic.colorlightslisten.R
import com.google.android.gms.ads.AdView

/**
 * Looks up on every access; the plugin caches per activity.
 */
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.seekBar: SeekBar get() = findViewById(R.id.seekBar)
val Activity.my_toolbar: TabLayout get() = findViewById(R.id.my_toolbar)
val Activity.adView1: AdView get() = findViewById(R.id.adView1)
val Activity.background: View get() = findViewById(R.id.background)
val Activity.settings: Button get() = findViewById(R.id.settings)
val Activity.like: Button get() = findViewById(R.id.like)
val Activity.share: Button get() = findViewById(R.id.share)
val Activity.fab1: Button get() = findViewById(R.id.fab1)
val Activity.fab2: Button get() = findViewById(R.id.fab2)
val Activity.fab3: Button get() = findViewById(R.id.fab3)
