/*
 * Checks the record screen after start, the microphone permission request with its two kinds of
 * refusal, and the WAV file a take produces. The file is read back against the header that
 * ExtAudioRecorder writes and against the fed samples. The take must also open the effect list,
 * count one play and record at least the waited duration.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RecordTest extends AppTestBase {

    @Test
    public void startShowsTheRecordScreenAndRaisesTheVolume() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starting from volume 1 shows that start raises the music stream to three quarters of its
        // maximum, rounded down.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        start();
        assertEquals("Press the button", activity.pressText.getText().toString());
        assertEquals("to record your voice,", activity.pressText2.getText().toString());
        assertEquals("press again to stop", activity.pressText3.getText().toString());
        assertEquals("My recordings", activity.recordMainText.getText().toString());
        assertTrue(activity.recordView.isShown());
        assertTrue(activity.meter.isShown());
        assertTrue(activity.buyView.isShown());
        assertFalse(activity.listView.isShown());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max * 3 / 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void permissionRefusedForGoodShowsDecline() {
        start();
        // Without the permission, the first touch requests it instead of recording.
        touch(activity.recordView, MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.recording);

        // A denial under request code 1 with no rationale to show counts as a lasting refusal, and
        // a toast explains it.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Recording needs the microphone permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionRefusedOnceShowsNoToast() {
        start();
        // When a rationale is to be shown, the refusal is treated as one-time and no toast
        // appears.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        touch(activity.recordView, MotionEvent.ACTION_DOWN);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aTakeIsWrittenAsWavAndOpensTheEffects() throws Exception {
        start();
        short[] take = samples(10000);
        recordTake(take, 500);

        byte[] wav = Files.readAllBytes(new File(MainActivity.mRecordFile).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // 10000 samples make 20000 data bytes, so the RIFF size is 20036 and the file is 20044
        // bytes long.
        assertEquals(36 + take.length * 2, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(take.length * 2, header.getInt(40));
        assertEquals(44 + take.length * 2, wav.length);
        for (int i = 0; i < take.length; i++) {
            // Each sample reads back unchanged at offset 44 plus twice its index.
            assertEquals(take[i], header.getShort(44 + 2 * i));
        }
        // recordTime is at least the 500 ms advanced between the two touches.
        assertTrue(MainActivity.recordTime >= 500);
        assertEquals(1, activity.getPlayCount());
        assertTrue(activity.listView.isShown());
        assertFalse(activity.recordView.isShown());
        // The effect list has 23 rows.
        assertEquals(23, activity.listView.getAdapter().getCount());
    }
}
