/*
 * Records a half-second take of 22050 samples at 44100 Hz before each test, then drives the effect
 * rows: each row's view 205 toggles playback and 204 saves. The captured AudioTrack buffers are
 * decoded back to shorts to check the giant, reverse, ring modulation and echo output against the
 * take. Track play states show how switching rows, the row timer, pausing the activity and
 * destroying it act on the player.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EffectsTest extends AppTestBase {

    /**
     * Row positions in the effect list, fixed by the list's order.
     */
    static final int GIANT = 1;
    static final int REVERSE = 7;
    static final int BEAR = 17;

    short[] take = samples(22050);

    @Before
    public void recordATake() throws Exception {
        start();
        recordTake(take, 200);
    }

    /**
     * Reads the bytes as little-endian 16-bit samples; an odd trailing byte would be dropped.
     */
    static short[] shorts(byte[] bytes) {
        short[] out = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    @Test
    public void playTogglesAndSwitchesTheRenderedEffect() {
        View giant = effectRow(GIANT).findViewById(205);
        tap(giant);
        assertEquals("pause", giant.getTag());
        // Giant renders twice as many samples as the take, 2 bytes each: 22050 * 2 * 2 = 88200
        // bytes.
        assertEquals(take.length * 2 * 2, played.get(0).length);
        AudioTrack giantTrack = tracks.get(0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, giantTrack.getPlayState());

        View reverse = effectRow(REVERSE).findViewById(205);
        tap(reverse);
        // Starting a second effect stops the first and sets its row's tag back to play.
        assertEquals("play", giant.getTag());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, giantTrack.getPlayState());
        short[] reversed = new short[take.length];
        for (int i = 0; i < take.length; i++) {
            reversed[i] = take[take.length - 1 - i];
        }
        // Reverse plays the take back to front, sample for sample, with no other change.
        assertArrayEquals(reversed, shorts(played.get(1)));

        // A second tap on the playing row stops it rather than restarting it.
        tap(reverse);
        assertEquals("play", reverse.getTag());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(1).getPlayState());
    }

    @Test
    public void aRowBuiltAgainWhileItsEffectPlaysStillPauses() {
        tap(effectRow(GIANT).findViewById(205));
        // The rebuilt row must show the playing state, so tapping it pauses the effect that the
        // earlier view started.
        View again = effectRow(GIANT).findViewById(205);
        assertEquals("pause", again.getTag());
        tap(again);
        assertEquals("play", again.getTag());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
    }

    @Test
    public void ringModulationAndEchoFollowTheirFormulas() {
        // Row 5 multiplies each sample by a 400 Hz sine at 44100 Hz. Every 97th sample is checked,
        // with a tolerance of 1 for rounding.
        tap(effectRow(5).findViewById(205));
        short[] alien = shorts(played.get(0));
        for (int i = 0; i < take.length; i += 97) {
            assertEquals(take[i] * Math.sin(2 * Math.PI * 400 * i / 44100), alien[i], 1);
        }
        tap(effectRow(2).findViewById(205));
        short[] echo = shorts(played.get(1));
        // A 250 ms delay is 11025 samples. Before it the output equals the input; from it on, each
        // sample adds half of the output 11025 samples earlier, clamped to the 16-bit range.
        int delay = 250 * 44100 / 1000;
        assertEquals(take[delay - 1], echo[delay - 1]);
        for (int i = delay; i < take.length; i += 97) {
            double expected = Math.max(-32768, Math.min(32767, take[i] + 0.5 * echo[i - delay]));
            assertEquals(expected, echo[i], 1);
        }
    }

    @Test
    public void theRowTimerStopsTheEffect() {
        View giant = effectRow(GIANT).findViewById(205);
        tap(giant);
        // By twice the recorded duration the row timer has fired, which stops playback and resets
        // the tag.
        waitFor(MainActivity.recordTime * 2);
        assertEquals("play", giant.getTag());
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
    }

    @Test
    public void leavingPausesTheEffectAndDestroyFreesIt() {
        tap(effectRow(GIANT).findViewById(205));
        AudioTrack track = tracks.get(0);
        // Pausing and stopping the activity pauses the track and starting it resumes; destroy
        // stops the track and clears the shared static player.
        controller.pause().stop();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        controller.start();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        controller.pause().stop().destroy();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
        assertNull(MainActivity.mPlayer);
    }

    @Test
    public void saveWritesTheEffectAndOpensTheSavedList() throws Exception {
        tap(effectRow(BEAR).findViewById(204));
        assertTrue(activity.saveDialog.isShowing());
        File[] saved = new File(MainActivity.mRootPath + MainActivity.fileDirectory).listFiles();
        assertEquals(1, saved.length);
        // The saved name is the effect name followed by six underscore-separated numbers and .wav.
        assertTrue(saved[0].getName().matches("Bear(_\\d+){6}\\.wav"));
        // Bear's output has 1.5 times the take's samples: 44 + 22050 * 3 / 2 * 2 = 66194 bytes.
        assertEquals(44 + take.length * 3 / 2 * 2, saved[0].length());

        // The save dialog closes on its own after a delay tied to the recording time, and then the
        // saved list shows.
        waitFor(MainActivity.recordTime * 3 / 2);
        assertFalse(activity.saveDialog.isShowing());
        assertFalse(MainActivity.saving);
        assertTrue(activity.fileView.isShown());
        assertEquals("Bear", ((TextView) fileRow(0).findViewById(204)).getText().toString());

        // Back from the saved list returns to the effects, not to the record screen.
        activity.onBackPressed();
        assertTrue(activity.listView.isShown());
    }

    @Test
    public void backOnTheEffectsAsksToQuit() {
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        // Negative keeps the effects showing; positive, below, returns to the record screen.
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.listView.isShown());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.recordView.isShown());
        assertFalse(activity.listView.isShown());
        // After quitting, playing an effect produces no audio, because the take was released.
        activity.callPlaySound(GIANT);
        assertTrue("the take is released", played.isEmpty());
    }
}
