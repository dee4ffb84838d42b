/*
 * Helpers for the lights screen that paint a view's background as a two-color gradient in one of
 * five shapes, restart an activity after a one-second delay, and open the store page, a store
 * search or a share chooser. Each helper works only on the view or activity it is given. The
 * object's only state is the invertColors flag, so the helpers need no set-up and can be called in
 * any order.
 */
package branonix.chic.com.branonix

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import com.chic.colorlightslisten.R

object AppUtils {

    var invertColors = false

    /**
     * The level picks the shape: 0 linear, 1 radial, 2 sweep, 3 small radial, 4 linear top-bottom.
     */
    fun applyGradientBackground(view: View, ballSize: Int, color: Int, lastColor: Int, type: Int) {
        // Only type 4 runs top to bottom; every other value, including values outside 0–4, is laid
        // out left to right.
        val orientation = if (type == 4) GradientDrawable.Orientation.TOP_BOTTOM else GradientDrawable.Orientation.LEFT_RIGHT
        // The gradient runs from color to lastColor.
        val gd = GradientDrawable(orientation, intArrayOf(color, lastColor))
        // Types 0 and 4, and any value not listed here, keep the linear default.
        when (type) {
            1 -> {
                gd.gradientType = GradientDrawable.RADIAL_GRADIENT
                // Type 1 uses the full ball size as its radius, while type 3 halves it: a ballSize
                // of 120 gives 60.
                gd.gradientRadius = ballSize.toFloat()
            }
            2 -> gd.gradientType = GradientDrawable.SWEEP_GRADIENT
            3 -> {
                gd.gradientType = GradientDrawable.RADIAL_GRADIENT
                gd.gradientRadius = ballSize / 2f
            }
        }
        @Suppress("DEPRECATION")
        view.setBackgroundDrawable(gd)
    }

    /**
     * Starts the activity anew after a second, so a purchase takes effect (no ads).
     */
    fun restartAfterDelay(activity: Activity) {
        // Posted to the main looper, so the restart runs on the UI thread one second later.
        Handler(Looper.getMainLooper()).postDelayed({
            // A new instance is started from the activity's own intent before the current one
            // finishes.
            activity.startActivity(activity.intent)
            activity.finish()
        }, 1000)
    }

    fun rateApp(activity: Activity) {
        // The market: URI opens this app's store page, found by its package name.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
    }

    fun openDeveloperPage(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Chic")))
    }

    fun shareApp(activity: Activity) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // The shared text is the web store link for this package, offered through a chooser titled
        // with share_this_app.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.packageName)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_this_app)))
    }
}
