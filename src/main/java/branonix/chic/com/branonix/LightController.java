/*
 * Drives a light show. An inner step sequencer cycles through per-step colors, duration
 * multipliers and torch flags on a main-thread Handler, and sends each step to the view and the
 * camera torch. The outer controller implements the presenter contract: it receives page data from
 * the model through the setters, maps a 0–100 speed slider onto 1–30 Hz, and coordinates song
 * playback, picked music, the sound meter and the torch with the sequence. Pausing records what
 * was playing so that a later resume restores it, and a six-minute countdown started in onPause
 * pauses everything unless onResume cancels it first. init must run before most calls, since it
 * creates the model, preferences, torch and sound meter.
 */
package branonix.chic.com.branonix;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;

import branonix.chic.com.branonix.LightContract.ColorModel;
import branonix.chic.com.branonix.LightContract.LightPresenter;
import branonix.chic.com.branonix.LightContract.LightView;
import com.chic.colorlightslisten.R;
import com.torreza.camera.torch.CameraFlashlight;
import kotlin.KotlinNullPointerException;

/**
 * Controller of the lights.
 */

public final class LightController implements LightPresenter {

    private ColorModel model;
    public CameraFlashlight flashModule;
    private Context context;
    private AppPreferences preferences;
    private SoundMeter soundMeter;

    /**
     * wasPlaying and mediaReady are snapshots taken by refreshMediaReady during pauseAll, and
     * resumeAll reads them to decide what to restart. Both start false, so a resumeAll with no
     * earlier pauseAll restarts nothing.
     */
    private boolean wasPlaying;
    /**
     * Set when playback is paused on leaving the screen, either directly in onPause or by the
     * countdown; onResume then resumes and clears it.
     */
    private boolean resumePending;
    private boolean mediaReady;

    private SoundPlayer songPlayer;
    private SelectionPlayer selectionPlayer;

    private final LightView view;
    private PatternSequencer sequencer;

    private CountDownTimer timer;

    /**
     * Remembers whether the sound meter must be restarted. It is set from rhythmOn only when
     * togglePlay stops the sequence, and read when togglePlay starts it again.
     */
    private boolean soundMeterActive;

    /**
     * Null until the first selectPage; each page-animation call checks it first.
     */
    private Integer lastPage;
    private boolean multicolorOn;
    private boolean shineOn;
    private boolean flashOn;
    private boolean rhythmOn;
    private int mode;  // 0-Silence, 1-mySong, 2-Search song

    private String[] justNames;
    private int[] justSongs;
    /**
     * Mirrors the sequencer level after nextLevel and wraps within colorCount.
     */
    private int colorIndex;
    private final int colorCount;

    /**
     * Bounds of the speed slider in Hz: progress 0 maps to minHz and progress 100 maps to maxHz.
     */
    private double minHz;
    private double maxHz;



    /**
     * An inner class, so the tick can read the controller's flashOn flag, sound meter, torch and
     * view. Steps live in three parallel arrays whose capacity the constructor fixes at 100;
     * length says how many of them are in use.
     */
    public final class PatternSequencer {

        /**
         * The next step to show. It may run up to length and is wrapped by the tick before use.
         */
        private int index;
        private boolean playing;
        private boolean looping;
        private int level;
        /**
         * Base step duration in milliseconds; each step lasts interval times its entry in
         * intervals.
         */
        private long interval;
        private int length;
        private int[] colors;
        private double[] intervals;
        private boolean[] flashes;

        private final Handler handler;
        /**
         * One tick shows a step and reposts itself, forming a chain that runs until stop removes
         * it.
         */
        private Runnable tickRunnable;

