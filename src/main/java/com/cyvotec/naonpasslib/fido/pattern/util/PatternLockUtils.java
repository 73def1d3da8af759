package com.cyvotec.naonpasslib.fido.pattern.util;

import com.cyvotec.naonpasslib.fido.pattern.PatternLockView;

import java.util.List;

public class PatternLockUtils {
    /**
     * The dots in drawing order as their indexes (row * dot count + column), one character each.
     */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder builder = new StringBuilder();
        if (pattern == null) {
            return "";
        }
        for (PatternLockView.Dot dot : pattern) {
            builder.append(Character.forDigit(dot.getRow() * view.getDotCount() + dot.getColumn(), Character.MAX_RADIX));
        }
        return builder.toString();
    }
}
