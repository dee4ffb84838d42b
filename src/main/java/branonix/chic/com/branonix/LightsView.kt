/*
 * Runs the main light-show screen: a ViewPager of animated pages sits over a background whose
 * colour or gradient changes through the LightContract.LightView methods overridden here. User
 * actions go to the presenter, a LightController built with this activity and given it again
 * through init in onCreate. Screen sizes and mode flags live in the companion object, so the
 * nested ImageFragment pages can size themselves without an activity reference. An idle timer
 * hides the controls after a minute of playing without input. When isPro() is false, a banner is
 * shown, and an interstitial can appear before some actions no sooner than 50 seconds after the
 * previous one closed; the action is replayed when the ad closes.
 */
package branonix.chic.com.branonix

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.GestureDetectorCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.a.a.a.a.c
import com.a.a.a.a.h
import com.airbnb.lottie.LottieAnimationView
import com.chic.colorlightslisten.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import branonix.chic.com.branonix.notifications.NotificationHelper
import kotlinx.android.synthetic.main.lights_fragment.view.*
import kotlinx.android.synthetic.main.lights_view.*

class LightsView : AppCompatActivity(), LightContract.LightView, c.b {

    private val tag = javaClass.simpleName
    // Created together with the activity, but onCreate still calls presenter.init(this) before the
    // seek bar and permissions are wired up.
    var presenter: LightContract.LightPresenter = LightController(this)
    // Request code checked in onActivityResult; if Settings reports the overlay permission on
    // return, a song is picked.
    private var overlayRequestCode = 5469
    // Set when the activity object is constructed, so the first interstitial can appear only 50
    // seconds later; reset each time an interstitial closes.
    private var lastAdTime : Long = System.currentTimeMillis()
    // Minimum gap between interstitials, compared with whole seconds elapsed in
    // showInterstitialIfReady.
    private val adIntervalSeconds = 50

    // Tab icons in page order. showMessage also indexes this array by viewPager.currentItem to
    // pick the toast icon. The first and last entries are the same drawable.
    private val iconResIds = intArrayOf(
        R.drawable.ic_disco, R.drawable.ic_rainbow, R.drawable.ic_strobe,
            R.drawable.ic_forest, R.drawable.ic_chillout, R.drawable.ic_crazy,
            R.drawable.ic_flame, R.drawable.ic_christmas, R.drawable.ic_rgb,
            R.drawable.ic_hawai, R.drawable.ic_sunrise, R.drawable.ic_disco
        )

    // Maps a page index to its fragment. ImagePagerAdapter.getItem fills it, so startPageAnimation
    // and stopPageAnimation can reach a page by index.
    val fragmentCache = HashMap<Int, ImageFragment>()

    // One-shot 60 s countdown whose 1 s ticks are ignored. onResume starts it, onPause and
    // onDestroy cancel it, and every user interaction restarts it, so it finishes only after a
    // full minute with no input.
    private var idleTimer = object : CountDownTimer(60000, 1000) {

        override fun onTick(p: Long) {}

        // If playback is stopped when the minute runs out, nothing is hidden, and the timer stays
        // idle until the next interaction or resume restarts it.
        override fun onFinish() {
            // after a minute without interaction while the lights are running,
            // the controls are hidden
            if (presenter.isPlaying()) {
                seekBar.visibility = View.INVISIBLE
                hideControls()
                // Marks the controls as hidden, so the next single or double tap brings them back.
                tapToggled = true
            }
        }
    }

    // Start colour for the next background fade or gradient. It begins as white and is replaced at
    // the end of every showColor call.
    private var lastColor = Color.WHITE

    private var cameraPermission = Manifest.permission.CAMERA
    private var micPermission = Manifest.permission.RECORD_AUDIO
    // The codes 1 and 0 tell the mic and camera answers apart in onRequestPermissionsResult.
    private val micRequestCode = 1
    private var cameraRequestCode = 0

    // True while the controls are hidden by a double tap or by the idle timer; GestureListener
    // reads it to decide whether a tap shows or hides them.
    var tapToggled = false

    // All four dialogs stay null until showSongNames builds them, so their uses go through ?. or a
    // null check.
    private var musicDialog: MusicDialog? = null
    private var lightDialog: LightDialog? = null
    private var moreAppsDialog: MoreAppsDialog? = null
    private var likeDialog: LikeDialog? = null

