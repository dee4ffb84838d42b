/*
 * Tests of the logic beneath the screen. A LightController built on a recording LightView proxy is
 * fed patterns and speeds, and the view calls it makes under virtual time are compared with exact
 * colors, durations and intervals. SoundMeter's loudness rule runs on a MediaRecorder subclass
 * whose amplitude the test sets. CameraFlashlight runs against shadow cameras with a chosen facing
 * and chosen flash modes. A fresh controller is built and initialised before each test, so no
 * state carries over between tests.
 */
package branonix.chic.com.branonix

import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Looper
import app.reflect.toJavaClass
import com.torreza.camera.torch.CameraFlashlight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.lang.reflect.Proxy
import java.time.Duration

/** The rules the app's jobs rest on: sequencer timing, speed slider, media list, pausing, loudness, torch. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A getter, so each use fetches the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val calls = ArrayList<Pair<String, List<Any?>>>()
    /**
     * Records every LightView call as its method name and argument list. Returning null fits
     * because all LightView methods return void.
     */
    private val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LightContract.LightView::class.java)) { _, m, a ->
        calls.add(m.name to (a?.toList() ?: emptyList())); null
    } as LightContract.LightView
    /**
     * fakeRecorder reads this on each getMaxAmplitude call, so a test changes loudness simply by
     * assigning it.
     */
    private var amplitude = 0
    /**
     * These hex literals are Long in Kotlin, and toInt keeps their ARGB bits as the Int color the
     * view receives.
     */
    private val black = 0xFF000000.toInt()
    private val red = 0xFFFF0000.toInt()
    private val green = 0xFF00FF00.toInt()
    private val blue = 0xFF0000FF.toInt()

    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }
    private fun get(o: Any, name: String): Any? = field(o, name).get(o)
    private fun set(o: Any, name: String, v: Any?) = field(o, name).set(o, v)
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The argument list of each showColor call in order: color, duration, level.
     */
    private fun shown() = calls.filter { it.first == "showColor" }.map { it.second }
    private fun args(method: String) = calls.filter { it.first == method }.map { it.second }
    private fun fakeRecorder() = object : MediaRecorder() { override fun getMaxAmplitude() = amplitude }
    /**
     * The sequencer's interval in ms, read from the controller's private sequencer field.
     */
    private fun interval(c: LightController) = (get(c, "sequencer") as LightController.PatternSequencer).interval

    private lateinit var c: LightController

    @Before
    fun setUp() {
        c = LightController(view).apply { init(app) }
    }

    private fun pattern(colors: IntArray, factors: DoubleArray) {
        // The flashes are all false, one per color, so the three rows match in length. Clearing
        // calls leaves only the later view calls.
        c.setColors(colors); c.setIntervals(factors); c.setFlashes(BooleanArray(colors.size))
        calls.clear()
    }

    @Test
    fun sequencerShowsEachStepForThreeQuartersAndWaitsForTheStepJustShown() {
        // Each step waits interval × factor after it is shown and is displayed for three quarters
        // of that: red 75 of 100, green 150 of 200, blue 37 of 50 (37.5 cut to whole ms).
        pattern(intArrayOf(red, green, blue), doubleArrayOf(1.0, 2.0, 0.5))  // interval stays 100 ms
        idle(0)
        assertEquals(listOf(listOf(red, 75L, 0)), shown())
        idle(99); assertEquals(1, shown().size)
        idle(1); assertEquals(listOf(green, 150L, 0), shown().last())
        idle(199); assertEquals(2, shown().size)
        idle(1); assertEquals(listOf(blue, 37L, 0), shown().last())
        idle(50); assertEquals(listOf(red, 75L, 0), shown().last())
    }

    @Test
    fun rhythmPollsEvery130msShowsBlackWhenQuietAndSkipsBlackWhenLoud() {
        pattern(intArrayOf(red, black, green, black), doubleArrayOf(1.0, 1.0, 1.0, 1.0))
        c.changeSpeed(0, 0)  // slider at 1 Hz, 1000 ms
        // Rhythm is turned on, then the meter's recorder is swapped for the fake, which starts at
        // amplitude 0.
        c.toggleRhythm()
        set(get(c, "soundMeter")!!, "recorder", fakeRecorder())
        // There is one poll at 0 and none more by 129 ms. The black step lasts 750 ms, three
        // quarters of the 1000 ms interval, not of the 130 ms poll.
        idle(0); idle(129)
        assertEquals(listOf(listOf(black, 750L, 0)), shown())
        idle(1)
        assertEquals(listOf(black, 750L, 0), shown().last())  // quiet: black, but two steps passed
        amplitude = 30000
        idle(130); idle(130); idle(130)
        // On loud polls the black steps are skipped, so each poll lands on the next colored step.
        assertEquals(listOf(green, red, green), shown().drop(2).map { it[0] })
    }

    @Test
    fun sliderMapsOneToThirtyHzOntoTheInterval() {
        // Progress 0 gives 1000 / 1 = 1000 ms, and progress 100 gives 1000 / 30 = 33.3, cut to 33
        // ms. The page number does not change the interval.
        c.changeSpeed(0, 1)
        assertEquals(1000L, interval(c))
        c.changeSpeed(100, 1)
        assertEquals(33L, interval(c))
    }

    @Test
    fun mediaNamesAreTheOddEntriesLoadingAgainReleasesTheSongsAndKeepsOneTickChainAndAnOddTrailingEntryThrows() {
        // The player in use before setMedia, started with song 0 so that its release can be seen.
        val old = get(c, "songPlayer") as SoundPlayer
        c.playSong(0)
        calls.clear()
        c.setMedia(arrayOf("1"), arrayOf("7", "One", "8", "Two"))
        assertEquals(listOf("One", "Two"), (args("showSongNames").single()[0] as Array<*>).toList())
        assertFalse(old.isPlaying())
        // Exactly one showColor after idle(0) shows that reloading the media did not start a
        // second step chain.
        idle(0); assertEquals(1, shown().size)
        // Three entries leave the last id without a name, so reading its pair throws.
        try {
            c.setMedia(arrayOf("1"), arrayOf("7", "One", "8")); throw AssertionError("no exception")
        } catch (expected: ArrayIndexOutOfBoundsException) {
        }
    }

    @Test
    fun resumeAllRestartsOnlyWhatWasPlaying() {
        c.pauseAll(); assertFalse(c.isPlaying)
        c.resumeAll(); assertTrue(c.isPlaying)
        // togglePlay stops the show first, so the pauseAll and resumeAll that follow leave it
        // stopped.
        c.togglePlay(); c.pauseAll(); c.resumeAll()
        assertFalse(c.isPlaying)
    }

    @Test
    fun loudNeedsFortyDbAndTheRecentAverage() {
        // Each isLoud call reads the amplitude once and builds on the smoothed value and the
        // history from the calls before it, so the order of the steps matters.
        val meter = SoundMeter(app)
        set(meter, "recorder", fakeRecorder())
        amplitude = 1000; assertTrue(meter.isLoud())   // 600 -> 55.6 dB >= 40 = average
        amplitude = 0; assertTrue(meter.isLoud())      // 0.4*600 = 240 -> 47.6 dB >= (4*40+55.6)/5
        amplitude = 100; assertFalse(meter.isLoud())   // 60+96 = 156 -> 43.9 dB < (3*40+55.6+47.6)/5
        // 0.4 × 156 = 62.4, which is 35.9 dB, under the 40 dB floor.
        amplitude = 0; assertFalse(meter.isLoud())
    }

    private fun camera(facing: Int, vararg modes: String) {
        // Replaces any camera from an earlier call, then opens camera 0 only to set the flash
        // modes its parameters report, and releases it.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { this.facing = facing })
        val cam = Camera.open(0)
        shadowOf(cam.parameters).setSupportedFlashModes(*modes)
        cam.release()
    }

    private fun startedTorch() = CameraFlashlight(app, false).apply {
        startFlashlight()
        // Checks the private cameraReady flag every 10 ms for up to five seconds of real time, so
        // paramsOn is read only once the camera is ready.
        val end = System.currentTimeMillis() + 5000
        while (get(this, "cameraReady") != true && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun torchPrefersTorchModeThenOn() {
        // With torch among the supported modes, torch is used; without it, on is used.
        camera(Camera.CameraInfo.CAMERA_FACING_BACK, "off", "on", "torch")
        assertEquals("torch", startedTorch().paramsOn.flashMode)
        camera(Camera.CameraInfo.CAMERA_FACING_BACK, "off", "on")
        assertEquals("on", startedTorch().paramsOn.flashMode)
    }

    @Test
    fun torchWithoutBackCameraDoesNotStart() {
        camera(Camera.CameraInfo.CAMERA_FACING_FRONT, "torch")
        // Only a front camera exists, so startFlashlight leaves started false.
        assertFalse(CameraFlashlight(app, false).apply { startFlashlight() }.started)
    }

    @Test
    fun marshmallowTorchDoesNothingWithoutACameraAndGoesOffAtStop() {
        // Passing true makes the torch be checked through CameraManager's torch mode. Before any
        // camera is added, start and turnOn run without effect or error.
        CameraFlashlight(app, true).apply { startFlashlight(); turnOn() }
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val torch = CameraFlashlight(app, true).apply { startFlashlight(); turnOn() }
        assertTrue(cameras.getTorchMode("0"))
        torch.stopFlashlight()
        assertFalse(cameras.getTorchMode("0"))
    }

    @Test
    fun primitivesMapToBoxedClassesOthersToThemselves() {
        val boxed = mapOf(
            Int::class to java.lang.Integer::class.java, Long::class to java.lang.Long::class.java,
            Short::class to java.lang.Short::class.java, Byte::class to java.lang.Byte::class.java,
            Char::class to java.lang.Character::class.java, Boolean::class to java.lang.Boolean::class.java,
            Float::class to java.lang.Float::class.java, Double::class to java.lang.Double::class.java,
            String::class to String::class.java, RulesTest::class to RulesTest::class.java)
        // toJavaClass maps each Kotlin primitive class to its boxed Java class and any other class
        // to its own Java class.
        boxed.forEach { (k, v) -> assertEquals(v, k.toJavaClass()) }
    }
}
