package com.valdelia.voicechanger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.ads.R;

/**
 * The house promotion: prepares the end promo dialog for the promoted app while the user has
 * neither accepted it nor declined it three times, and shows the app-of-day dialog in the free
 * period. Its statics also give the store links.
 */
public class AdManager {

    /**
     * Followed by a package name, this opens that app's store page, as in appStoreURI +
     * promoteAppName.
     */
    public static final String appStoreURI = "market://details?id=";
    public static final String appName = "com.slimmobileapps.recording.voicechanger";
    public static final String promoteAppName = "com.slimmobileapps.recording.promoted";
    /** Stored with the choices; a new code starts the promotion afresh. */
    static final int promoteCode = 1;
    /**
     * The third decline ends the promotion, because getNoCount is compared with this before the
     * dialog is built.
     */
    static final int maxNoCount = 3;

    public static Bitmap promoteMain;
    public static Bitmap promoteYes;
    public static Bitmap promoteNo;

    MainActivity activity;

    public AdManager(MainActivity activity) {
        this.activity = activity;
    }

    public void start() {
        // A stored code other than promoteCode clears the earlier accept and declines, so a new
        // promotion asks again.
        if (activity.getPromoteCode() != promoteCode) {
            activity.resetDialogChoices();
            activity.setPromoteCode(promoteCode);
        }
        if (activity.getAdChoice() == 0 && activity.getNoCount() < maxNoCount) {
            // Decoded only while the promotion runs; otherwise these statics keep whatever they
            // held before.
            promoteMain = BitmapFactory.decodeResource(activity.getResources(), R.drawable.promote_main);
            promoteYes = BitmapFactory.decodeResource(activity.getResources(), R.drawable.promote_yes);
            promoteNo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.promote_no);
            activity.createEndPromoDialog();
        }
        // Checked on its own, so the app-of-day dialog can be created alongside the end promo.
        if (activity.checkFreeTimePeriod()) {
            activity.createAppOfDayDialog();
        }
    }
}
