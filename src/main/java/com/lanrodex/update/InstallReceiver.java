package com.lanrodex.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the package installer's result and hands it to the update screen, if one is open.
 */
public final class InstallReceiver extends BroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    {
        UpdateActivity activity = UpdateActivity.active.get();
        if (activity != null) activity.installResult(intent);
    }
}
