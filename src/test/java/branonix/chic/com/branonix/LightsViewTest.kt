/*
 * Robolectric tests that build the LightsView activity and drive it through taps, dialog buttons,
 * touch gestures, lifecycle steps and virtual time. They then check what a user would see: the
 * background, view visibility, toasts, started intents, window flags and scheduled alarms.
 * Permissions are granted or denied before each activity is built, because the startup checks
 * decide rhythm and torch behavior. Time moves through idle on the main looper, with real sleeps
 * only where the torch is awaited. Private controller parts are read by reflection through field.
 */
package branonix.chic.com.branonix

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.media.AudioManager
import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.chic.colorlightslisten.R
import kotlinx.android.synthetic.main.lights_fragment.view.*
import kotlinx.android.synthetic.main.lights_view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** The app's jobs, driven from LightsView as a person would. */
@RunWith(RobolectricTestRunner::class)
class LightsViewTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the main-looper tasks due within ms of virtual time, so posted steps, delays and
     * timeouts fire without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Grants the given permissions before the activity is created and resumed, so its startup
     * checks see them. Permissions not named keep whatever state earlier calls left.
     */
    private fun start(vararg granted: String): LightsView {
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(LightsView::class.java).setup().get()
    }

    /**
     * Registers camera 0 as back-facing so the torch code can find a back camera.
     */
    private fun backCamera() = ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })

    /**
     * Reads the text of the latest toast from the toast_text view in its custom layout.
     */
    private fun message() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString()

    /**
     * Clicks in the dialog shown last, so the order in which dialogs open matters.
     */
    private fun click(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    /**
     * Casts to ColorDrawable, so this throws ClassCastException while the stopped show's
     * GradientDrawable is up.
     */
    private fun painted(a: LightsView) = (a.background.background as ColorDrawable).color

    private fun playing(a: LightsView) = a.presenter.isPlaying

    /**
     * Reads a private field declared on the owner's own class. The cast to T is unchecked, so a
     * wrong type fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(owner) as T }

    /**
     * Down and event times are the same, giving a touch at point (100, 100) with no meta state.
     */
    private fun touch(v: View, action: Int, time: Long) =
            v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, 100f, 0))

    /**
     * Two 50 ms taps start 150 ms apart, then 400 ms of idle lets any single-tap timeout pass
     * before the asserts.
     */
    private fun doubleTap(v: View) {
        val t = SystemClock.uptimeMillis()
        touch(v, MotionEvent.ACTION_DOWN, t); touch(v, MotionEvent.ACTION_UP, t + 50)
        touch(v, MotionEvent.ACTION_DOWN, t + 150); touch(v, MotionEvent.ACTION_UP, t + 200)
        idle(400)
    }

    @Test
    fun startShowsTabsSongsAndLightsWithRhythmOnlyWhenTheMicIsGranted() {
        // The microphone is granted, so rhythm starts on and its toast is the latest message.
        val a = start(RECORD_AUDIO)
        assertEquals(12, a.my_toolbar.tabCount)
        // Each of the twelve tabs needs an icon drawable from the images that ColorModelImpl.load
        // sends.
        for (i in 0 until 12) assertTrue(a.my_toolbar.getTabAt(i)!!.customView!!.findViewById<View>(android.R.id.icon).let { (it as android.widget.ImageView).drawable != null })
        assertTrue(playing(a))
        assertEquals(app.getString(R.string.rhythm_enabled), message())
        // fab2 shows and hides the slider, and it stays hidden while rhythm is on.
        assertEquals(View.INVISIBLE, a.fab2.visibility)
        a.fab3.performClick()
        val songs = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.songList).adapter
        // The list holds the odd entries of the sounds array from ColorModelImpl.load.
        assertEquals(listOf("Disco", "Chill", "Party"), (0 until songs.count).map { songs.getItem(it) })

        // Denied before the second activity is built, so that activity asks for the microphone and
        // keeps fab2 showing.
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        val b = start()
        assertEquals(RECORD_AUDIO, shadowOf(b).lastRequestedPermission.requestedPermissions.single())
        assertEquals(View.VISIBLE, b.fab2.visibility)
    }

    @Test
    fun backgroundTakesThePatternAtTheSliderSpeedAndTheTorchFollowsItsFlashSteps() {
        // A back camera plus the camera permission lets the torch start once flash is switched on.
        backCamera()
        val a = start(CAMERA)
        a.my_toolbar.getTabAt(2)!!.select() // strobe: white with the torch, black without
        // At progress 100 the interval is 33 ms, and every strobe factor is 1.0, so each step
        // lasts 33 ms.
        a.seekBar.progress = 100 // 30 Hz
        a.settings.performClick()
        click(R.id.flash)
        val torch = (a.presenter as LightController).flashModule
        // The virtual idle runs the posted steps, and the real sleep gives the torch time that the
        // virtual clock does not provide.
        idle(200)
        Thread.sleep(200)
        var last = 0
        repeat(6) {
            idle(33)
            // Waits at most 200 × 5 ms = 1 s of real time for the torch to finish switching before
            // comparing its state.
            for (wait in 0 until 200) if (torch.busy) Thread.sleep(5)
            assertTrue(painted(a) == Color.WHITE || painted(a) == Color.BLACK)
            assertNotEquals(last, painted(a)) // one step every 33 ms
            // The strobe flash flags are true on white and false on black, so the torch must
            // follow the color.
            assertEquals(painted(a) == Color.WHITE, torch.appliedState)
            last = painted(a)
        }
    }

    @Test
    fun selectingATabPaintsItsPatternAndStartsItsPicture() {
        val a = start()
        // The christmas row has factors 2, 2, 1, 2. At 33 ms these give 66, 66, 33 and 66 ms, a
        // 231 ms cycle that twelve 33 ms idles (396 ms) cover.
        a.my_toolbar.getTabAt(7)!!.select() // christmas
        a.seekBar.progress = 100
        idle(200)
        val colors = HashSet<Int>()
        repeat(12) { idle(33); colors.add(painted(a)) }
        assertEquals(setOf(Color.RED, Color.GREEN, Color.WHITE), colors)
        // fragmentCache holds the created page fragments, and the selected page's centerImage
        // animation must be running.
        assertTrue((a.fragmentCache[7]!!.view!!.centerImage.background as AnimationDrawable).isRunning)
    }

    @Test
    fun seekBarSetsTheSpeedShowsHzAndEachPageGetsItsSpeedBack() {
        val a = start()
        // The Hz toast comes only from onStopTrackingTouch, so the test calls it after each
        // progress change.
        val release = shadowOf(a.seekBar).onSeekBarChangeListener
        a.seekBar.progress = 100
        release.onStopTrackingTouch(a.seekBar)
        // Progress 100 maps to 30 Hz and progress 0 to 1 Hz, the two ends of the slider.
        assertEquals("30 Hz", message())
        a.my_toolbar.getTabAt(1)!!.select()
        assertEquals(100, a.seekBar.progress) // a page never set keeps the current speed
        a.seekBar.progress = 0
        release.onStopTrackingTouch(a.seekBar)
        assertEquals("1 Hz", message())
        a.my_toolbar.getTabAt(0)!!.select()
        // Returning to a page restores the progress that was stored for it.
        assertEquals(100, a.seekBar.progress)
        a.my_toolbar.getTabAt(1)!!.select()
        assertEquals(0, a.seekBar.progress)
    }

    @Test
    fun playButtonStopsAndStartsTheShow() {
        val a = start()
        a.fab1.performClick()
        assertFalse(playing(a))
        // A stopped show paints a gradient instead of a plain color and stops keeping the screen
        // on.
        assertTrue(a.background.background is GradientDrawable)
        assertEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        a.fab1.performClick()
        assertTrue(playing(a))
        assertNotEquals(0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun controlsHideAndShowBySliderButtonGesturesAndIdleTime() {
        val a = start()
        // Each click on fab2 flips the slider between visible and invisible.
        a.fab2.performClick()
        assertEquals(View.VISIBLE, a.seekBar.visibility)
        a.fab2.performClick()
        assertEquals(View.INVISIBLE, a.seekBar.visibility)
        // One double tap on the pager hides the buttons, and the next double tap shows them again.
        doubleTap(a.viewPager)
        assertEquals(View.INVISIBLE, a.fab1.visibility)
        doubleTap(a.viewPager)
        assertEquals(View.VISIBLE, a.fab1.visibility)
        // A touch held for a second before release hides the pager, and a tap on the background
        // shows it again.
        touch(a.viewPager, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis())
        idle(1000)
        touch(a.viewPager, MotionEvent.ACTION_UP, SystemClock.uptimeMillis())
        assertEquals(View.INVISIBLE, a.viewPager.visibility)
        a.background.performClick()
        assertEquals(View.VISIBLE, a.viewPager.visibility)
        // After 61 s with no input, the buttons and the toolbar are hidden.
        idle(61_000)
        assertEquals(View.INVISIBLE, a.fab1.visibility)
        assertEquals(View.INVISIBLE, a.my_toolbar.visibility)
    }

    @Test
    fun musicDialogPlaysSongsOpensMyMusicSilencesAndTogglesRhythm() {
        val a = start(RECORD_AUDIO)
        a.fab3.performClick()
        // songPlayer and its SoundPool are private. The chill song is marked loaded so that
        // playing it takes effect in the shadow pool.
        val player = field<Any>(a.presenter, "songPlayer")
        val pool = field<SoundPool>(player, "pool")
        shadowOf(pool).notifyResourceLoaded(R.raw.song_chill, true)
        // Position 1 is the second name, Chill.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.songList).performItemClick(null, 1, 1)
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.song_chill))
        assertEquals("Chill", message())

        click(R.id.silence)
        assertFalse((player as SoundPlayer).isPlaying())
        assertEquals(app.getString(R.string.silent), message())

        // Reads the key code of the last media key sent through AudioManager. SelectionPlayer
        // sends down then up, so this is the code of the up event.
        val keys = { shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents.last().keyCode }
        // Without the overlay permission, My music first opens the settings screen for a result.
        // Once the permission is granted and the result arrives, the music-app selector starts.
        ShadowSettings.setCanDrawOverlays(false)
        click(R.id.myMusic)
        val overlay = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(a).receiveResult(overlay.intent, Activity.RESULT_OK, null)
        assertEquals(setOf(Intent.CATEGORY_APP_MUSIC), shadowOf(a).nextStartedActivity.selector!!.categories)
        // With the user's music app chosen, the play button sends it media keys: pause on the
        // first tap, play on the second.
        a.fab1.performClick()
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, keys())
        a.fab1.performClick()
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, keys())

        // While rhythm is off, soundMeter's private recorder is null, and it is set again once
        // rhythm is back on.
        val meter = field<SoundMeter>(a.presenter, "soundMeter")
        a.fab3.performClick()
        // Rhythm has been on since startup, so this first click turns it off.
        click(R.id.rhythm)
        assertEquals(View.VISIBLE, a.fab2.visibility)
        assertFalse(ShadowDialog.getLatestDialog().findViewById<View>(R.id.rhythm).isActivated)
        assertEquals(null, field<Any?>(meter, "recorder"))
        click(R.id.rhythm)
        assertEquals(View.INVISIBLE, a.fab2.visibility)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.rhythm).isActivated)
        assertNotEquals(null, field<Any?>(meter, "recorder"))
    }

    @Test
    fun lightDialogSwitchesTorchShineColorfulAndScreenStyle() {
        backCamera()
        // With the camera denied, the first flash click only asks for the permission.
        shadowOf(app).denyPermissions(CAMERA)
        val a = start()
        a.settings.performClick()
        click(R.id.flash)
        assertEquals(CAMERA, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(CAMERA)
        // flashModule is the controller's torch, and its started flag follows the next two clicks.
        val torch = (a.presenter as LightController).flashModule
        click(R.id.flash)
        assertTrue(torch.started)
        assertEquals(app.getString(R.string.flash_enabled), message())
        click(R.id.flash)
        assertFalse(torch.started)
        assertEquals(app.getString(R.string.flash_disabled), message())

        // The first shine click sets full window brightness, and the next one sets 0.5.
        click(R.id.shine)
        assertEquals(1.0f, a.window.attributes.screenBrightness)
        click(R.id.shine)
        assertEquals(0.5f, a.window.attributes.screenBrightness)

        click(R.id.colorful)
        // After 300 ms the colorful change has reached the background as a gradient.
        idle(300)
        assertTrue(a.background.background is GradientDrawable)
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.colorful).isActivated)

        val style = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.screenStyle)
        // Five clicks step the level 1, 2, 3, 4 and then back to 0.
        val levels = (1..5).map { style.performClick(); style.text.toString().last() }
        assertEquals(listOf('1', '2', '3', '4', '0'), levels)
    }

    @Test
    fun likeDialogYesSavesLikedSwapsTheButtonAndOpensTheStoreAndNoJustCloses() {
        val a = start()
        assertEquals(View.VISIBLE, a.like.visibility)
        // No on the like dialog only closes it and leaves the like button in place.
        a.like.performClick()
        click(R.id.noLiked)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, a.like.visibility)
        a.like.performClick()
        // Yes saves the liked flag, swaps like for share, and opens the store page for this
        // package.
        click(R.id.yesLiked)
        assertTrue(AppPreferences(a).isAppLiked())
        assertEquals(View.INVISIBLE, a.like.visibility)
        assertEquals(View.VISIBLE, a.share.visibility)
        assertEquals("market://details?id=com.chic.colorlightslisten", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun shareShowsAMessageAndAChooserWithTheStoreLink() {
        // The flag is set before start, so the activity shows share instead of like from the
        // beginning.
        AppPreferences(app).setAppLiked(true)
        val a = start()
        assertEquals(View.VISIBLE, a.share.visibility)
        a.share.performClick()
        assertEquals(app.getString(R.string.share_this_app), message())
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the plain-text send intent, whose text is the web store link for the
        // package.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals("https://play.google.com/store/apps/details?id=com.chic.colorlightslisten", text)
    }

    @Test
    fun backAsksToExitAndNoStaysMoreAppsOpensTheDeveloperAndYesFinishes() {
        val a = start()
        // Each back press opens the exit dialog again, and click acts on the one shown last.
        a.onBackPressed()
        click(R.id.noExit)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        click(R.id.moreApps)
        assertEquals("market://search?q=pub:Chic", shadowOf(a).nextStartedActivity.dataString)
        a.onBackPressed()
        click(R.id.yesExit)
        assertTrue(a.isFinishing)
    }

    @Test
    fun purchaseThroughTheBillingStandInStaysUnpaidAndAPurchaseMarksProAndRestartsWithoutAds() {
        val a = start()
        a.fab3.performClick()
        // The buy button sits in the music dialog. After it is tapped and the dialog dismissed,
        // nothing is marked pro and the banner still shows.
        click(R.id.buyNow)
        ShadowDialog.getLatestDialog().dismiss()
        idle(10)
        assertFalse(AppPreferences(a).isPro())
        assertEquals(View.VISIBLE, a.adView1.visibility)
        a.a("premium_music", null)
        assertTrue(AppPreferences(a).isPro())
        assertEquals(app.getString(R.string.thank_you), message())
        // 1500 ms covers a restart posted one second later. After it, the activity is finishing
        // and has started its own intent.
        idle(1500)
        assertTrue(a.isFinishing)
        val restart = shadowOf(a).nextStartedActivity
        // The new activity is built from that intent, just as the restart launches it.
        val b = Robolectric.buildActivity(LightsView::class.java, restart).setup().get()
        assertEquals(View.INVISIBLE, b.adView1.visibility)
        // This is past the 50 s point after which an ad comes between taps in the last test, yet
        // here the stop tap acts at once.
        idle(51_000)
        b.fab1.performClick()
        assertTrue(b.background.background is GradientDrawable) // stopped at once: no ad comes between
    }

    @Test
    fun stopPausesOnlyLightsAtOnceAndMusicAfterSixMinutesAndDestroySchedulesTheReminder() {
        // The controller is kept so that lifecycle steps can be driven by hand.
        val c = Robolectric.buildActivity(LightsView::class.java).setup()
        val a = c.get()
        // With no song playing, stopping the activity pauses the lights at once.
        c.pause().stop()
        assertFalse(playing(a))
        c.restart().resume()
        assertTrue(playing(a))

        a.fab3.performClick()
        // While song 0 plays, the show keeps running through stop and pauses only after 360 s.
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.songList).performItemClick(null, 0, 0)
        c.pause().stop()
        assertTrue(playing(a))
        idle(360_000)
        assertFalse(playing(a))
        c.restart().resume()
        assertTrue(playing(a))

        // Destroy leaves exactly one repeating alarm aimed at AlarmReceiver, and the test checks
        // its time of day and its daily interval.
        c.pause().stop().destroy()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, at.get(Calendar.MINUTE))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(branonix.chic.com.branonix.notifications.AlarmReceiver::class.java.name,
                shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun interstitialAfterFiftySecondsPausesAndResumesTheLightsThenTheTappedActionRunsOnce() {
        val a = start()
        // After 51 s the next tap first brings up the interstitial.
        idle(51_000)
        a.fab1.performClick()
        assertFalse(playing(a)) // paused while the ad shows
        assertFalse(a.background.background is GradientDrawable)
        idle(100) // the ad closes: lights resume, then the tapped play/stop runs once
        assertFalse(playing(a))
        assertTrue(a.background.background is GradientDrawable)
        a.fab1.performClick()
        assertTrue(playing(a))
    }
}
