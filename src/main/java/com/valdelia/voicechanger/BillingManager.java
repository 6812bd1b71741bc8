/*
 * Connects to the store once in setup, then hides the buy button when there is no store or the
 * item is already owned, and shows it otherwise. startBuy opens the purchase screen, and
 * handleActivityResult, fed from the activity's result callback, marks the purchase when the
 * returned product matches. setup must run before startBuy, which reads the store field; destroy
 * disconnects and clears it.
 */
package com.valdelia.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import appstore.BillingService;

import com.facebook.ads.R;

/**
 * Asks the app store whether "remove ads" is owned, starts its purchase and takes the purchase
 * result, showing or hiding MainActivity's buy button to match.
 */
public class BillingManager {

    static final String REMOVE_ADS = "remove_ads";
    /**
     * Tags the purchase launch so handleActivityResult can tell its result apart from others the
     * activity receives.
     */
    static final int REQUEST_CODE = 10001;

    MainActivity activity;
    BillingService store;

    public BillingManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setup() {
        store = BillingService.connect(activity);
        if (store == null) {
            // A failed connection flags the activity and removes the buy button, so no purchase
            // can be started.
            activity.isProblem = true;
            activity.buyView.setVisibility(View.GONE);
        } else if (store.isOwned(REMOVE_ADS)) {
            markBought();
        } else {
            activity.buyView.setImageResource(R.drawable.buy_button);
            activity.buyView.setVisibility(View.VISIBLE);
        }
    }

    public void startBuy() {
        activity.startActivityForResult(store.getPurchaseIntent(REMOVE_ADS), REQUEST_CODE);
    }

    /** Returns false for results that are not this manager's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        // Only a successful result naming this product counts. A cancelled purchase still returns
        // true below, because the request code matched.
        if (resultCode == Activity.RESULT_OK && data != null
                && REMOVE_ADS.equals(data.getStringExtra(BillingService.EXTRA_PRODUCT_ID))) {
            markBought();
        }
        return true;
    }

    public void destroy() {
        if (store != null) {
            store.disconnect();
            store = null;
        }
    }

    private void markBought() {
        // Sets the in-memory flag, stores the choice through the activity and hides the button.
        activity.isBuy = true;
        activity.setBuyChoise();
        activity.buyView.setVisibility(View.GONE);
    }
}
