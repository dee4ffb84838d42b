/*
 * Holds fixed light patterns as three parallel tables: colors, per-step interval factors and
 * per-step torch flags, with one row per page. It hands a page's row to the presenter on request.
 * load sends the page images and the song list. The three pattern loaders each send one row of
 * their table. loadMedia sends back a page's speed only if updateSpeed stored one for that page.
 * Page numbers are used directly as array indexes, so a page outside 0–11 throws
 * ArrayIndexOutOfBoundsException.
 */
package branonix.chic.com.branonix;

import android.content.Context;
import android.graphics.Color;

import branonix.chic.com.branonix.LightContract.ColorModel;
import branonix.chic.com.branonix.LightContract.LightPresenter;
import com.chic.colorlightslisten.R;

/**
 * Patterns of the twelve pages, in tab order: disco, rainbow, strobe, forest, chillout, crazy,
 * flame, christmas, rgb, hawai, sunrise, disco.
 */
public final class ColorModelImpl implements ColorModel {

    /**
     * Each row lists the color sequence for one page. Rows run from 2 to 8 steps, and every row
     * has the same length as its rows in INTERVALS and FLASHES, so a step's color, factor and
     * flash share one index.
     */
    private static final int[][] COLORS = {
            {Color.RED, Color.BLACK, Color.YELLOW, Color.BLACK, Color.MAGENTA, Color.BLACK, Color.CYAN, Color.BLACK},
            {Color.RED, 0xFFFF7F00, Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF4B0082, 0xFF8B00FF},
            {Color.WHITE, Color.BLACK},
            {0xFF228B22, 0xFF006400, 0xFF32CD32, 0xFF556B2F},
            {0xFF87CEFA, 0xFF9370DB, 0xFF6495ED, 0xFFBA55D3},
            {Color.MAGENTA, Color.GREEN, Color.YELLOW, Color.CYAN, Color.RED, Color.BLUE, Color.WHITE, 0xFFFF7F00},
            {Color.RED, 0xFFFF4500, 0xFFFF8C00, Color.YELLOW, 0xFFFF4500},
            {Color.RED, Color.GREEN, Color.WHITE, Color.GREEN},
            {Color.RED, Color.GREEN, Color.BLUE},
            {0xFFFF69B4, 0xFFFFA500, 0xFF40E0D0, 0xFFFF1493, 0xFFFF7F50},
            {0xFF2E0854, 0xFF8B008B, 0xFFFF4500, 0xFFFF8C00, 0xFFFFD700, Color.YELLOW},
            {Color.BLUE, Color.BLACK, 0xFFFF1493, Color.BLACK, Color.GREEN, Color.BLACK, 0xFFFFA500, Color.BLACK}
    };

    /**
     * Multipliers of the slider interval, one per step. The RulesTest timing shows how they are
     * used: a step waits interval × factor and is shown for three quarters of that. At 30 Hz (33
     * ms), a 2.0 step waits 66 ms.
     */
    private static final double[][] INTERVALS = {
            {1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0},
            {1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0},
            {1.0, 1.0},
            {2.0, 2.0, 2.0, 2.0},
            {3.0, 3.0, 3.0, 3.0},
            {0.5, 0.3, 0.7, 0.4, 0.6, 0.3, 0.5, 0.4},
            {1.0, 0.5, 1.5, 0.5, 1.0},
            {2.0, 2.0, 1.0, 2.0},
            {1.0, 1.0, 1.0},
            {2.0, 2.0, 2.0, 2.0, 2.0},
            {3.0, 2.0, 2.0, 2.0, 2.0, 3.0},
            {1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0}
    };

    /**
     * True marks the steps during which the torch is lit when flash is on. On the strobe row it is
     * true on each white step, which is what the LightsViewTest strobe test checks.
     */
    private static final boolean[][] FLASHES = {
            {true, false, true, false, true, false, true, false},
            {false, false, true, false, false, false, false},
            {true, false},
            {false, false, false, false},
            {false, false, false, false},
            {true, false, true, false, true, false, true, false},
            {false, false, false, true, false},
            {false, false, true, false},
            {true, false, false},
            {false, false, false, false, false},
            {false, false, false, false, false, true},
            {true, false, true, false, true, false, true, false}
    };

    private final LightPresenter presenter;
    /**
     * Boxed so that null can mean this page's speed was never set. There is one slot per page,
     * sized from COLORS.
     */
    private final Integer[] speeds = new Integer[COLORS.length];

    public ColorModelImpl(LightPresenter presenter, Context context) {
        this.presenter = presenter;
    }

    @Override
    public void load() {
        // Resource ids are passed as decimal strings, one drawable per page, in the same order as
        // the pattern rows.
        String[] images = {
                String.valueOf(R.drawable.ball), String.valueOf(R.drawable.rainbow),
                String.valueOf(R.drawable.strobe), String.valueOf(R.drawable.forest),
                String.valueOf(R.drawable.chillout), String.valueOf(R.drawable.anim_frame_guy),
                String.valueOf(R.drawable.flame), String.valueOf(R.drawable.anim_frame_christmas),
                String.valueOf(R.drawable.rgb), String.valueOf(R.drawable.anim_frame_hula),
                String.valueOf(R.drawable.sunrise), String.valueOf(R.drawable.anim_frame_ball)
        };
        // even entries are raw song ids, odd entries their names
        Object[] sounds = {
                String.valueOf(R.raw.song_disco), "Disco",
                String.valueOf(R.raw.song_chill), "Chill",
                String.valueOf(R.raw.song_party), "Party"
        };
        // The images and the sounds reach the presenter together in one call.
        this.presenter.setMedia(images, sounds);
    }

    @Override
    public void updateSpeed(int progress, int page) {
        // Only stores the slider progress; nothing reaches the presenter until loadMedia is called
        // for this page.
        this.speeds[page] = progress;
    }

    @Override
    public void loadColors(int page) {
        // Hands over the table's own row array, with no copy made here.
        this.presenter.setColors(COLORS[page]);
    }

    @Override
    public void loadIntervals(int page) {
        this.presenter.setIntervals(INTERVALS[page]);
    }

    @Override
    public void loadFlashes(int page) {
        this.presenter.setFlashes(FLASHES[page]);
    }

    /**
     * A page whose speed was never set keeps the current speed.
     */
    @Override
    public void loadMedia(int page) {
        if (this.speeds[page] != null) {
            this.presenter.setSpeed(this.speeds[page]);
        }
    }
}