    // Kept so that showStopped can end a colour fade that is still running.
    private var backgroundAnimator: ObjectAnimator? = null

    // The view whose click brought up the interstitial, or null for a page change. It is clicked
    // again when the ad closes, so the original action still runs.
    private var pendingView: View? = null
    // Assigned only in initAds, which runs only when isPro() was false; showInterstitialIfReady
    // passes the same adsEnabled check before reading it.
    private lateinit var interstitialAd: InterstitialAd

    // Brings the page images back after a long press hid them.
    fun backgroundClick(v: View){
        viewPager.visibility = View.VISIBLE
    }
    // If an interstitial is shown instead, this click is replayed from onAdClosed, and only then
    // does it toggle playback.
    fun fab1OnClick(view: View){
        if(!showInterstitialIfReady(view)) {
            presenter.togglePlay()
            seekBar.visibility = View.INVISIBLE
        }
    }

    // Shows or hides the speed seek bar. While rhythm mode is on, showRhythmOn hides this button.
    fun fab2OnClick(view: View){
        if(seekBar.visibility == View.VISIBLE){
            seekBar.visibility = View.INVISIBLE
        }else {
            seekBar.visibility = View.VISIBLE
        }
    }

    // musicDialog exists only after showSongNames, so settings cannot open before then. Either
    // way, the seek bar is hidden, and for non-pro users so is the banner.
    fun fab3OnClick(view: View){
        if(!showInterstitialIfReady(view)) {
            if (musicDialog != null) {
                presenter.openSettings()
            }
            seekBar.visibility = View.INVISIBLE
            hideAdBannerView()
        }
    }

    // Loads the banner and the first interstitial. When an interstitial closes, these steps run in
    // order: the presenter resumes what pauseAll stopped, a fresh interstitial starts loading, the
    // pending click is replayed, and the 50 s gap restarts.
    private fun initAds(){
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")

        adView1.visibility = View.VISIBLE
        val adRequest = AdRequest.Builder()
            .addTestDevice("6F21AB9EB880E12AB5035FDD012EA1E3")
            .addTestDevice("64DDFE0827379CED5ECCCEBDB2C6AD39")
            .build()
        adView1.loadAd(adRequest)
        adView1.adListener = QuietAdListener()

        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"

        val interstitialRequest = AdRequest.Builder()
            .addTestDevice("6F21AB9EB880E12AB5035FDD012EA1E3")
            .addTestDevice("64DDFE0827379CED5ECCCEBDB2C6AD39")
            .build()
        interstitialAd.loadAd(interstitialRequest)

        interstitialAd.adListener = object: AdListener() {
            // A failed load leaves the ad unloaded, so showInterstitialIfReady returns false and
            // lets actions run straight away.
            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdClosed() {
                presenter.resumeAll()
                interstitialAd.loadAd(AdRequest.Builder().build())
                pendingView?.performClick()
                lastAdTime = System.currentTimeMillis()
            }
        }
    }

    // Fills the companion screen values. Example: a 1080 x 1920 px screen at density 3.0 gives
    // minSidePx 1080, maxSidePx 1920, ballSize 756 (70% of the short side) and 360 x 640 dp.
    private fun initScreenMetrics() {
        screenHeightPx = resources.displayMetrics.heightPixels
        screenWidthPx = resources.displayMetrics.widthPixels
        minSidePx = if (screenHeightPx < screenWidthPx) screenHeightPx else screenWidthPx
        maxSidePx = if (screenHeightPx > screenWidthPx) screenHeightPx else screenWidthPx
        ballSize = (minSidePx * 0.7).toInt()
        density = resources.displayMetrics.density
        dpHeight = (screenHeightPx / density).toInt()
        dpWidth = (screenWidthPx / density).toInt()
        Log.i(tag, "height: $screenHeightPx width: $screenWidthPx heightdp: $dpHeight widthdp: $dpWidth")
    }

    // Only the ViewPager gets the detector, so double tap, long press and single tap act on the
    // page area alone.
    private fun initGestures() {
        val gestureDetector = GestureDetectorCompat(this, GestureListener())
        viewPager.setOnTouchListener(GestureTouchListener(gestureDetector))
    }

