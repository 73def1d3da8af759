/*
 * AlertDialog builder that applies the AppCompat light alert dialog style unless a theme resource
 * is passed to the second constructor.
 */
package com.cyvotec.gwoneui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.cyvotec.gwoneui.R;

public class ThemedAlertBuilder extends AlertDialog.Builder {

    public ThemedAlertBuilder(Context context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
    }

    public ThemedAlertBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

}
