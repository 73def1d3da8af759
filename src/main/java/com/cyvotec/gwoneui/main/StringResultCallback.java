/*
 * WebView ValueCallback that passes the string result of a script evaluation to
 * ResponseParserKt.parseGwMenu. The two shared instances, kind 0 and kind 1, parse the result the
 * same way.
 */
package com.cyvotec.gwoneui.main;

import android.webkit.ValueCallback;

import com.cyvotec.gwoneui.helper.ResponseParserKt;

public final class StringResultCallback<T> implements ValueCallback<String> {
    public static final StringResultCallback FIRST_INSTANCE = new StringResultCallback(0);
    public static final StringResultCallback SECOND_INSTANCE = new StringResultCallback(1);

    public final int kind;

    public StringResultCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onReceiveValue(String obj) {
        switch (kind) {
            case 0: {
                ResponseParserKt.parseGwMenu(obj);
                break;
            }
            case 1: {
                ResponseParserKt.parseGwMenu(obj);
                break;
            }
            default:
                // Any other kind raises a NullPointerException.
                throw null;
        }
    }
}