        {
            this.handler = new Handler();
            this.tickRunnable = new Runnable() {
                @Override
                public void run() {
                    // Wrapping here lets the previous tick leave index equal to length. A length
                    // of zero makes this modulo throw ArithmeticException.
                    setIndex(getIndex() % getLength());
                    // Fixed-timing mode: each step is shown for its own scaled duration.
                    if (!isLooping()) {
                        if (flashOn) {
                            if (getFlashes()[getIndex()]) {
                                LightController.this.getFlashModule().turnOn();
                            } else {
                                LightController.this.getFlashModule().turnOff();
                            }
                        }
                        LightView view = LightController.this.getView();
                        if (view != null) {
                            // The view gets 75% of the step time. For example, interval 100 ms
                            // with multiplier 1.0 shows the color for 75 ms and schedules the next
                            // tick at 100 ms.
                            view.showColor(getColors()[getIndex()], (long) (getInterval() * getIntervals()[getIndex()] * 0.75), getLevel());
                        }
                        // the delay uses the step that was just shown, then the index moves on
                        int current = getIndex();
                        setIndex(current + 1);
                        getHandler().postDelayed(this, (long) (getInterval() * getIntervals()[current]));
                    } else {
                        if (soundMeter.isLoud()) {
                            if (flashOn) {
                                LightController.this.getFlashModule().turnOn();
                            }

                            // skip black steps while the sound is loud
                            while (getColors()[getIndex()] == Color.BLACK) {
                                setIndex(getIndex() + 1);
                                setIndex(getIndex() % getLength());
                            }

                            LightView view = LightController.this.getView();
                            if (view != null) {
                                int color = getColors()[getIndex()];
                                int current = getIndex();
                                // The index moves past the shown step, so the next loud tick
                                // continues from the following one.
                                setIndex(current + 1);
                                view.showColor(color, (long) (getInterval() * getIntervals()[current] * 0.75), getLevel());
                            }
                        } else {
                            if (flashOn) {
                                LightController.this.getFlashModule().turnOff();
                            }

                            LightView view = LightController.this.getView();
                            if (view != null) {
                                int current = getIndex();
                                setIndex(current + 1);
                                // Quiet ticks still use up a step index, so the pattern keeps
                                // moving through silence while only black is shown.
                                view.showColor(Color.BLACK, (long) (getInterval() * getIntervals()[current] * 0.75), getLevel());
                            }
                        }

                        // In rhythm mode the sound level is polled every 130 ms whatever the speed
                        // setting; the per-step time only sets how long the view shows a color.
                        getHandler().postDelayed(this, 130L);
                    }

                }
            };
        }

        /**
         * Default pattern: 100 steps, black on even and white on odd indices, each with multiplier
         * 1.0, the torch on for the white steps, at 100 ms per step.
         */
        public PatternSequencer() {
            this.interval = 100L;
            this.length = 100;
            this.colors = new int[this.length];
            this.intervals = new double[this.length];
            this.flashes = new boolean[this.length];
            int length = this.colors.length;
            if (0 < length) {
                for (int i = 0; i < length; ++i) {
                    if (i % 2 == 0) {
                        this.colors[i] = Color.BLACK;
                    } else {
                        this.colors[i] = Color.WHITE;
                    }

                    this.intervals[i] = 1.0;
                    if (i % 2 != 0) {
                        this.flashes[i] = true;
                    } else {
                        this.flashes[i] = false;
                    }
                }
            }

        }

        public final long getInterval() {
            return this.interval;
        }

        public final void setIndex(int index) {
            this.index = index;
        }

        public final void setLooping(boolean looping) {
            this.looping = looping;
        }

        /**
         * Copies into the fixed-capacity array, so inputs must hold at most 100 entries or an
         * ArrayIndexOutOfBoundsException is thrown. Entries past the new length stay in place but
         * are unused.
         */
        public final void setIntervals(double[] interval) {
            int count = interval.length;

            for (int i = 0; i < count; ++i) {
                this.intervals[i] = interval[i];
            }

            // Each of the three setters overwrites length with its own array's size, so the last
            // one called decides how many steps play. The other arrays must be at least that long,
            // otherwise the tick reads leftover entries from an earlier pattern.
            this.length = interval.length;
        }

        public final void setColors(int[] colors) {
            int count = colors.length;

            for (int i = 0; i < count; ++i) {
                this.colors[i] = colors[i];
            }

            this.length = colors.length;
        }