    // Called from onDestroy, so the daily alarm is scheduled each time this activity is destroyed.
    private fun postNotification(){
        val notificationHelper  = NotificationHelper(this)
        notificationHelper.scheduleDailyAlarm()
    }

    // adsEnabled holds isPro(), so the banner is hidden or shown again only for non-pro users.
    // Dialog show and dismiss listeners and button handlers call these two methods.
    private fun hideAdBannerView(){
        if(!adsEnabled) {
            adView1.visibility = View.INVISIBLE
        }
    }

    private fun showAdBannerView(){
        if(!adsEnabled) {
            adView1.visibility = View.VISIBLE
        }
    }

    // Ends the activity when the running package name differs from the expected one. onCreate
    // calls it, and so do showSongNames and showImages.
    private fun finishIfWrongPackage(){
        if(packageName != "com.chic.colorlightslisten") {
            finish()
        }
    }

    private fun hasCameraPermission(): Boolean {
        return hasPermission(cameraPermission)
    }

    private fun hasMicPermission(): Boolean {
        return hasPermission(micPermission)
    }

    // Asks only if the permission is not yet held. onRequestPermissionsResult receives the answer
    // under cameraRequestCode and toggles the flash once it is granted.
    private fun requestCameraPermission(){
        if(!hasPermission(cameraPermission))
            ActivityCompat.requestPermissions(this, arrayOf(cameraPermission), cameraRequestCode)
    }

    // Same pattern for the microphone; a grant leads to presenter.toggleRhythm in
    // onRequestPermissionsResult.
    private fun requestMicPermission(){
        if(!hasPermission(micPermission))
            ActivityCompat.requestPermissions(this, arrayOf<String>(micPermission), micRequestCode)
    }

    // Links the tab bar to the pager first, because the tabs come from the pager's adapter. Then
    // it sets each tab's icon by index and swaps in the view_home_tab layout. getTabAt gives null
    // past the number of pages, hence the ?.
    private fun setupTabs(pager: ViewPager){
        my_toolbar.setupWithViewPager(pager)

        for (i in iconResIds.indices) {
            my_toolbar.getTabAt(i)?.setIcon(iconResIds[i])
        }
        for(tab in (0 until iconResIds.count()).map { my_toolbar.getTabAt(it) }){
            tab?.setCustomView(R.layout.view_home_tab)
        }
    }

    // Returns true when an interstitial is shown, so the caller skips its action until onAdClosed
    // replays the click. Three things must hold: adsEnabled is false, at least 50 whole seconds
    // have passed since lastAdTime, and the ad is loaded. Example: 49,999 ms elapsed divides to 49
    // and returns false; 50,000 ms gives 50, and if the ad is loaded, the presenter is paused and
    // the ad is shown.
    private fun showInterstitialIfReady(view: View?):Boolean{
        // show only if necessary
        if (!adsEnabled && (System.currentTimeMillis() - lastAdTime) / 1000 >= adIntervalSeconds) {
            if (interstitialAd.isLoaded) {
                presenter.pauseAll()
                pendingView = view
                interstitialAd.show()
                return true
            }
        }
        return false
    }

    private fun hasPermission(permission: String):Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun q() {
    }

    override fun showFlashOn() {
        lightDialog?.setFlashEnabled()
    }

    override fun r() {

    }

    // Sets this window's brightness as a fraction from 0 to 1. onCreate starts it at 0.5.
    override fun setShineAlpha(screenBrightness: Float) {
        val layout = window.attributes
        layout.screenBrightness = screenBrightness
        window.attributes = layout
    }

    // Does nothing for pages the adapter has not created yet, because fragmentCache has no entry
    // for them.
    override fun startPageAnimation(index: Int) {
        fragmentCache[index]?.startAnimation()
    }

