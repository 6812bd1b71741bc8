/*
 * Stand-in for the XavierAPI ad network library, which is not rebuilt here: it shows no ad.
 */
package xavier.lib;

import android.app.Activity;

public class XavierAPI {

    public static void showInterstitial(Activity activity) {
    }
}