        public final void setFlashes(boolean[] flash) {
            int count = flash.length;

            for (int i = 0; i < count; ++i) {
                this.flashes[i] = flash[i];
            }

            this.length = flash.length;
        }

        public final int getLength() {
            return this.length;
        }

        public final void setLevel(int level) {
            this.level = level;
        }

        /**
         * Takes milliseconds; setSpeed passes a value already truncated to int.
         */
        public final void setInterval(int interval) {
            this.interval = interval;
        }

        public final int[] getColors() {
            return this.colors;
        }

        public final double[] getIntervals() {
            return this.intervals;
        }

        public final boolean[] getFlashes() {
            return this.flashes;
        }

        public final int getIndex() {
            return this.index;
        }

        public final Handler getHandler() {
            return this.handler;
        }

        public final boolean isPlaying() {
            return this.playing;
        }

        public final boolean isLooping() {
            return this.looping;
        }

        public final int getLevel() {
            return this.level;
        }

        /**
         * The torch is started only when flash is enabled and not already running. Posting the
         * tick instead of running it directly means the first step is drawn on the next loop pass.
         * A chain already running is removed first, so a second start keeps a single chain.
         */
        public final void start() {
            if (flashOn && !LightController.this.getFlashModule().getStarted()) {

                LightController.this.getFlashModule().startFlashlight();
            }
            this.handler.removeCallbacks(this.tickRunnable);
            this.handler.post(this.tickRunnable);
            this.playing = true;
        }

        /**
         * Removing the callback stops the self-rescheduling chain.
         */
        public final void stop() {
            this.handler.removeCallbacks(this.tickRunnable);
            if (flashOn) {
                LightController.this.getFlashModule().stopFlashlight();
            }
            this.playing = false;
        }


    }


    /**
     * Both conversions are the same reciprocal: 100 ms gives 10 Hz, and 10 Hz gives 100 ms.
     */
    private final double hzFromMs(double ms) {
        return 1000 / ms;
    }

    private final double msFromHz(double hz) {
        return 1000 / hz;
    }

    /**
     * A linear map onto 0–100, truncated. With 1–30 Hz, 10 Hz gives 100·9/29 ≈ 31.
     */
    private final int hzToSliderProgress(double hz) {
        return (int) (100.0D * (hz - this.minHz) / (this.maxHz - this.minHz));
    }

    /**
     * The inverse of hzToSliderProgress, without truncation: progress 50 gives 0.5·29 + 1 = 15.5
     * Hz.
     */
    private final double sliderProgressToHz(int progress) {
        return progress / 100.0D * (this.maxHz - this.minHz) + this.minHz;
    }



    /**
     * Must run before the sequence is stopped, since wasPlaying reads the sequencer's current
     * state. Throws KotlinNullPointerException if setMedia has not yet created the song player, or
     * if the song player is idle and no selection player exists.
     */
    private final void refreshMediaReady() {
        this.wasPlaying = this.sequencer.isPlaying();
        if (this.songPlayer == null) {
            throw new KotlinNullPointerException();
        }
        boolean mediaPlaying;
        // The song player is checked first; the selection player is consulted only when no song is
        // playing.
        if (this.songPlayer.isPlaying()) {
            mediaPlaying = true;
        } else {
            if (this.selectionPlayer == null) {
                throw new KotlinNullPointerException();
            }
            mediaPlaying = this.selectionPlayer.isMusicPlaying();
        }

        this.mediaReady = mediaPlaying;
    }

    private final void updateFrequencyDisplay() {
        LightView view = this.view;
        if (view != null) {
            // Turns the stored interval back into a slider position, e.g. 100 ms → 10 Hz → 31.
            view.setSpeedProgress(this.hzToSliderProgress(this.hzFromMs(this.sequencer.getInterval())));
        }

    }

    /**
     * startSequence and stopSequence keep the sequencer state and the view's play indicator
     * together; callers handle page animation and media themselves.
     */
    private final void startSequence() {
        this.sequencer.start();
        LightView view = this.view;
        if (view != null) {
            view.setPlaying(true);
        }

    }

