/*
 * Exercises the end promo dialog that AdManager prepares. With no stored choice, back shows it and
 * back again hides it. The YES view opens the promoted app's store page and the NO view counts a
 * decline; both close the app. Once the promotion is accepted, or declined three times, no dialog
 * is created, and a choice stored without a matching code is dropped.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class PromotionTest extends AppTestBase {

    /**
     * IDs of the dialog's decline and accept views.
     */
    static final int NO = 100;
    static final int YES = 101;

    void backAndClick(int id) {
        activity.onBackPressed();
        activity.endPromoDialog.findViewById(id).performClick();
        idle();
    }

    @Test
    public void backTogglesTheEndPromo() {
        start();
        activity.onBackPressed();
        assertTrue(activity.endPromoDialog.isShowing());
        activity.onBackPressed();
        assertFalse(activity.endPromoDialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void yesStoresTheChoiceAndOpensThePromotedApp() {
        start();
        backAndClick(YES);
        assertTrue(activity.isFinishing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AdManager.appStoreURI + AdManager.promoteAppName, store.getDataString());
        // A fresh start reads the stored acceptance and creates no dialog.
        assertNull(start().endPromoDialog);
    }

    @Test
    public void threeDeclinesEndThePromotion() {
        for (int i = 1; i <= 3; i++) {
            start();
            backAndClick(NO);
            assertTrue(activity.isFinishing());
            assertEquals(i, activity.getNoCount());
        }
        // With the decline count at maxNoCount, start skips the dialog.
        assertNull(start().endPromoDialog);
    }

    @Test
    public void aNewPromotionCodeForgetsEarlierChoices() {
        // No CODE is stored, so start resets the choices and writes the current code, which drops
        // this CHOICE_TYPE.
        prefs("CHOICE").edit().putInt("CHOICE_TYPE", 1).commit();
        assertNotNull(start().endPromoDialog);
        assertEquals(0, activity.getAdChoice());
    }
}
