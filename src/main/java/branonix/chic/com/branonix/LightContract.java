/*
 * Three interfaces form a view–presenter–model loop. The presenter receives user actions and
 * lifecycle calls and asks the ColorModel for a page's data. The data comes back through the
 * presenter's set methods: each ColorModelImpl load method calls the matching setter. The
 * presenter then drives the LightView with show, start/stop and on/off calls. Every LightView
 * method returns void, so RulesTest can run the controller against a proxy that only records
 * calls.
 */
package branonix.chic.com.branonix;

import android.content.Context;

/**
 * What the lights screen, its controller and its pattern model call on each other.
 */
public interface LightContract {

    interface LightView {
        /**
         * Called once per sequencer step. In RulesTest the duration is three quarters of the
         * step's wait, and level is 0 in the cases tested there.
         */
        void showColor(int color, long duration, int level);

        void showImages(String[] images);

        void showSongNames(String[] names);

        void startPageAnimation(int index);

        void stopPageAnimation(int index);

        void setPlaying(boolean playing);

        void setSpeedProgress(int progress);

        void showMessage(String msg, int duration, int type);

        void showStopped();

        void showFlashOn();

        void showFlashOff();

        void setShineAlpha(float alpha);

        void showShineOn();

        void showShineOff();

        void showLevel(int level);

        void showMulticolorOn();

        void showMulticolorOff();

        void showSettings();

        void showInfo();

        void showLiked();

        void showNotLiked();

        void showLightDialog();

        void showRhythmOn();

        void showRhythmOff();
    }

    interface LightPresenter {
        void init(Context context);

        void togglePlay();

        void openSettings();

        void pauseAll();

        void resumeAll();

        boolean isPlaying();

        void loadPage(int page);

        void selectPage(int page);

        void nextLevel();

        void pickSong();

        void silence();

        void toggleFlash();

        void toggleShine();

        void toggleMulticolor();

        void toggleRhythm();

        void openLightDialog();

        void showFrequency();

        /**
         * In RulesTest, progress 0 gives a 1000 ms interval (1 Hz) and progress 100 gives 33 ms
         * (30 Hz).
         */
        void changeSpeed(int progress, int page);

        void onResume();

        void onPause();

        void onDestroy();

        void openInfo();

        void refreshLikeState();

        void likeApp();

        void playSong(int track);

        /**
         * The three setters receive one page's rows, which ColorModelImpl keeps at equal length.
         */
        void setColors(int[] color);

        void setIntervals(double[] interval);

        void setFlashes(boolean[] flash);

        /**
         * sounds alternates raw resource id strings and names. RulesTest expects the names to come
         * from the odd entries, and an odd entry count to throw.
         */
        void setMedia(String[] images, Object[] sounds);

        /**
         * ColorModelImpl calls this only for a page whose progress was stored through updateSpeed.
         */
        void setSpeed(int progress);
    }

    interface ColorModel {
        void load();

        void updateSpeed(int progress, int page);

        void loadColors(int page);

        void loadIntervals(int page);

        void loadFlashes(int page);

        void loadMedia(int page);
    }
}