    private final void stopSequence() {
        this.sequencer.stop();
        LightView view = this.view;
        if (view != null) {
            view.setPlaying(false);
        }

    }

    @Override
    public void loadPage(int page) {
        // The model loads colors, intervals, flashes and media for this page. These loads are
        // expected to call the setters below.
        this.model.loadColors(page);
        this.model.loadIntervals(page);
        this.model.loadFlashes(page);
        this.model.loadMedia(page);
        // Sets the slider from the sequencer's current interval once the page loads are done.
        this.updateFrequencyDisplay();
    }

    @Override
    public void changeSpeed(int progress, int page) {
        // The model receives the raw progress and page; setSpeed then derives the sequencer
        // interval from the same progress.
        this.model.updateSpeed(progress, page);
        this.setSpeed(progress);
    }

    @Override
    public void init(Context context) {
        // Order matters here: preferences must exist before refreshLikeState reads them, and the
        // torch must exist before toggleFlash, or a sequencer start with flash enabled, uses it.
        this.context = context;
        this.model = new ColorModelImpl(this, context);
        this.preferences = new AppPreferences(context);
        this.flashModule = new CameraFlashlight(context, false);
        this.model.load();
        this.refreshLikeState();
        this.soundMeter = new SoundMeter(context);
    }

    public final void setResumePending(boolean value) {
        this.resumePending = value;
    }

    @Override
    public void setIntervals(double[] interval) {
        this.sequencer.setIntervals(interval);
    }

    @Override
    public void setColors(int[] color) {
        this.sequencer.setColors(color);
    }

    /**
     * The sounds array alternates a song id, parseable as an int, and its name. An odd trailing
     * entry writes past the end of justSongs and throws. This also starts the sequence and
     * replaces both players, releasing the old song player.
     */
    @Override
    public void setMedia(String[] images, Object[] sounds) {
        LightView view = this.view;
        if (view != null) {
            view.showImages(images);
        }

        this.startSequence();
        // Both arrays are sized to half the entry count, rounded down, so each pair yields one
        // song id and one name.
        String[] names = new String[sounds.length / 2];
        for (int i = 0; i < names.length; ++i) {
            names[i] = "";
        }

        this.justNames = names;
        int[] songs = new int[sounds.length / 2];
        for (int i = 0; i < songs.length; ++i) {
            songs[i] = 0;
        }

        this.justSongs = songs;

        // even entries hold song ids, odd entries hold their names
        for (int i = 0; i < sounds.length; ++i) {
            if (i % 2 == 0) {
                this.justSongs[i / 2] = Integer.parseInt(sounds[i].toString());
            } else {
                this.justNames[i / 2] = sounds[i].toString();
            }
        }

        if (view != null) {
            view.showSongNames(this.justNames);
        }

        if (this.songPlayer != null) {
            this.songPlayer.release();
        }

        // The new players are built from the ids just parsed. playSong later indexes justNames by
        // track, so track must be below sounds.length / 2.
        this.songPlayer = new SoundPlayer(this.context, this.justSongs);
        this.selectionPlayer = new SelectionPlayer(this.context);
    }

    @Override
    public void setFlashes(boolean[] flash) {
        this.sequencer.setFlashes(flash);
    }

    @Override
    public boolean isPlaying() {
        return this.sequencer.isPlaying();
    }

    @Override
    public void onResume() {
        // Resumes only when playback was paused on leaving the screen, not after a manual stop.
        if (this.resumePending) {
            this.resumeAll();
            this.resumePending = false;
        }

        // Cancels the idle countdown that onPause may have started.
        this.timer.cancel();
    }

    @Override
    public void selectPage(int page) {
        // The previously animated page stops; the new page animates only while the sequence is
        // running.
        if (this.lastPage != null) {
            LightView view = this.view;
            if (view != null) {
                view.stopPageAnimation(this.lastPage);
            }
        }

        if (this.sequencer.isPlaying()) {
            LightView view = this.view;
            if (view != null) {
                view.startPageAnimation(page);
            }
        }

        this.lastPage = page;
    }

