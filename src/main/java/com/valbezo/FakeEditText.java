package com.valbezo;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The view the soft keyboard types into; what it receives goes to the native engine.
 */
public final class FakeEditText extends View {
    public FakeEditText(final Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs) {
        return new NativeInputConnection(this, true);
    }

    public native void onNativeKeyDown(int keyCode);

    public native void onNativeKeyUp(int keyCode);
}
