/*
 * Before opening a music app, it checks the draw-over-other-apps permission on API 23 and later.
 * Without that permission it sends the user to the settings screen for it, as a request for a
 * result. Otherwise it opens the system's music-app selector. Play, pause and stop each send a
 * press and a release of one media key through AudioManager. isMusicPlaying asks AudioManager
 * whether any music is active.
 */
package branonix.chic.com.branonix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent

/**
 * Controls the user's own music app through media key events.
 */
class SelectionPlayer(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun checkOverlayAndPick() {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) {
            // The request below is started for a result, so the context must be an Activity.
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.packageName))
            // LightsView waits for this request code in onActivityResult
            (context as Activity).startActivityForResult(intent, 5469)
        } else {
            context.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC))
        }
    }

    fun sendPlay() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
    }

    fun sendPause() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
    }

    fun sendStop() {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP)
    }

    fun isMusicPlaying(): Boolean {
        return audioManager.isMusicActive
    }

    private fun sendMediaKey(keyCode: Int) {
        // Down followed by up makes one complete key press, and the receiving app sees the up
        // event last.
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }
}