    @Override
    public void onPause() {
        boolean mediaPlaying;
        // Picked music is checked before the song player; either may be missing before setMedia
        // runs.
        if (this.selectionPlayer != null && this.selectionPlayer.isMusicPlaying()) {
            mediaPlaying = true;
        } else if (this.songPlayer != null) {
            mediaPlaying = this.songPlayer.isPlaying();
        } else {
            mediaPlaying = false;
        }

        // When the sequence runs alone, with no torch and no music, everything pauses at once.
        // Otherwise lights and music keep going, and the countdown pauses them after 360000 ms
        // (six minutes) unless onResume cancels it first.
        if (this.sequencer.isPlaying() && !this.flashOn && !mediaPlaying) {
            this.pauseAll();
            this.resumePending = true;
        } else {
            this.timer.start();
        }
    }

    @Override
    public void playSong(int track) {
        // Mode 1 tells togglePlay and resumeAll to resume this song player rather than the picked
        // music.
        this.mode = 1;
        if (this.songPlayer != null) {
            // Both sources are paused first, so only one plays.
            this.songPlayer.pause();
        }

        if (this.selectionPlayer != null) {
            this.selectionPlayer.sendPause();
        }

        if (this.songPlayer != null) {
            this.songPlayer.playSound(track);
        }

        LightView view = this.view;
        if (view != null) {
            // Indexes the names from setMedia by track, so an out-of-range track throws here after
            // playback has already started.
            view.showMessage(this.justNames[track], 0, 0);
        }

    }

    @Override
    public void onDestroy() {
        // stopSequence also stops the torch when flash is on, through the sequencer's stop.
        this.stopSequence();
        if (this.songPlayer != null) {
            this.songPlayer.pause();
        }

        if (this.selectionPlayer != null) {
            this.selectionPlayer.sendPause();
        }

        if (this.songPlayer != null) {
            this.songPlayer.release();
        }

        if (this.selectionPlayer != null) {
            this.selectionPlayer.sendStop();
        }

        // soundMeter is created in init, so onDestroy requires init to have run.
        this.soundMeter.release();
        this.timer.cancel();
    }

    @Override
    public void setSpeed(int progress) {
        // Example: progress 50 → 15.5 Hz → 64.5 ms → 64 ms after the cast. Progress 0 gives 1000
        // ms, and progress 100 gives 33 ms.
        double interval = this.msFromHz(this.sliderProgressToHz(progress));
        this.sequencer.setInterval((int) interval);
    }

    @Override
    public void togglePlay() {
        if (this.sequencer.isPlaying()) {
            this.stopSequence();
            if (this.lastPage != null) {
                LightView view = this.view;
                if (view != null) {
                    view.stopPageAnimation(this.lastPage);
                }
            }

            if (this.songPlayer != null) {
                this.songPlayer.pause();
            }

            if (this.selectionPlayer != null) {
                this.selectionPlayer.sendPause();
            }

            LightView view = this.view;
            if (view != null) {
                view.showStopped();
            }

            // Whether the meter must run is captured only here, from the rhythm flag at stop time,
            // and read when playback restarts below.
            this.soundMeterActive = this.rhythmOn;
            if (this.soundMeterActive) {
                this.soundMeter.stop();
            }
        } else {
            this.startSequence();
            if (this.lastPage != null) {
                LightView view = this.view;
                if (view != null) {
                    view.startPageAnimation(this.lastPage);
                }
            }

            // Mode 0, silence, resumes no media.
            if (this.mode == 1) {
                if (this.songPlayer != null) {
                    this.songPlayer.resume();
                }
            } else if (this.mode == 2) {
                if (this.selectionPlayer != null) {
                    this.selectionPlayer.sendPlay();
                }
            }

            if (this.soundMeterActive) {
                this.soundMeter.start();
            }
        }

    }

