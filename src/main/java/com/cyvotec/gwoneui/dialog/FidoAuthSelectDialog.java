/*
 * Shows a non-cancelable list of the login methods a user may pick. It has one entry for each of
 * three recognized codes found in the given list, in fixed order, followed by an ID and password
 * entry that is always last. The stored login method decides the preselected entry. A choice
 * updates the stored mode and method and reports action 8 for ID/PW or 6 for a code, and Close
 * reports 7.
 */
package com.cyvotec.gwoneui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.datastore.ConstDefine;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NAProperties;

import java.util.Arrays;
import java.util.List;

/**
 * 로그인 방식을 선택하는 화면이다.
 * 지문, 패턴, PIN, ID/비밀번호 중 사용 가능한 목록을 표시하고 선택한다.
 */

public class FidoAuthSelectDialog  extends ListenableDialog {

    String[] labels = null;
    String[] values = null;
    int selectedIndex = 0;

    public FidoAuthSelectDialog(Context context, BaseFragment fragment, List<String> authLoginList) {
        super(context, fragment);

        NADataStore.setLocale(context);

        setCancelable(false);

        // Sized one past the input so the ID/PW entry always fits: only three codes are recognized
        // and each is added at most once, so no more than size plus one slots are filled.
        labels = new String[authLoginList.size() + 1];
        values = new String[authLoginList.size() + 1];

        int arrayIndex = 0;
        String currentLoginType = NAProperties.getGwLoginMethod();

        if (authLoginList.contains("0000#0002")) {
            labels[arrayIndex] = context.getString(R.string.fido_authenticator_fp);
            values[arrayIndex] = "0000#0002";
            arrayIndex = arrayIndex + 1;
        }
        if (authLoginList.contains("0000#0008")) {
            labels[arrayIndex] = context.getString(R.string.fido_authenticator_pattern);
            values[arrayIndex] = "0000#0008";
            arrayIndex = arrayIndex + 1;
        }
        if (authLoginList.contains("0000#0004")) {
            labels[arrayIndex] = context.getString(R.string.fido_authenticator_pin);
            values[arrayIndex] = "0000#0004";
            arrayIndex = arrayIndex + 1;
        }
        labels[arrayIndex] = context.getString(R.string.fido_authenticator_id_pw);
        values[arrayIndex] = "";
        // Trims the unused tail; for a list of ["0000#0004", "other"] the arrays start with three
        // slots, get the 0000#0004 entry at 0 and the empty ID/PW value at 1, and end with length
        // 2.
        labels = Arrays.copyOf(labels, arrayIndex + 1);
        values = Arrays.copyOf(values, arrayIndex + 1);

        for (int idx=0; idx<values.length; idx++) {
            // An empty stored method matches the ID/PW entry; a method not in the list leaves the
            // first entry selected.
            if (values[idx].equals(currentLoginType)) {
                selectedIndex = idx;
                break;
            }
        }

        setTitle(context.getString(R.string.fido_login_select_dialog));
        setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
            dialog.dismiss();

            // The empty value marks the ID/PW entry, so the stored method is cleared rather than
            // set to a code.
            if (TextUtils.isEmpty(values[which])) { // ID/PW 선택
                NAProperties.setFidoSelectInit(ConstDefine.FidoMode.ID_PW);
                NAProperties.setGwLoginMethod("");
                if (listener != null) {
                    listener.onDialogAction(8, null);
                }
            } else {
                NAProperties.setFidoSelectInit(ConstDefine.FidoMode.BIOMETRICS);
                NAProperties.setGwLoginMethod(values[which]);
                // Only the code branch sets the automatic login flag; the ID/PW branch leaves it
                // as it was.
                NAProperties.setAutoLoginFido(true);
                if (listener != null) {
                    listener.onDialogAction(6, null);
                }
            }
        });

        setNegativeButton(context.getString(R.string.Close), (dialog, which) -> {
            dialog.dismiss();

            if (listener != null) {
                listener.onDialogAction(7, null);
            }
        });

        AlertDialog selectDialog = create();
        selectDialog.show();
    }

}
