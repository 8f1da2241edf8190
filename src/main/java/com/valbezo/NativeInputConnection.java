/*
 * Forwards input-method text and keys to native code and to the FakeEditText target. Committed
 * text goes to nativeCommitText before the base class applies it. A key down that yields a
 * character is turned into a commit, and then every key down or up is reported to the target by
 * key code. Down and up events are consumed here, so the base class handles only other actions.
 */
package com.valbezo;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import kotlin.jvm.internal.Intrinsics;

public final class NativeInputConnection extends BaseInputConnection {
    /**
     * Receives raw key codes for every key down and up.
     */
    private final FakeEditText targetView;

    public NativeInputConnection(final FakeEditText targetView, final boolean fullEditor) {
        super(targetView, fullEditor);
        Intrinsics.checkNotNullParameter(targetView, "targetView");
        this.targetView = targetView;
    }

    @Override
    public boolean commitText(final CharSequence text, final int newCursorPosition) {
        Intrinsics.checkNotNullParameter(text, "text");

        // Native code gets the text first; the base class still updates its own editable and
        // supplies the return value.
        nativeCommitText(text.toString());
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean deleteSurroundingText(final int beforeLength, final int afterLength) {
        // A single-character backward delete is sent as a DEL key press and release.
        if (beforeLength == 1 && afterLength == 0) {
            // Both go through sendKeyEvent below, which hands them to the native key callbacks.
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }

        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean sendKeyEvent(final KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");

        final int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final CharSequence textToCommit;
            // Space is always committed as a literal space, whatever the key map reports.
            if (keyCode == KeyEvent.KEYCODE_SPACE) {
                textToCommit = " ";
            } else {
                // A non-empty character string carried by the event is committed as is.
                if (event.getCharacters() != null && event.getCharacters().length() != 0) {
                    textToCommit = event.getCharacters();
                } else if (event.isPrintingKey()) {
                    final int codePoint = event.getUnicodeChar(event.getMetaState());
                    // Zero means the key yields no character, and a value with the
                    // COMBINING_ACCENT bit is a dead key, so neither is committed; toChars gives
                    // two chars for a supplementary code point.
                    textToCommit = (codePoint != 0 && (codePoint & KeyCharacterMap.COMBINING_ACCENT) == 0)
                        ? new String(Character.toChars(codePoint))
                        : null;
                } else {
                    textToCommit = null;
                }
            }
            if (textToCommit != null && textToCommit.length() != 0) {
                // A DEL key down commits nothing here but still reaches onNativeKeyDown below.
                commitText(textToCommit, 1);
            }
            targetView.onNativeKeyDown(keyCode);
            return true;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            targetView.onNativeKeyUp(keyCode);
            return true;
        }

        // Any action other than down or up is left to the base class.
        return super.sendKeyEvent(event);
    }

    private native void nativeCommitText(String text);
}
