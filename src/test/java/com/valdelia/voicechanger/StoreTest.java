/*
 * Robolectric tests of how owning the ad-removal item drives the activity's buy button and end
 * promotion dialog. Each test calls start() and then reads the activity's fields. The stub billing
 * service's static owned set decides the state at start. Its purchase intent is answered by hand
 * through the shadow activity.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;

import appstore.BillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class StoreTest extends AppTestBase {

    @Test
    public void notBoughtShowsTheBuyButtonAndThePromotion() {
        start();
        assertTrue(activity.buyView.isShown());
        assertFalse(activity.isBuy);
        assertNotNull(activity.endPromoDialog);
    }

    @Test
    public void onlyAPurchaseThatSaysBoughtHidesTheButton() {
        start();
        touch(activity.buyView, MotionEvent.ACTION_UP);
        AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove ads?", shadowOf(buy).getTitle().toString());
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the purchase intent has been started before it is read.
        idle();
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BillingService.ACTION_PURCHASE, purchase.intent.getAction());
        assertFalse(activity.isBuy);

        // A cancelled result must leave the item unbought and the button showing.
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isBuy);
        assertTrue(activity.buyView.isShown());

        // The success result carries the same product extra the stub's purchase intent uses.
        Intent bought = new Intent().putExtra(BillingService.EXTRA_PRODUCT_ID, BillingManager.REMOVE_ADS);
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, bought);
        assertTrue(activity.isBuy);
        assertFalse(activity.buyView.isShown());
    }

    @Test
    public void ownedAtStartMeansNoButtonAndNoPromotion() {
        // Marked before start() so the activity already finds the item owned when it starts.
        BillingService.setOwned(BillingManager.REMOVE_ADS, true);
        start();
        assertTrue(activity.isBuy);
        assertFalse(activity.buyView.isShown());
        assertNull(activity.endPromoDialog);
    }
}
