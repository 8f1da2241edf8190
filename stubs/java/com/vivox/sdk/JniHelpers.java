package com.vivox.sdk;

import android.content.Context;

/**
 * Stand-in for the voice SDK's JniHelpers, which no registry serves. There is no voice service
 * here: init reports the SDK as loaded so that the game side runs as it does with it.
 */
public final class JniHelpers {
    public static boolean init(final Context context) {
        return true;
    }
}
