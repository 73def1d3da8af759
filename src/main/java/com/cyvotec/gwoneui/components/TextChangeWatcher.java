package com.cyvotec.gwoneui.components;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows or hides CEditText's clear button as the text changes.
 */
class TextChangeWatcher implements TextWatcher {

    final CEditText owner;

    TextChangeWatcher(CEditText clearableEdit)
    {
        owner = clearableEdit;
    }

    public void afterTextChanged(Editable editable)
    {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        int length = owner.editText.getText().toString().length();
        // During onTextChanged the field already holds s, so the sum is above 0 only for non-empty
        // text. Non-empty text in an unfocused field leaves visibility unchanged.
        if(length + s.length() > 0)
        {
            if(owner.editText.isFocused())
            {
                owner.clearButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            owner.clearButton.setVisibility(View.INVISIBLE);
        }
    }
}