    @Override
    public void showFrequency() {
        LightView view = this.view;
        if (view != null) {
            // For example, an interval of 64 ms is 15.625 Hz and is shown as "16 Hz".
            view.showMessage(String.valueOf(Math.round(this.hzFromMs(this.sequencer.getInterval()))) + " Hz", 0, 1);
        }
    }

    @Override
    public void toggleFlash() {
        // Turning flash off stops the torch here. The tick then leaves the torch alone, because it
        // checks flashOn on every step.
        if (this.flashOn) {
            this.flashOn = false;
            this.flashModule.stopFlashlight();
            LightView view = this.view;
            if (view != null) {
                String message = this.context.getString(R.string.flash_disabled);
                view.showMessage(message, 0, 2);
            }
        } else {
            // The torch is started only if it is not already running.
            if (!this.flashModule.getStarted()) {
                this.flashModule.startFlashlight();
            }

            this.flashOn = true;
            LightView view = this.view;
            if (view != null) {
                String message = this.context.getString(R.string.flash_enabled);
                view.showMessage(message, 0, 2);
            }
        }

        if (this.flashOn) {
            LightView view = this.view;
            if (view != null) {
                view.showFlashOn();
            }
        } else {
            LightView view = this.view;
            if (view != null) {
                view.showFlashOff();
            }
        }

    }

    @Override
    public void toggleShine() {
        LightView view;
        if (this.shineOn) {
            view = this.view;
            if (view != null) {
                // Shine is rendered as view alpha: 0.5 when off and 1.0 when on.
                view.setShineAlpha(0.5F);
            }

            this.shineOn = false;
            view = this.view;
            if (view != null) {
                String message = this.context.getString(R.string.shine_disabled);
                view.showMessage(message, 0, 2);
            }
        } else {
            view = this.view;
            if (view != null) {
                view.setShineAlpha(1.0F);
            }

            this.shineOn = true;
            view = this.view;
            if (view != null) {
                String message = this.context.getString(R.string.shine_enabled);
                view.showMessage(message, 0, 2);
            }
        }

        if (this.shineOn) {
            view = this.view;
            if (view != null) {
                view.showShineOn();
            }
        } else {
            view = this.view;
            if (view != null) {
                view.showShineOff();
            }
        }

    }

    @Override
    public void nextLevel() {
        // The level cycles from 0 to colorCount − 1; with 5 levels, 4 becomes 0.
        this.colorIndex = (this.sequencer.getLevel() + 1) % this.colorCount;
        this.sequencer.setLevel(this.colorIndex);
        LightView view = this.view;
        if (view != null) {
            view.showLevel(this.colorIndex);
        }

    }

    @Override
    public void toggleMulticolor() {
        // Only enabling shows a message; disabling just clears the flag.
        if (this.multicolorOn) {
            this.multicolorOn = false;
        } else {
            this.multicolorOn = true;
            LightView view = this.view;
            if (view != null) {
                String message = this.context.getString(R.string.sMulticolor);
                view.showMessage(message, 0, 2);
            }
        }

        if (this.multicolorOn) {
            LightView view = this.view;
            if (view != null) {
                view.showMulticolorOn();
            }
        } else {
            LightView view = this.view;
            if (view != null) {
                view.showMulticolorOff();
            }
        }

    }

    @Override
    public void pickSong() {
        // Mode 2 makes togglePlay and resumeAll resume the picked music through sendPlay.
        this.mode = 2;
        if (this.songPlayer != null) {
            this.songPlayer.pause();
        }

        if (this.selectionPlayer != null) {
            this.selectionPlayer.sendPause();
        }

        if (this.selectionPlayer != null) {
            this.selectionPlayer.checkOverlayAndPick();
        }

        LightView view = this.view;
        if (view != null) {
            String message = this.context.getString(R.string.select);
            view.showMessage(message, 1, 2);
        }

    }

    @Override
    public void silence() {
        if (this.selectionPlayer != null) {
            this.selectionPlayer.sendPause();
        }

        if (this.songPlayer != null) {
            this.songPlayer.pause();
        }

        // Mode 0 means neither togglePlay nor resumeAll restarts any music.
        this.mode = 0;
        LightView view = this.view;
        if (view != null) {
            String message = this.context.getString(R.string.silent);
            view.showMessage(message, 0, 0);
        }

    }

