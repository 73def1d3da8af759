/*
 * Shows a simple dialog put together by a builder. The builder collects texts from resources and
 * the cancelable flag. onCreate then inflates the layout, fills the title and message, and wires
 * both buttons to their listener slots. The click handler reads a slot only when a click happens,
 * so a listener set after build, or even after show, still takes effect.
 */
package com.cyvotec.naonpasslib.fido.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyvotec.naonpasslib.R;

/**
 * A title, a message and one or two buttons. Each button only dismisses until setButtonListener
 * gives it a listener; button 1 shows only when it has a label.
 */
public class NAPassDialog extends Dialog {
    private final CharSequence title;
    private final CharSequence message;
    private final CharSequence[] labels;
    /**
     * One slot per button, indexed like buttons; a null slot makes the click dismiss.
     */
    private final View.OnClickListener[] listeners = new View.OnClickListener[2];
    private final Button[] buttons = new Button[2];

    private NAPassDialog(Builder builder) {
        super(builder.context);
        title = builder.title;
        message = builder.message;
        labels = builder.labels;
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.na_pass_dialog);

        TextView titleView = findViewById(R.id.na_pass_dialog_title);
        TextView messageView = findViewById(R.id.na_pass_dialog_message);
        titleView.setText(title);
        // A builder that never called setTitle leaves title null, which collapses the title row.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        messageView.setText(message);

        buttons[0] = findViewById(R.id.na_pass_dialog_button0);
        buttons[1] = findViewById(R.id.na_pass_dialog_button1);
        for (int i = 0; i < 2; i++) {
            // A final copy of i, so each lambda keeps its own button's index.
            final int index = i;
            buttons[i].setText(labels[i]);
            // Button 0 always has a label, the OK default or setlabel0's text, so it always shows;
            // button 1 is null until setlabel1 runs.
            buttons[i].setVisibility(labels[i] == null ? View.GONE : View.VISIBLE);
            buttons[i].setOnClickListener(v -> {
                if (listeners[index] != null) {
                    listeners[index].onClick(v);
                } else {
                    dismiss();
                }
            });
        }
    }

    /**
     * index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void setButtonListener(int index, View.OnClickListener listener) {
        listeners[index] = listener;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private final CharSequence[] labels = new CharSequence[2];
        /**
         * Defaults to cancelable; the dialog's constructor passes this to Dialog.setCancelable.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
            // The platform OK text is the default, so a dialog built with no labels still has one
            // button that dismisses.
            labels[0] = context.getText(android.R.string.ok);
        }

        public Builder setTitle(int resId) {
            title = context.getText(resId);
            return this;
        }

        public Builder setMessage(int resId) {
            message = context.getText(resId);
            return this;
        }

        public Builder setMessage(CharSequence text) {
            message = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setlabel0(int resId) {
            labels[0] = context.getText(resId);
            return this;
        }

        public Builder setlabel1(int resId) {
            labels[1] = context.getText(resId);
            return this;
        }

        public NAPassDialog build() {
            return new NAPassDialog(this);
        }
    }
}
