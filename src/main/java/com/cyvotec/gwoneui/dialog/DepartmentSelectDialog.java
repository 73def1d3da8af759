/*
 * Lets the user pick a department and, when it differs from the stored one, asks for confirmation
 * before switching. Picking the current department closes the list with no effect. Any other pick
 * opens a non-cancelable yes/no dialog and notifies the listener with action 0 at once, before the
 * answer. Yes runs switchDepartment, which copies the chosen department's ids and authentication
 * flags into the stored properties, clears and saves the login flags and calls logout.
 */
package com.cyvotec.gwoneui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NADepartment;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.helper.LogKt;
import com.cyvotec.gwoneui.helper.SessionManager;

import java.util.List;

public class DepartmentSelectDialog extends ListenableDialog {

    Context context;

    String[] labels = null;
    int selectedIndex = 0;

    public DepartmentSelectDialog(Context context, BaseFragment fragment) {
        super(context, fragment);

        this.context = context;

        //부서 목록 수신
        List<NADepartment> departmentList = NADataStore.getDepartmentList();
        // An empty list returns before any dialog is set up, so nothing is shown.
        if (departmentList.size() == 0) { return; }

        labels = new String[departmentList.size()];
        for (int idx=0; idx < departmentList.size(); idx ++) {
            labels[idx] = departmentList.get(idx).getAdditionText();

            // Preselects the last department whose id matches the stored one, or the first if none
            // does.
            if (departmentList.get(idx).getDeptId().equals(NAProperties.getDeptId())) {
                selectedIndex = idx;
            }
        }

        setTitle(this.context.getString(R.string.Config_DepartmentInfo));
        setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
            dialog.dismiss();

            NADepartment dept = departmentList.get(which);

            if (NAProperties.getDeptId().equals(dept.getDeptId())) {
                return;
            }

            // The confirm dialog is shown and the listener call below runs right away, not after
            // the user answers.
            showReloginDialog(dept);

            if(listener != null) {
                listener.onDialogAction(0, null);
            }
        });

        setNegativeButton(this.context.getString(R.string.Close), (dialog, which) -> {
            dialog.dismiss();
        });

        setOnCancelListener(dialog -> { // neutral operation
        });

        super.show();
    }

    private void showReloginDialog(final NADepartment dept) {
        final Context ctx = this.context;
        final Resources res = ctx.getResources();
        AlertDialog.Builder builder = new ThemedAlertBuilder(ctx);
        builder.setTitle(res.getString(R.string.Config_SetRelogin));
        // Not cancelable, so only Yes or No closes it and the switch happens only through Yes.
        builder.setCancelable(false);
        builder.setMessage(res.getString(R.string.login_info_select_dept));
        builder.setPositiveButton(res.getString(R.string.Yes),
                (dialog, which) -> {
                    switchDepartment(dept, dialog, which);
                });
        builder.setNegativeButton(res.getString(R.string.No),
                (dialog, which) -> {
                    dialog.dismiss();
                });
        builder.create().show();
    }

    /**
     * 부서 목록중에서 설정한 부서ID와 같은 부서를 찾아
     * NAProperties에 로그인에 필요한 정보를 저장하고 로그인 상태를 해제한다.
     * @param department 부서 정보
     */
    static void switchDepartment(final NADepartment department,
                                 final DialogInterface dialog, final int id) {
        //NADataStore.DepartmentList 가 갖고 있는 부서 정보 중에서 설정한 부서ID와 같은 아이디를 찾아서 그 부서 정업을 NAProperties 넣는 과정
        List<NADepartment> departmentList = NADataStore.getDepartmentList();
        // The chosen department is matched again by id in the current list and its fields are
        // copied from that entry; if no entry matches, the stored ids and flags keep their old
        // values.
        for (int i = 0; i < departmentList.size(); i++) {
            NADepartment dept = departmentList.get(i);

            if (department.getDeptId().equals(dept.getDeptId())) {
                LogKt.writeLog(31, "새로 설정된 부서 ID = " + dept.getDeptId());
                NAProperties.setDeptId(dept.getDeptId());
                NAProperties.setCmpId(dept.getCmpId());
                NAProperties.setEmpId(dept.getEmpId());
                NAProperties.setFidoAuthYN(dept.getFidoAuthYN());
                NAProperties.setUserAuthYN(dept.getFidoUserAuthYN());
                NAProperties.setBioCertRegRequiredYN(dept.getBioCertRegRequiredYN());
                NAProperties.setMeCertRequiredYN(dept.getMeCertRequiredYN());
                break;
            }
        }

        // Login flags are cleared and saved whether or not a match was found, and saving comes
        // before logout so the cleared state is persisted first.
        NAProperties.setLogin(false);
        NAProperties.setAutoLogin(false);
        NAProperties.setAutoLoginFido(false);
        NAProperties.saveLoginInfo();

        SessionManager.logout(false);
    }

    @Override
    public AlertDialog show() {
        return super.show();
    }
}
