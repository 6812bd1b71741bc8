/*
 * Stand-in for the Android support library's ActivityCompat (support-v4), which no registry these
 * machines reach serves: it hands on to the framework's own runtime-permission calls.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Unlike support-v4, this calls the framework on every API level, with no fallback below 23.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
