package com.cyvoria.eReader.fragment.audio;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The audio player's seek bar: it follows the track's range and position, takes the user's drag,
 * and ignores a position past the end of the track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerFragmentTest {

    @Test
    public void seekBarTakesDragsAndIgnoresProgressPastTheEnd() {
        MainActivityV5 activity = Robolectric.buildActivity(MainActivityV5.class).setup().get();
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.setRange(180000f);
        fragment.setProgress(60000f);
        ShadowLooper.idleMainLooper();
        assertEquals(180000f, fragment.getRange(), 0f);
        assertEquals(60000f, fragment.getProgress(), 0f);

        fragment.setProgress(200000f);
        ShadowLooper.idleMainLooper();
        assertEquals(60000f, fragment.getProgress(), 0f);

        View bar = fragment.getView().findViewById(R.id.seekbar);
        float middle = bar.getWidth() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, middle, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(90000f, fragment.getProgress(), 1f);
    }
}
