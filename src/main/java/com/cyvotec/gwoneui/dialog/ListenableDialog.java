/*
 * Base builder for the selection dialogs that adopts the given fragment as listener only when it
 * implements DialogListener; otherwise listener stays null, so subclasses check it before each
 * callback.
 */
package com.cyvotec.gwoneui.dialog;

import android.content.Context;

import com.cyvotec.gwoneui.components.BaseFragment;

public class ListenableDialog extends ThemedAlertBuilder {

    protected DialogListener listener = null;

    public ListenableDialog(Context context, BaseFragment fragment) {
        super(context);

        if(fragment != null) {
            if (fragment instanceof DialogListener) {
                this.listener = (DialogListener) fragment;
            }
        }
    }

    public void clearListener(DialogListener listener) {
        this.listener = null;
    }

}
