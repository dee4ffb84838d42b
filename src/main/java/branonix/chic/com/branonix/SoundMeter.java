/*
 * Samples microphone loudness by running a MediaRecorder whose output goes to /dev/null and
 * reading only its peak amplitude. Each isLoud call smooths a fresh reading, converts it to
 * decibels and compares it with a fixed threshold of 40 and with the average of the previous five
 * readings in history. start must run before readings mean anything, and stop or release tears the
 * recorder down.
 */
package branonix.chic.com.branonix;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

public final class SoundMeter {

    private final double smoothing;
    private String tag;
    private MediaRecorder recorder;
    private double smoothedLevel;
    private final Context context;
    private  final int threshold;
    /**
     * Last five decibel readings, oldest first, seeded with the threshold so early calls compare
     * against an average of 40.
     */
    private double[] history;

    public SoundMeter(Context context) {
        this.context = context;
        smoothing = 0.6;
        tag = getClass().getSimpleName();
        threshold = 40;
        this.history = new double[]{threshold, threshold, threshold, threshold, threshold};
    }

    /**
     * With reference 1 this is 20 times log10 of the smoothed amplitude, so 600 gives about 55.6
     * dB, while 0 gives negative infinity, which never counts as loud.
     */
    private final double toDecibels(int reference){
        // 20 * log10(amplitude / reference)
        return 20 * Math.log10((smoothedAmplitude() / reference));
    }


    private final double readAmplitude() {
        double amp = 0;
        if (recorder != null) {
            // getMaxAmplitude reports the peak since its previous call, so each read consumes that
            // interval.
            amp = recorder.getMaxAmplitude();
        }

        return amp;
    }

    private final double smoothedAmplitude() {
        // Weights the fresh reading 0.6 against 0.4 of smoothedLevel, which keeps the result. For
        // example, raw 1000 with level 0 gives 600.
        smoothedLevel = smoothing * readAmplitude() + (1 - smoothing) * smoothedLevel;
        return smoothedLevel;
    }

    public final void start() {
        // Clearing the level keeps a restart from carrying over the old smoothed value.
        smoothedLevel = 0.0D;
        recorder = new MediaRecorder();

        if (recorder != null) {
            // The setters run in the order MediaRecorder requires: source, format, encoder and
            // output file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        if (recorder != null) {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        }

        if (recorder != null) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        if (recorder != null) {
            recorder.setOutputFile("/dev/null");
        }

        try {
            if (recorder != null) {
                recorder.prepare();
            }
        } catch (Exception e) {
            // Failures are only logged, so start returns normally even if recording never began.
            Log.e(tag, "prepare() failed");
        }

        try {
            if (recorder != null) {
                recorder.start();
            }
        } catch (Exception e) {
            Log.e(tag, "start() failed");
        }
    }
    public final void stop() {
        try {
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Exception e) {
            Log.e(tag, "stop() failed");
        }

        // reset and release still run when stop throws.
        if (recorder != null) {
            recorder.reset();
        }

        if (recorder != null) {
            recorder.release();
        }

        // Once cleared, readAmplitude returns 0 until start is called again.
        this.recorder = null;
    }

    public final void release() {
        stop();
    }

    public final boolean isLoud() {
        double db = toDecibels(1);
        double sum =0;
        for (double h: history) {
            sum += h;
        }
        // The average is taken before the new reading is stored, so db is compared with the five
        // prior values only.
        double average = sum/history.length;
        // shift the history left and append the newest reading
        int k = history.length - 2;
        if (k >= 0) {
            int index = 0;
            int i;

            do {
                i = index++;
                history[i] = history[index];
            } while (i != k);
        }
        history[history.length - 1] = db;
        // Loud needs both at least 40 dB and no drop below the recent average.
        boolean isLoud = db >= threshold;
        return  isLoud && db >= average;

    }



}
