/*
 * Links an Activity to native voice code. init keeps a weak reference to the host and tells native
 * code whether JniHelpers.init succeeded and whether microphone permission is granted. state
 * reports the joined flag together with a fresh permission check. requestMicrophone asks for
 * RECORD_AUDIO on the UI thread of the stored activity.
 */
package com.valbezo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.vivox.sdk.JniHelpers;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class VoiceBridge {
  public static final VoiceBridge INSTANCE = new VoiceBridge();

  /**
   * Weak, so a closed activity can still be collected; it holds nothing until init runs.
   */
  private static WeakReference<Activity> activity = new WeakReference<Activity>(null);

  private VoiceBridge() {
  }

  private static void requestMicrophonePermission(Activity hostActivity) {
    Intrinsics.checkNotNullParameter(hostActivity, "hostActivity");

    // Below API 23 permissions are granted at install, and an already granted permission needs no
    // prompt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || INSTANCE.allowed(hostActivity)) {
      return;
    }

    // The user's answer is delivered to the host activity with request code 0.
    hostActivity.requestPermissions(new String[] {
      Manifest.permission.RECORD_AUDIO
    }, 0);
  }

  public native static void nativeAttach(boolean vivoxAvailable, boolean microphoneAvailable);

  public native static void nativeState(boolean joined, boolean microphoneAvailable);

  public static void askMicrophonePermission(Activity hostActivity) {
    requestMicrophonePermission(hostActivity);
  }

  public final boolean allowed(Activity hostActivity) {
    Intrinsics.checkNotNullParameter(hostActivity, "hostActivity");

    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
      || hostActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  public final void init(Activity hostActivity) {
    Intrinsics.checkNotNullParameter(hostActivity, "hostActivity");

    activity = new WeakReference<Activity>(hostActivity);
    nativeAttach(JniHelpers.init(hostActivity.getApplicationContext()), allowed(hostActivity));
  }

  public final void state(Activity hostActivity, boolean joined) {
    Intrinsics.checkNotNullParameter(hostActivity, "hostActivity");

    nativeState(joined, allowed(hostActivity));
  }

  public static final void requestMicrophone() {
    // Null if init never ran or the activity was collected; the request is then dropped.
    Activity hostActivity = activity.get();
    if (hostActivity != null) {
      hostActivity.runOnUiThread(() -> askMicrophonePermission(hostActivity));
    }
  }
}
