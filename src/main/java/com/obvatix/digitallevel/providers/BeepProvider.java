/*
 * Plays a beep on a timer posted to a view's message queue, either as single shots every
 * delayMillis or as one continuous loop. start creates a SoundPool and, once the sound has loaded,
 * schedules PlayLoop. PlayLoop reposts itself after every run until stop removes it and releases
 * the pool.
 */
package com.obvatix.digitallevel.providers;

import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;

import com.obvatix.digitallevel.R;

public class BeepProvider {
    private final PlayLoop playLoop;
    private final View view;
    private long delayMillis;
    private SoundPool soundPool;
    private int soundId;
    private boolean repeating;
    private boolean wasRepeating;

    public BeepProvider(View view) {
        this.view = view;
        this.delayMillis = 500L;
        this.playLoop = new PlayLoop();
    }

    public void setDelayMillis(long delayMillis, boolean repeatContinuously) {
        this.delayMillis = delayMillis;
        this.repeating = repeatContinuously;
    }

    public void start() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                view.postDelayed(playLoop, delayMillis);
            }
        });

        soundId = soundPool.load(view.getContext(), R.raw.level_beep, 1);
    }

    public void stop() {
        view.removeCallbacks(playLoop);
        soundPool.release();
        soundPool = null;
        wasRepeating = false;
    }

    public final class PlayLoop implements Runnable {
        @Override
        public void run() {
            if (soundPool != null) {
                // A looping play (-1) starts only on the run where repeating first turns on, and
                // later runs skip it. Single shots play only while repeating is off.
                if (repeating && !wasRepeating) {
                    soundPool.play(soundId, 1.0f, 1.0f, 0, -1, 1.0f);
                } else if (!repeating) {
                    soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                }
            }
            // Reposting happens even when there is no pool, so the loop keeps running until stop
            // removes the callback.
            view.postDelayed(playLoop, delayMillis);
            wasRepeating = repeating;
        }
    }
}
