/*
 * Places empty files with set modification times in the app's folder and registers their play
 * lengths with ShadowMediaPlayer, then opens the saved list from the record screen. Rows are
 * sorted newest first. A name of the form Effect_year_month_day_hour_minute_second shows the
 * effect name and that date; other names show whole, without .wav. Row view 206 shows the time,
 * 207 shares, 208 deletes and 209 toggles play. The default time zone is restored after each test
 * because one test changes it.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SavedRecordingsTest extends AppTestBase {

    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startApp() {
        start();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Places a saved file in the app's folder, playable for millis. */
    static String place(String name, long modified, int millis) throws IOException {
        String path = MainActivity.mRootPath + MainActivity.fileDirectory + name;
        new FileOutputStream(path).close();
        // The modification time decides the order, not the name: Echo at 2000000 ms is listed
        // before Robot at 1000000 ms.
        new File(path).setLastModified(modified);
        // Robolectric's MediaPlayer needs info registered for a data source before it can be
        // prepared; here the file lasts millis.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return path;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsNewestFirstAndPlaysAgainAfterTheEnd() throws Exception {
        // A zone far from UTC shows that the listed date comes from the name, not from the file
        // time, which is near the epoch.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        place("Robot_2016_3_7_9_5_1.wav", 1000000, 1000);
        place("Echo_2020_12_25_18_30_0.wav", 2000000, 2000);
        tap(activity.recordMainText);
        assertTrue(activity.fileView.isShown());
        assertTrue(activity.recordText.isShown());

        View newest = fileRow(0);
        assertEquals("Echo", text(newest, 204));
        // The date is built from the name's parts: hour and minute are padded, day and month are
        // not, as in 09:05 7/3/2016.
        assertEquals("18:30 25/12/2020", text(newest, 205));
        // The length column reads minutes:seconds:milliseconds of the file's duration, here 2000
        // ms.
        assertEquals("00:02:000", text(newest, 206));
        View row = fileRow(1);
        assertEquals("Robot", text(row, 204));
        assertEquals("09:05 7/3/2016", text(row, 205));

        View play = row.findViewById(209);
        tap(play);
        assertEquals("pause", play.getTag());
        assertTrue(MainActivity.mPlayer.isPlaying());
        waitFor(300);
        // While playing, the column counts down the time left: 1000 ms minus 300 played leaves
        // 700.
        assertEquals("00:00:700", text(row, 206));
        waitFor(800);
        assertEquals("play", play.getTag());
        // At the end the tag resets and the column returns to the full length.
        assertEquals("00:01:000", text(row, 206));
        tap(play);
        // A tap after the end starts the same file again.
        assertTrue(MainActivity.mPlayer.isPlaying());

        activity.onBackPressed();
        assertTrue(activity.recordView.isShown());
        assertFalse(activity.fileView.isShown());
    }

    @Test
    public void otherNamesShowWithTheirLengthAndARowBuiltAgainKeepsPlaying() throws Exception {
        place("Memo.wav", 2000000, 1000);
        place("My_song.wav", 1000000, 1000);
        tap(activity.recordMainText);
        // The older file comes second; a name without the date pattern shows without its
        // extension, underscores kept.
        assertEquals("My_song", text(fileRow(1), 204));
        assertEquals("00:01:000", text(fileRow(1), 206));

        tap(fileRow(0).findViewById(209));
        waitFor(300);
        // A row rebuilt mid-play picks up the playing state and the time left, so pausing works
        // from the new view.
        View again = fileRow(0);
        assertEquals("Memo", text(again, 204));
        assertEquals("pause", again.findViewById(209).getTag());
        assertEquals("00:00:700", text(again, 206));
        tap(again.findViewById(209));
        assertEquals("play", again.findViewById(209).getTag());
        assertFalse(MainActivity.mPlayer.isPlaying());
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        String path = place("Giant_2020_1_2_3_4_5.wav", 1000000, 1000);
        tap(activity.recordMainText);
        assertEquals(1, activity.fileView.getAdapter().getCount());
        // View 208 deletes the file from disk and its row from the list.
        tap(fileRow(0).findViewById(208));
        assertFalse(new File(path).exists());
        assertEquals(0, activity.fileView.getAdapter().getCount());
    }

    @Test
    public void shareOffersTheFileToOtherApps() throws Exception {
        String path = place("Giant_2020_1_2_3_4_5.wav", 1000000, 1000);
        tap(activity.recordMainText);
        tap(fileRow(0).findViewById(207));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
