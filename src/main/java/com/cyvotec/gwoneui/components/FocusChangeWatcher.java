/*
 * Shows the owning CEditText's clear button while its field has focus and hides it when focus
 * leaves. It passes focus gains, never losses, to the owner's FocusListener if one is set.
 */
package com.cyvotec.gwoneui.components;

import android.view.View;

class FocusChangeWatcher implements View.OnFocusChangeListener {

    final CEditText owner;

    FocusChangeWatcher(CEditText clearableEdit)
    {
        owner = clearableEdit;
    }

    public void onFocusChange(View v, boolean hasFocus)
    {
        if(!hasFocus)
        {
            owner.clearButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            owner.clearButton.setVisibility(View.VISIBLE);
        }
        if(hasFocus && owner.focusListener != null)
        {
            owner.focusListener.onFocusChanged(owner, hasFocus);
        }
    }
}
