/*
 * A composite input view that inflates a layout holding an EditText and a clear button and finds
 * both by id. The button starts invisible. FocusChangeWatcher and TextChangeWatcher read the
 * package-private fields editText, clearButton and focusListener to show or hide it as focus and
 * text change. Clicking the button empties the field. The public setters and getters pass straight
 * through to the inner EditText. Callers reach focus gains through setFocusListener.
 */
package com.cyvotec.gwoneui.components;

import android.content.Context;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.cyvotec.gwoneui.R;

public class CEditText extends RelativeLayout {

    /**
     * Package-private so the watcher classes in this package can change the button's visibility
     * and read the text directly.
     */
    Button clearButton;
    EditText editText;
    LayoutInflater inflater;

    public interface FocusListener {
        void onFocusChanged(CEditText ce, boolean hasFocus);
    }
    /**
     * Stays null until setFocusListener is called; FocusChangeWatcher checks for null before
     * calling it.
     */
    FocusListener focusListener;

    public CEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this layout, which lets
        // the findViewById calls below find them.
        inflater.inflate(R.layout.org_customedit, this, true);

        RelativeLayout root = findViewById(R.id.clearable_edit_root);
        editText = findViewById(R.id.clearable_edit);
        clearButton = findViewById(R.id.clearable_button_clear);
        clearButton.setBackgroundResource(R.drawable.edittext_del);

        // Hidden at first; it appears only once the field gains focus or text is typed while the
        // field is focused.
        clearButton.setVisibility(View.INVISIBLE);
        // The view-state mechanism will not save or restore this field's text, so callers must set
        // it again themselves after recreation.
        editText.setSaveEnabled(false);

        clearButton.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Emptying the text fires TextChangeWatcher, which sees zero length and
                        // hides the button again.
                        editText.setText("");
                    }
                });

        editText.addTextChangedListener(new TextChangeWatcher(this));
        editText.setOnFocusChangeListener(new FocusChangeWatcher(this));
    }

    /**
     * Uses the inner EditText's window token with no flags to close the soft keyboard for that
     * window.
     */
    public void hideKeyboard(Context context) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    /**
     * Replaces any earlier listener; passing null turns the callback off.
     */
    public void setFocusListener(FocusListener callback) {
        focusListener = callback;
    }

    // 입력창 패딩 설정
    public void setInnerPadding(int left, int top, int right, int bottom) {
        editText.setPadding(left, top, right, bottom);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setPasswordMode() {
        // Masks only the displayed characters; getText still returns the plain text.
        editText.setTransformationMethod(new PasswordTransformationMethod());
    }

    public void setSingleLine(boolean singleLine) {
        editText.setSingleLine(singleLine);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Requesting focus first also makes the clear button visible through FocusChangeWatcher.
     */
    public void showKeyboard(Context context) {
        editText.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            imm.showSoftInputFromInputMethod(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
        }
    }
}