    // Type 0 with invertColors off fades the plain background from lastColor to color over
    // duration ms, or paints it at once if duration is under 50 ms. Any other type, or multicolour
    // mode, draws a gradient through AppUtils sized by ballSize. Example: duration 30 paints
    // directly, while 200 animates.
    @SuppressLint("ObsoleteSdkInt")
    override fun showColor(color: Int, duration: Long, type: Int) {
        if (type == 0 && !AppUtils.invertColors) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && duration >= 50) {
                backgroundAnimator = ObjectAnimator.ofObject(background, "backgroundColor",
                        ArgbEvaluator(), lastColor, color)
                backgroundAnimator?.duration = duration
                backgroundAnimator?.start()
            } else {
                background.setBackgroundColor(color)
            }
        } else {
            AppUtils.applyGradientBackground(background, ballSize, color, lastColor, type)
        }
        // Updated last, so the next fade or gradient starts from the colour just shown.
        lastColor = color
    }

    override fun showLevel(index: Int) {
        lightDialog?.setStyleSelected(index)
    }

    // Builds every dialog once the song names arrive. The show and dismiss listeners hide the
    // banner while the light or music dialog is open and restore it afterwards.
    override fun showSongNames(musicNames: Array<String>) {
        finishIfWrongPackage()
        musicDialog = MusicDialog(this, presenter, R.style.DialogTheme, musicNames)
        lightDialog = LightDialog(this, R.style.DialogTheme)
        likeDialog = LikeDialog(this, R.style.DialogThemeImportant)
        moreAppsDialog = MoreAppsDialog(this, R.style.DialogTheme)

        lightDialog?.setOnDismissListener { showAdBannerView() }
        lightDialog?.setOnShowListener { hideAdBannerView() }
        musicDialog?.setOnDismissListener { showAdBannerView() }
        musicDialog?.setOnShowListener { hideAdBannerView() }
    }

    override fun stopPageAnimation(index: Int) {
        fragmentCache[index]?.stopAnimation()
    }

    // Sets the adapter before the listener and tabs, because setupTabs builds the tabs from the
    // adapter.
    override fun showImages(images: Array<String>) {
        finishIfWrongPackage()
        viewPager.adapter = ImagePagerAdapter(supportFragmentManager, images)
        viewPager.addOnPageChangeListener( object: ViewPager.OnPageChangeListener {
            // The pager does not report its starting page as selected. So the first scroll
            // callback at offset 0 calls onPageSelected(0) once and then clears this flag.
            private var initialPending = true

            override fun onPageScrollStateChanged(state: Int) {
                Log.i(tag, "PageScrollStateChanged $state")
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (initialPending && positionOffset == 0.0f && positionOffsetPixels == 0) {
                    onPageSelected(0)
                    initialPending = false
                }
            }
            override fun onPageSelected(position: Int) {
                Log.i(tag, "PageSelected $position")
                // loadPage runs before selectPage. A page change can also bring up an
                // interstitial; with a null view, nothing is replayed when it closes.
                presenter.loadPage(position)
                presenter.selectPage(position)
                showInterstitialIfReady(null)
            }
        })
        setupTabs(viewPager)
    }

    override fun showShineOff() {
        lightDialog?.selectBattery0()
    }

    override fun setSpeedProgress(progress: Int) {
        seekBar.progress = progress
    }

    override fun showShineOn() {
        lightDialog?.selectBattery1()
    }

    // Setting invertColors to true sends every later showColor call down the gradient path.
    override fun showMulticolorOn() {
        lightDialog?.setColorfulEnabled()
        AppUtils.invertColors = true
    }

    override fun showFlashOff() {
        lightDialog?.setFlashSelected()
    }

    override fun showMulticolorOff() {
        lightDialog?.setColorfulSelected()
        AppUtils.invertColors = false
    }

    // Ends any running fade first, so it cannot write a colour over the idle background
    // afterwards.
    override fun showStopped() {
        backgroundAnimator?.end()

        // A ballSize of 10 px or less falls back to a flat colour. Otherwise a radial gradient
        // with radius ballSize is centred on the background.
        if(ballSize <= 10f) {
            background.setBackgroundColor(ContextCompat.getColor(this, R.color.gradient_background))
        }
        else{
            val gd = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    intArrayOf(Color.WHITE, Color.parseColor("#00FFFF"), Color.parseColor("#265189"), Color.BLACK))

            gd.gradientType = GradientDrawable.RADIAL_GRADIENT
            gd.gradientRadius = ballSize.toFloat()
            gd.setGradientCenter(0.5f, 0.5f)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background.setBackground(gd)
            } else {
                background.setBackgroundDrawable(gd)
            }
        }
    }

    override fun a(errorCode: Int, error: Throwable?) {
    }

    override fun showSettings() {
        musicDialog?.show()
    }

    // Liked and not-liked states swap the like and share buttons, so only one of them shows.
    override fun showLiked() {
        like.visibility = View.INVISIBLE
        share.visibility = View.VISIBLE
    }

    override fun showLightDialog() {
        lightDialog?.show()
    }

    override fun showNotLiked() {
        like.visibility = View.VISIBLE
        share.visibility = View.INVISIBLE
    }

    override fun showInfo() {
        likeDialog?.show()
    }

    // Hides fab2, the seek bar toggle, and sets rhythmMode so that showControls keeps it hidden.
    override fun showRhythmOn(){
        musicDialog?.enableRhythmButton()
        fab2.visibility = View.INVISIBLE
        System.out.print("ENTRO AQUI")
        rhythmMode = true
    }

    override fun showRhythmOff(){
        musicDialog?.selectRhythmButton()
        fab2.visibility = View.VISIBLE
        rhythmMode = false
    }

    fun requestNewScreenStyle(view: View){
        presenter.nextLevel()
    }

    fun requestMyMusic(view: View){
        presenter.pickSong()
        musicDialog?.dismiss()
    }

    fun requestSilence(view: View){
        presenter.silence()
    }

    // Below Android M, permissions are granted at install, so the flash toggles directly.
    // Otherwise the flash waits for the camera permission, and onRequestPermissionsResult toggles
    // it once granted.
    fun requestEnableDisableFlashlight(view: View){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasCameraPermission())
            presenter.toggleFlash()
        else
            requestCameraPermission()
    }

    fun requestEnableDisableShine(view: View){
        presenter.toggleShine()
    }

    fun requestEnableDisableColorful(view: View) {
        presenter.toggleMulticolor()
    }

    // Same gate as the flashlight, using the microphone permission and the rhythm toggle.
    fun requestRhythm(view: View){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasMicPermission())
            presenter.toggleRhythm()
        else
            requestMicPermission()
    }

    // Same interstitial gate as fab1OnClick; lightDialog exists only after showSongNames.
    fun openLightDialog(view: View){
        if (!showInterstitialIfReady(view)){
            if(lightDialog != null){
                presenter.openLightDialog()
            }
            seekBar.visibility = View.INVISIBLE
            hideAdBannerView()
        }
    }

    // Keeps the screen awake only while playing.
    override fun setPlaying(enabled: Boolean) {
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Inflates the custom toast with the current page's icon. Type 0 sits at the bottom, raised by
    // a fifth of the screen height. Type 1 sits at the top, lowered by a seventh. Type 2 is
    // centred 30 px up without the icon. Other values keep the default position. Example:
    // screenHeightPx 1920 gives offsets of 384 and 274.
    override fun showMessage(msg: String, duration: Int, type: Int) {
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_container))

        // Set the text //
        val text = layout.findViewById<TextView>(R.id.toast_text)
        text.text = msg

        // Set the image //
        val image = layout.findViewById<ImageView>(R.id.toast_image)
        image.setImageResource(iconResIds[viewPager.currentItem])
        val toast = Toast(applicationContext)

        when (type) {
            0 -> toast.setGravity(Gravity.BOTTOM, 0, screenHeightPx / 5)
            1 -> toast.setGravity(Gravity.TOP, 0, screenHeightPx / 7)
            2 -> {
                toast.setGravity(Gravity.CENTER, 0, -30)
                image.visibility = View.GONE
            }
        }
        toast.duration = duration
        toast.view = layout
        toast.show()
    }

    // Stores the pro flag, shows a thank-you toast at the top, then calls
    // AppUtils.restartAfterDelay. adsEnabled is read from preferences only in onCreate.
    override fun a(productId: String, details: h?) {
        val prefs = AppPreferences(this)
        prefs.markPro(true)
        val msg = getString(R.string.thank_you)
        showMessage(msg, Toast.LENGTH_SHORT, 1)
        AppUtils.restartAfterDelay(this)
    }

    // Back shows the exit dialog instead of leaving; yesExit performs the real back action.
    override fun onBackPressed() {
        moreAppsDialog?.show()
    }

    // presenter.onResume runs here and presenter.onPause in onStop, so they follow leaving and
    // returning to the screen, not focus. onRestart does not run on the first launch.
    override fun onRestart() {
        Log.i(tag, "onRestart()")
        presenter.onResume()
        super.onRestart()
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.lights_view)
        // On a first run, the app is recorded as liked.
        if(firstRun) {
            val prefs = AppPreferences(this)
            prefs.setAppLiked(true)
        }

        // adsEnabled receives isPro(). When it is false, billingClient is created, and ads are set
        // up a few lines below.
        adsEnabled = AppPreferences(this).isPro()
        if(!adsEnabled) {
            billingClient = c.a(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this)
            billingClient?.c()
        }

        setShineAlpha(0.5f)
        finishIfWrongPackage()
        AppUtils.invertColors = false
        if(!adsEnabled){
            initAds()
        }
        // Must run before any ImageFragment sizes itself or showStopped reads ballSize. Fragments
        // appear only once showImages sets the adapter.
        initScreenMetrics()
        initGestures()
        presenter.init(this)

        // While dragging, every progress step goes to changeSpeed for the current page;
        // showFrequency runs only when the drag ends.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                presenter.showFrequency()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                presenter.changeSpeed(progress, viewPager.currentItem)
            }
        })

        // On M and later without the mic permission, rhythm waits for the permission answer.
        // Otherwise rhythm is toggled at start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasMicPermission())
            requestMicPermission()
        else
            presenter.toggleRhythm()
    }

    // The idle countdown runs only while the activity is in the foreground.
    override fun onResume() {
        idleTimer.start()
        super.onResume()
    }

    // When granted, it retries the action that asked for the permission. When denied and no
    // rationale should be shown, which is the case after the user chose not to be asked again, it
    // explains why and opens this app's settings page. Exceptions from the retry or from launching
    // settings are ignored.
    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == cameraRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try{presenter.toggleFlash()}catch (e:Exception){}
            }
            else if(!shouldShowRequestPermissionRationale(cameraPermission)){
                val msg = getString(R.string.force_camera)
                showMessage(msg, Toast.LENGTH_LONG, 1)
                // to handle the case where the user grants the permission. See the documentation
                // for Settings.ACTION_APPLICATION_DETAILS_SETTINGS for more details.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try{startActivity(intent)}catch (e:Exception){}
            }
        }
        else if (requestCode == micRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try{presenter.toggleRhythm()}catch (e:Exception){}
            }
            else if(!shouldShowRequestPermissionRationale(micPermission)){
                val msg = getString(R.string.force_mic)
                showMessage(msg, Toast.LENGTH_LONG, 1)
                // to handle the case where the user grants the permission. See the documentation
                // for Settings.ACTION_APPLICATION_DETAILS_SETTINGS for more details.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try{startActivity(intent)}catch (e:Exception){}
            }
        }
    }

    override fun onPause() {
        idleTimer.cancel()
        super.onPause()
    }

    // Schedules the daily notification first. It then calls presenter.onDestroy and cancels the
    // idle timer before the billingClient call and super.
    override fun onDestroy() {
        postNotification()
        presenter.onDestroy()
        idleTimer.cancel()
        billingClient?.d()
        super.onDestroy()
    }

    // The result first goes to billingClient.a, and super runs when that returns false. Coming
    // back from overlay settings with overlays now allowed picks a song.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(!billingClient!!.a(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if (Settings.canDrawOverlays(this)) {
                presenter.pickSong()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Each touch or key press restarts the full 60 s idle countdown.
    override fun onUserInteraction() {
        idleTimer.cancel()
        idleTimer.start()
        super.onUserInteraction()
    }

    override fun onStop() {
        Log.i(tag, "onStop()")
        presenter.onPause()
        super.onStop()
    }

    // likeDialog exists only after showSongNames.
    fun like(v: View){
        if(likeDialog != null){
            presenter.openInfo()
        }
        seekBar.visibility = View.INVISIBLE
    }

    // Hides the toolbar, buttons and seek bar together. The idle timer and double tap call it.
    fun hideControls(){
        my_toolbar.visibility = View.INVISIBLE
        like.visibility = View.INVISIBLE
        share.visibility = View.INVISIBLE
        settings.visibility = View.INVISIBLE
        fab2.visibility = View.INVISIBLE
        fab1.visibility = View.INVISIBLE
        fab3.visibility = View.INVISIBLE
        seekBar.visibility = View.INVISIBLE
    }

    // The like and share buttons are left to refreshLikeState. fab2 stays hidden in rhythm mode,
    // and the seek bar stays hidden until fab2 is tapped.
    fun showControls(){
        my_toolbar.visibility = View.VISIBLE
        presenter.refreshLikeState()
        settings.visibility = View.VISIBLE
        if(!rhythmMode)
            fab2.visibility = View.VISIBLE
        fab1.visibility = View.VISIBLE
        fab3.visibility = View.VISIBLE
    }
    // Records the like, closes the dialog and opens the rating page.
    fun yesLiked(v: View){
        presenter.likeApp()
        likeDialog?.dismiss()
        AppUtils.rateApp(this)
    }

    fun noLiked(v: View){
        likeDialog?.dismiss()
    }

    // This is how the screen actually closes, because onBackPressed is overridden to show the
    // dialog.
    @SuppressLint("NewApi")
    fun yesExit(v: View){
        moreAppsDialog?.dismiss()
        super.onBackPressed()
    }

    fun noExit(v: View){
        moreAppsDialog?.dismiss()
    }

    // Passes the product id premium_music to billingClient; nothing happens while it is null.
    fun buyNow(view: View) {
        billingClient?.a(this, "premium_music")
    }

    fun moreApps(v: View){
        moreAppsDialog?.dismiss()
        AppUtils.openDeveloperPage(this)
    }

    // Shows the share toast at the top, starts sharing and hides the seek bar.
    fun share(v: View){
        val msg = getString(R.string.share_this_app)
        showMessage(msg, Toast.LENGTH_LONG, 1)
        AppUtils.shareApp(this)
        seekBar.visibility = View.INVISIBLE
    }


    // One page per image string; the page count is the list's length.
    inner class ImagePagerAdapter(fm: FragmentManager, private val images: Array<String>)
        : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return images.size
        }

        /**
         * Returns the cached fragment for a position when there is one, so the pager and
         * fragmentCache refer to the same instance. A new fragment gets its image string under the
         * key image.
         */
        override fun getItem(position: Int): Fragment {
            return if(fragmentCache[position]==null) {
                val mFragment = ImageFragment()
                val args = Bundle()
                args.putString("image", images[position])
                mFragment.arguments = args
                fragmentCache[position] = mFragment
                mFragment
            }else{
                fragmentCache[position]!!
            }
        }
    }

    // Long press hides the pager, leaving only the background. Double tap flips the controls. A
    // single tap hides the seek bar, shows the pager and brings back hidden controls.
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onLongPress(e: MotionEvent?) {
            super.onLongPress(e)
            viewPager.visibility = View.INVISIBLE
        }

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            if(tapToggled){
                showControls()
            }else{
                hideControls()
            }
            tapToggled = !tapToggled
            return super.onDoubleTap(e)
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            seekBar.visibility = View.INVISIBLE
            viewPager.visibility = View.VISIBLE
            if(tapToggled) {
                showControls()
            }
            // Returning true reports the tap as handled.
            return true
        }

    }

    // A nested class rather than an inner one, so it holds no activity reference and reads screen
    // sizes from the companion object. Each page shows either a drawable, animated or still, or a
    // Lottie animation named by its image argument.
    class ImageFragment : Fragment() {
        private var animDrawable: AnimationDrawable? = null
        private var lottieView: LottieAnimationView? = null
        private var rotateAnim: Animation? = null

        /**
         * Either field may be null, depending on which kind of page this is.
         */
        fun stopAnimation(){
            animDrawable?.stop()
            lottieView?.cancelAnimation()
        }

        /**
         * Starts whichever animations this page has; fields not set for this page are skipped.
         */
        fun startAnimation(){
            animDrawable?.start()
            lottieView?.playAnimation()
            rotateAnim?.start()
        }

        /** Apply a specific size to images, and rotation to some of them  */
        private fun applyImageSize(id: Int, img: ImageView) {
            // Sizes scale with minSidePx; ids not listed keep the layout's size. Example with
            // minSidePx 1080: anim_frame_ball is 830 px square, christmas 736, and hula 1143 wide
            // by 883 high.
            when (id) {
                R.drawable.anim_frame_ball -> {
                    img.layoutParams.width = (minSidePx / 1.3).toInt()
                    img.layoutParams.height = (minSidePx / 1.3).toInt()
                }
                R.drawable.anim_frame_christmas -> {
                    img.layoutParams.width = (minSidePx * 1.5 / 2.2).toInt()
                    img.layoutParams.height = (minSidePx * 1.5 / 2.2).toInt()
                }
                R.drawable.anim_frame_guy -> {
                    img.layoutParams.width = (minSidePx / 2.2).toInt()
                    img.layoutParams.height = (minSidePx / 2.2).toInt()
                    // anim_frame_guy and ball also start the endlessly repeating rotation here.
                    img.startAnimation(rotateAnim)
                }
                R.drawable.anim_frame_hula -> {
                    img.layoutParams.width = (minSidePx * 1.8 / 1.7).toInt()
                    img.layoutParams.height = (minSidePx * 1.8 / 2.2).toInt()
                }
                R.drawable.ball -> {
                    img.layoutParams.width = (minSidePx / 2.2).toInt()
                    img.layoutParams.height = (minSidePx / 2.2).toInt()
                    img.startAnimation(rotateAnim)
                }
                R.drawable.chillout -> {
                    img.layoutParams.width = (minSidePx * 1.2 / 2.2).toInt()
                    img.layoutParams.height = (minSidePx * 1.2 / 2.2).toInt()
                }
                R.drawable.flame -> {
                    img.layoutParams.width = (minSidePx * 1.5 / 2.2).toInt()
                    img.layoutParams.height = (minSidePx * 1.5 / 2.2).toInt()
                }
                R.drawable.forest -> {
                    img.layoutParams.width = (minSidePx * 1.3 / 2.2).toInt()
                    img.layoutParams.height = (minSidePx * 1.3 / 2.2).toInt()
                }
                R.drawable.rainbow -> {
                    img.layoutParams.width = (minSidePx * 1.3 / 2.2).toInt()
                    img.layoutParams.height = (minSidePx * 1.3 / 2.2).toInt()
                }
                R.drawable.rgb -> {
                    img.layoutParams.width = (minSidePx * 1.2 / 2.2).toInt()
                    img.layoutParams.height = (minSidePx * 1.2 / 2.2).toInt()
                }
                R.drawable.strobe -> {
                    img.layoutParams.width = (minSidePx * 1.3 / 2.2).toInt()
                    img.layoutParams.height = (minSidePx * 1.3 / 2.2).toInt()
                }
                R.drawable.sunrise -> {
                    img.layoutParams.width = (minSidePx * 1.2 / 2.2).toInt()
                    img.layoutParams.height = (minSidePx * 1.2 / 2.2).toInt()
                }
            }

        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.lights_fragment, container, false)
            val image = arguments?.getString("image")
            // Loaded before the image is sized, because applyImageSize starts it on the guy and
            // ball images.
            rotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate)
            rotateAnim?.repeatCount = Animation.INFINITE

            if (image != null) {
                // numeric values are drawable resource ids, anything else is a Lottie animation
                if (Character.isDigit(image[0])) {
                    view.centerImage.visibility = View.VISIBLE
                    view.centerImage.setBackgroundResource(Integer.parseInt(image))
                            // A background that is not a frame animation fails the cast. The same
                            // id is then shown as a plain image with the background cleared.
                            try {
                                animDrawable = view.centerImage.background as AnimationDrawable
                            } catch (e: Exception) {
                                view.centerImage.setBackgroundResource(0)
                                view.centerImage.setImageResource(Integer.parseInt(image))
                            }

                    val resId = Integer.parseInt(image)
                    applyImageSize(resId, view.centerImage)
                } else {
                    view.centerAnimation.visibility = View.VISIBLE
                    // A name that does not start with a digit goes to Lottie as its animation
                    // name. lottieView is kept for startAnimation and stopAnimation.
                    view.centerAnimation.setAnimation(image)
                    lottieView = view.centerAnimation
                }
            }
            return view
        }
    }

    // Process-wide values shared with ImageFragment and across activity instances. The screen
    // values stay 0 until initScreenMetrics runs, and adsEnabled holds the isPro() result.
    companion object {
        var screenHeightPx = 0
        var screenWidthPx = 0
        var minSidePx = 0
        var maxSidePx = 0
        var ballSize = 0
        var density = 0f
        var dpHeight = 0
        var dpWidth = 0
        var adsEnabled = false
        var rhythmMode = false
        var firstRun = false
        var billingClient: c? = null
    }
}
