package H0;

import android.app.Activity;

import com.valbezo.VoiceBridge;

/**
 * Work that VoiceBridge posts to the activity's UI thread; kind 0 asks for the microphone.
 */
public final class k_2 implements Runnable {
    private final Activity activity;
    private final int kind;

    public k_2(final Activity activity, final int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) VoiceBridge.askMicrophonePermission(activity);
    }
}
