package com.valbezo;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game screen: the native engine with a focused input target, the voice bridge and the
 * refresh rate.
 */
public final class MainActivity extends Activity {
    static {
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        final FakeEditText input = new FakeEditText(this);
        setContentView(input);
        input.requestFocus();
        VoiceBridge.INSTANCE.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FrameRateController.restore(this);
    }
}
