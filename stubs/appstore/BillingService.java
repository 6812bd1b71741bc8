/*
 * Stand-in for the app store's in-app billing service, which can't run here and no registry
 * serves: it answers unpaid. No item is owned unless a test's own call marks it so, and its
 * purchase screen is an intent that nothing here answers, so nothing is bought.
 */
package appstore;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingService {

    public static final String ACTION_PURCHASE = "appstore.billing.PURCHASE";
    public static final String EXTRA_PRODUCT_ID = "productId";

    private static final Set<String> owned = new HashSet<String>();

    /** Returns the store, or null when it can't be reached. */
    public static BillingService connect(Context context) {
        return new BillingService();
    }

    public boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    public Intent getPurchaseIntent(String productId) {
        return new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, productId);
    }

    public void disconnect() {
    }

    /** For tests only: marks an item owned or not, as a purchase made elsewhere would. */
    public static void setOwned(String productId, boolean isOwned) {
        if (isOwned) {
            owned.add(productId);
        } else {
            owned.remove(productId);
        }
    }
}
