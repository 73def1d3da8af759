/*
 * Four callbacks for drawing a pattern: a start, the dots so far, the finished dot list, and a
 * clear.
 */
package com.cyvotec.naonpasslib.fido.pattern;

import java.util.List;

/**
 * Drawing events of a PatternLockView.
 */
public interface PatternLockViewListener {
    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
