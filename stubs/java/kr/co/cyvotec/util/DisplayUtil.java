/*
 * Stand-in for the maker's utility library (kr.co.cyvotec.util), which can't be had.
 * Written from its caller (LoginSettingFragment): a holder of the text size (in pixels) chosen
 * for the screen's density.
 */
package kr.co.cyvotec.util;

public class DisplayUtil {

    private float textSize;

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
