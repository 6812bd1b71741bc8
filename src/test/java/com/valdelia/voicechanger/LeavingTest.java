/*
 * Covers the rating prompt that back on the record screen can show. The promotion is marked
 * accepted so the end promo dialog does not take the back press. The prompt appears with
 * PLAY_COUNT at 2 and RATE_TYPE 0. Positive opens the app's store page and stores 2; negative
 * stores 1 and neutral stores 0, and those two close the app.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LeavingTest extends AppTestBase {

    /** The promotion was accepted, so no end promo dialog exists. */
    @Before
    public void promotionAccepted() {
        // Storing the current code keeps start from resetting the choices, and a nonzero choice
        // keeps AdManager from creating the end promo dialog.
        prefs("SCORE").edit().putInt("CODE", AdManager.promoteCode).commit();
        prefs("CHOICE").edit().putInt("CHOICE_TYPE", 1).commit();
    }

    void quitTheEffects() {
        // Back on the effects opens the quit dialog; its positive button returns to the record
        // screen.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void afterTwoTakesBackAsksForARating() throws Exception {
        start();
        // Each take counts one play, so two takes bring the count to 2.
        recordTake(samples(4410), 100);
        quitTheEffects();
        recordTake(samples(4410), 100);
        assertTrue(activity.listView.isShown());
        quitTheEffects();

        activity.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you rate this app?", shadowOf(rate).getTitle().toString());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.slimmobileapps.recording.voicechanger", store.getDataString());
        assertEquals(2, activity.getRateChoise());
    }

    @Test
    public void noAndLaterCloseTheApp() {
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        int[] stored = {1, 0};
        for (int i = 0; i < buttons.length; i++) {
            // Preferences are set again before each start, since the previous pass stored its
            // choice in RATE_TYPE.
            prefs("SCORE").edit().putInt("PLAY_COUNT", 2).putInt("RATE_TYPE", 0).commit();
            start();
            activity.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
            idle();
            assertTrue(activity.isFinishing());
            assertEquals(stored[i], activity.getRateChoise());
        }
    }

    @Test
    public void withFewTakesOrAStoredChoiceBackCloses() {
        prefs("SCORE").edit().putInt("PLAY_COUNT", 1).commit();
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        prefs("SCORE").edit().putInt("PLAY_COUNT", 2).putInt("RATE_TYPE", 1).commit();
        // Clears the dialogs shown so far, so the null check below sees only what the second start
        // shows.
        ShadowAlertDialog.reset();
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
