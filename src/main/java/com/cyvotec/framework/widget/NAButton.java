/*
 * Builds a compound button from an inflated layout that holds two background containers and a
 * label. The constructor copies the standard android background, text, textSize and textColor XML
 * attributes onto those children. As the pressed and selected states change, the color container
 * is painted with one of two colors that callers set. The child fields are filled only by the
 * two-argument constructor. setPressed hands off to setSelected on release, so the selected state
 * decides the color once a touch ends.
 */
package com.cyvotec.framework.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvotec.framework.c.TextSizeParser;
import com.cyvotec.gwoneui.R;

public class NAButton extends LinearLayout {

    LayoutInflater inflater = null;
    /**
     * Painted with pressedColor or normalColor on every state change, while skinImageBack keeps
     * the background taken from XML.
     */
    LinearLayout skinColorBack;
    LinearLayout skinImageBack;
    TextView textView;

    /**
     * Both colors stay 0, which Android draws as fully transparent, until their setters are
     * called.
     */
    int pressedColor;
    int normalColor;

    @SuppressLint("Recycle")
    public NAButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true makes the inflated views children of this layout, which is why
        // findViewById below can reach them.
        inflater.inflate(R.layout.na_button, this, true);

        skinColorBack = findViewById(R.id.skin_color_back);
        skinImageBack = findViewById(R.id.skin_image_back);
        textView = findViewById(R.id.text);

        try {
            // Each attribute is read first as a resource reference, where -1 means absent or a
            // literal value, then as a raw string; for android:background="#FF0000" the first call
            // gives -1 and parseColor then yields opaque red.
            int r = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
            if(r !=  -1) {
                skinImageBack.setBackgroundResource(r);
            }
            else {
                String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background");
                if(s != null) {
                    // parseColor throws on a string it cannot read, and the catch below then skips
                    // every attribute not yet applied.
                    int color = Color.parseColor(s);
                    skinImageBack.setBackgroundColor(color);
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
                // getDimension already returns pixels for the current display, hence
                // COMPLEX_UNIT_PX; the parsed literal below is applied in pixels as well.
                float fontSize = context.getResources().getDimension(r);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
            else {
                String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
                if(s != null) {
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
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPressedColor(int color) {
        pressedColor = color;
    }

    public void setTextSizeWithUnit(int unit, float size) {
        textView.setTextSize(unit, size);
    }

    public void setNormalColor(int color) {
        normalColor = color;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Releasing falls back to the selected state, so a selected button keeps pressedColor
        // after a touch ends and an unselected one returns to normalColor.
        int color = pressedColor;
        if (pressed) {
            skinColorBack.setBackgroundColor(color);
        }
        else {
            setSelected(isSelected());
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            skinColorBack.setBackgroundColor(pressedColor);
        }
        else {
            skinColorBack.setBackgroundColor(normalColor);
        }
    }

    public NAButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
