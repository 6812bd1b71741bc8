/*
 * Base for the app's Robolectric tests. A listener registered before each test captures every
 * buffer written to an AudioTrack, together with its track. Cleanup afterwards unregisters it,
 * clears the fake microphone source and resets the store's remove-ads ownership. Helpers start the
 * activity, touch views and drive the main looper; recordTake feeds a fixed sample array to the
 * recorder through ShadowAudioRecord. Subclasses must call start before any helper that reads
 * activity.
 */
package com.valdelia.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import appstore.BillingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Drives MainActivity as a user would: starts it, touches its views, records takes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set by start; tests that start the app again get a fresh controller and activity each time.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** What each AudioTrack was given to play, in order. */
    final List<byte[]> played = new ArrayList<>();
    /**
     * Kept at the same index as played, so tracks.get(i) is the track that received played.get(i).
     */
    final List<android.media.AudioTrack> tracks = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        // Cloned so that later changes to the passed array can't alter the stored copy.
        played.add(data.clone());
        tracks.add(track);
    };

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void cleanUp() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
        // Ownership in BillingService is static, so it is reset here to keep a purchase from
        // leaking into the next test.
        BillingService.setOwned(BillingManager.REMOVE_ADS, false);
    }

    MainActivity start() {
        // setup runs create, start and resume, so the record screen and the managers are ready
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        // Runs the looper so that work posted by the touch is done before the test checks
        // anything.
        idle();
    }

    /** A finger down and up, as the row buttons and links take it. */
    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(long millis) {
        // Advances the looper's clock so delayed posts, such as timers, fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static short[] samples(int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            // A ramp from -9000 in steps of 37. Values past the short range wrap when cast, so
            // long arrays repeat as a sawtooth; tests compare against the same array, so any fixed
            // pattern serves.
            samples[i] = (short) (i * 37 - 9000);
        }
        return samples;
    }

    /** Records a take of these samples that lasts millis on the meter, and waits until it is loaded. */
    void recordTake(short[] samples, long millis) throws InterruptedException {
        // Without the granted permission, the record button asks for it instead of recording.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CountDownLatch served = new CountDownLatch(1);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Serves the array in order and then returns 0 on every later read. The first 0
                // releases the latch, meaning every sample has been handed to the recorder.
                int count = Math.min(size, samples.length - at);
                System.arraycopy(samples, at, buffer, offset, count);
                at += count;
                if (count == 0) {
                    served.countDown();
                }
                return count;
            }
        });
        // The first ACTION_DOWN starts recording; the second one below stops it.
        touch(activity.recordView, MotionEvent.ACTION_DOWN);
        served.await(10, TimeUnit.SECONDS);
        // Advances the clock between start and stop so the measured recording time is at least
        // millis.
        waitFor(millis);
        touch(activity.recordView, MotionEvent.ACTION_DOWN);
        // Joins every live thread named FMOD, so whatever it does after stop is finished before
        // the test goes on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FMOD")) {
                thread.join();
            }
        }
    }

    View effectRow(int position) {
        // Builds a fresh row from the adapter on each call, passing no view to reuse.
        return activity.listView.getAdapter().getView(position, null, activity.listView);
    }

    View fileRow(int position) {
        return activity.fileView.getAdapter().getView(position, null, activity.fileView);
    }
}
