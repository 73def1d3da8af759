/*
 * Image button that sets its background color to 0, fully transparent, after each pressed or
 * selected change handled by the base class, so no state background is painted.
 */
package com.cyvotec.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class NAImageButton extends ImageButton {

    public NAImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        if (pressed) {
            setBackgroundColor(0);
        }
        else {
            // Re-runs setSelected with the current value, which clears the background again.
            setSelected(isSelected());
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            setBackgroundColor(0);
        }
        else {
            setBackgroundColor(0);
        }
    }

    public NAImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