    @Override
    public void openSettings() {
        LightView view = this.view;
        if (view != null) {
            view.showSettings();
        }

    }

    @Override
    public void openInfo() {
        LightView view = this.view;
        if (view != null) {
            view.showInfo();
        }

    }

    @Override
    public void likeApp() {
        // Stores the like, then refreshLikeState reads it back to update the view.
        this.preferences.setAppLiked(true);
        this.refreshLikeState();
    }

    @Override
    public void openLightDialog() {
        LightView view = this.view;
        if (view != null) {
            view.showLightDialog();
        }

    }

    @Override
    public void refreshLikeState() {
        if (this.preferences.isAppLiked()) {
            LightView view = this.view;
            if (view != null) {
                view.showLiked();
            }
        } else {
            LightView view = this.view;
            if (view != null) {
                view.showNotLiked();
            }
        }

    }

    @Override
    public void toggleRhythm() {
        if (this.rhythmOn) {
            // Looping false returns the tick to fixed-timing steps; the meter is stopped because
            // only rhythm mode reads it.
            this.sequencer.setLooping(false);
            this.soundMeter.stop();
            LightView view = this.view;
            if (view != null) {
                view.showRhythmOff();
            }

            this.rhythmOn = false;
            view = this.view;
            if (view != null) {
                String message = this.context.getString(R.string.rhythm_disabled);
                view.showMessage(message, 0, 0);
            }
        } else {
            // The meter is started before looping is switched on, since the next tick calls
            // isLoud.
            this.soundMeter.start();
            this.sequencer.setLooping(true);
            this.rhythmOn = true;
            LightView view = this.view;
            if (view != null) {
                view.showRhythmOn();
            }

            view = this.view;
            if (view != null) {
                String message = this.context.getString(R.string.rhythm_enabled);
                view.showMessage(message, 1, 0);
            }
        }

    }

    @Override
    public void pauseAll() {
        // Takes the snapshot first, while the sequence and music are still in their playing state.
        this.refreshMediaReady();
        if (this.sequencer.isPlaying()) {
            this.stopSequence();
            if (this.lastPage != null) {
                LightView view = this.view;
                if (view != null) {
                    view.stopPageAnimation(this.lastPage);
                }
            }
        }

        if (this.songPlayer != null) {
            this.songPlayer.pause();
        }

        if (this.selectionPlayer != null) {
            this.selectionPlayer.sendPause();
        }

    }

    @Override
    public void resumeAll() {
        // Restarts only what refreshMediaReady saw playing during the last pauseAll.
        if (this.wasPlaying) {
            this.startSequence();
            if (this.lastPage != null) {
                LightView view = this.view;
                if (view != null) {
                    view.startPageAnimation(this.lastPage);
                }
            }
        }

        // Which source resumes depends on mode, not on which source was playing when paused.
        if (this.mediaReady) {
            if (this.mode == 1) {
                if (this.songPlayer != null) {
                    this.songPlayer.resume();
                }
            } else if (this.mode == 2) {
                if (this.selectionPlayer != null) {
                    this.selectionPlayer.sendPlay();
                }
            }
        }

    }

    /**
     * The torch is created in init, so this returns null before init has run.
     */
    public final CameraFlashlight getFlashModule() {
        return this.flashModule;
    }

    public final LightView getView() {
        return this.view;
    }

    public LightController(LightView view) {
        this.view = view;
        this.sequencer = new PatternSequencer();
        // A six-minute countdown with an unused one-second tick. onPause starts it, onResume and
        // onDestroy cancel it, and when it finishes it pauses everything and flags a resume for
        // the next onResume.
        this.timer = new CountDownTimer(360000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                LightController.this.pauseAll();
                LightController.this.setResumePending(true);
            }
        };
        // The number of levels that nextLevel cycles through.
        this.colorCount = 5;
        this.minHz = 1.0D;
        this.maxHz = 30.0D;
    }

}
