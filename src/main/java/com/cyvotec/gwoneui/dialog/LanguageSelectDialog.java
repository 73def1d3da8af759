/*
 * Shows the available languages with the current one preselected. On a choice it either hands the
 * chosen language to the listener as action 5 or, without a listener, asks for confirmation. After
 * confirmation it stores the language, clears and saves the login flags and logs out. The
 * constructor builds and shows the dialog itself, and an empty language list shows nothing.
 */
package com.cyvotec.gwoneui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NALanguage;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.helper.SessionManager;

import java.util.List;

public class LanguageSelectDialog extends ListenableDialog {

    Activity activity;

    String[] languageNames = null;
    int selectedIndex = 0;

    public LanguageSelectDialog(Context context, BaseFragment fragment) {
        super(context, fragment);

        // The context must be an Activity, or this cast throws.
        activity = (Activity)context;

        NADataStore.setLocale(activity.getBaseContext());

        List<NALanguage> languageList = NADataStore.getLanguageList();
        if (languageList.size() == 0) {
            return;
        }

        languageNames = new String[languageList.size()];

        for (int idx=0; idx < languageList.size(); idx ++) {
            languageNames[idx] = languageList.get(idx).getName();

            // Entries are matched by code, the last match wins, and index 0 is kept when none
            // matches.
            if (languageList.get(idx).getCode().equals(NAProperties.getCurrLanguage().getCode())) {
                selectedIndex = idx;
            }
        }

        setTitle(activity.getString(R.string.Config_SelectLanguage));
        setIcon(R.drawable.pop_setup);

        setSingleChoiceItems(languageNames, selectedIndex, (dialog, which) -> {
            dialog.dismiss();

            NALanguage language = languageList.get(which);

            // A listener takes over completely, including the check for an unchanged language, so
            // this dialog changes no stored state in that case.
            if (listener != null) {
                listener.onDialogAction(5, language);
            }
            else {
                // Picking the current language again does nothing.
                if (language.getCode().equals(NAProperties.getCurrLanguage().getCode())) {
                    return;
                }

                AlertDialog.Builder builder = new ThemedAlertBuilder(activity);
                builder.setIcon(R.drawable.pop_confirm);
                builder.setTitle(activity.getString(
                        R.string.Login_Language));
                builder.setMessage(activity.getString(
                        R.string.Login_LanguageApplay));

                builder.setPositiveButton(activity.getString(R.string.Yes),
                        (dialog1, which1) -> {
                            // The language is stored first, so the new choice is already in place
                            // when the flags are saved and logout runs.
                            NAProperties.setCurrLanguage(language);

                            NAProperties.setLogin(false);
                            NAProperties.setAutoLogin(false);
                            NAProperties.setAutoLoginFido(false);
                            NAProperties.saveLoginInfo();

                            SessionManager.logout(false);
                        });

                // A null listener still closes the confirmation, since AlertDialog buttons dismiss
                // the dialog on click.
                builder.setNegativeButton(activity.getString(R.string.No), null);

                AlertDialog confirmDialog = builder.create();
                confirmDialog.show();
            }
        });

        setNegativeButton(activity.getString(R.string.Close), (dialog, which) -> {
            dialog.dismiss();
        });

        setOnCancelListener(dialog -> { // neutral operation
        });

        AlertDialog selectDialog = create();
        selectDialog.show();
    }

}
