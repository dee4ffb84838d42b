/*
 * Passes every touch on its view to a GestureDetectorCompat and returns whether that detector
 * consumed the touch.
 */
package branonix.chic.com.branonix

import android.support.v4.view.GestureDetectorCompat
import android.view.MotionEvent
import android.view.View

internal class GestureTouchListener(private val mGestureDetector: GestureDetectorCompat) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return mGestureDetector.onTouchEvent(event)
    }
}
