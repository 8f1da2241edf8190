package E0;

import android.Manifest;
import android.app.Activity;

/**
 * Runtime permission calls for the microphone; callers use them from API 23 on.
 */
public final class D_2 {
    /**
     * The RECORD_AUDIO permission state: 0 (PERMISSION_GRANTED) when granted.
     */
    public static int b(final Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    }

    public static void q(final Activity activity, final String[] permissions) {
        activity.requestPermissions(permissions, 0);
    }
}
