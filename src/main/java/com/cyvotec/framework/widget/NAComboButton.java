/*
 * Inflates a combo-button layout into this RelativeLayout and applies the standard android
 * background, text, textSize and textColor XML attributes. The background goes to the container
 * itself and the rest go to its text view. Each attribute is resolved as a resource reference
 * first and as a literal string second, and is left at the layout's default when neither is set.
 */
package com.cyvotec.framework.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvotec.framework.c.TextSizeParser;
import com.cyvotec.gwoneui.R;

public class NAComboButton extends RelativeLayout {

    LayoutInflater inflater = null;
    TextView textView;

    public NAComboButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.na_combo_button, this, true);

        textView = findViewById(R.id.textView);
        int r = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
        if(r !=  -1) {
            // Applied to this view itself rather than to an inner child.
            setBackgroundResource(r);
        }
        else {
            String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background");
            if(s != null) {
                // There is no try block here, so an unreadable color string makes parseColor throw
                // out of the constructor and the enclosing layout fails to inflate.
                int color = Color.parseColor(s);
                setBackgroundColor(color);
            }
        }

        r = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
        if(r != -1) {
            textView.setText(context.getString(r));
        }
        else {
            String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            if(s != null) {
                textView.setText(s);
            }
        }

        r = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textSize", -1);
        if(r != -1) {
            // Dimension resources come back in pixels, matching COMPLEX_UNIT_PX.
            float fontSize = context.getResources().getDimension(r);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        else {
            String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
            if(s != null) {
                // The literal size is turned into pixels by the parser using the display metrics,
                // then applied in pixels.
                float fontSize = TextSizeParser.parse(s, context.getResources().getDisplayMetrics());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
        }

        r = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textColor", -1);
        if(r != -1) {
            int fontColor = context.getResources().getColor(r);
            textView.setTextColor(fontColor);
        }
        else {
            String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor");
            if(s != null) {
                int fontColor = Color.parseColor(s);
                textView.setTextColor(fontColor);
            }
        }

    }

}
