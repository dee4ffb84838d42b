/*
 * Loads the given sound resources into a SoundPool that plays one stream at a time and loops one
 * of them by its position in the array. Pause, resume and release act on every stream in the pool
 * and keep a playing flag for callers. Construct it first, then call playSound, pause and resume,
 * and call release last.
 */
package branonix.chic.com.branonix

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log

class SoundPlayer(context: Context, sounds: IntArray) {

    private val pool: SoundPool
    private val loaded: BooleanArray = BooleanArray(sounds.size)
    private val soundIds: IntArray = IntArray(sounds.size)
    private val audioManager: AudioManager
    private var playing = false

    init {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            pool = SoundPool.Builder().setMaxStreams(1).build()
        } else {
            @Suppress("DEPRECATION")
            pool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        }

        // The index is the sample id minus one, so sample id 1 marks position 0; until a sound's
        // load succeeds, playSound for that position plays nothing.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) {
                Log.i("Sound", "Loaded Sound $sampleId")
                loaded[sampleId-1] = true
            }
        }

        for (i in sounds.indices) {
            soundIds[i] = pool.load(context, sounds[i], 1)
        }

        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun playSound(index: Int) {
        if (loaded[index])
            // Loop count -1 repeats the sound until the pool is paused or released; both sides
            // play at full volume with priority 1 and normal rate.
            pool.play(soundIds[index], 1.0f, 1.0f, 1, -1, 1.0f)
        playing = true
    }

    fun isPlaying() : Boolean {
        return playing
    }

    fun resume() {
        pool.autoResume()
        playing = true
    }

    fun pause() {
        pool.autoPause()
        playing = false
    }

    fun release() {
        pool.autoPause()
        pool.release()
        playing = false
    }
}
