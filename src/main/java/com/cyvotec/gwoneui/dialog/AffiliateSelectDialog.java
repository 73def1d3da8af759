/*
 * Shows a single-choice list of the user's departments, preselecting the one whose id matches the
 * stored department id. On a choice it copies that department's ids and names into the stored
 * properties and reports action 0 to the listener. The constructor builds and shows the dialog
 * itself, and shows nothing when the department list is empty.
 */
package com.cyvotec.gwoneui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.cyvotec.gwoneui.R;
import com.cyvotec.gwoneui.components.BaseFragment;
import com.cyvotec.gwoneui.datastore.NADataStore;
import com.cyvotec.gwoneui.datastore.NADepartment;
import com.cyvotec.gwoneui.datastore.NAProperties;
import com.cyvotec.gwoneui.helper.LogKt;

import java.util.List;

/**
 * 부서 선택 화면
 */
public class AffiliateSelectDialog extends ListenableDialog {

    Context context;

    /**
     * Stays null when there are no departments, since the constructor returns before filling it.
     */
    String[] labels = null;
    int selectedIndex = 0;

    public AffiliateSelectDialog(Context context, BaseFragment fragment) {
        super(context, fragment);

        LogKt.writeLog(31, "UISelectAffiliatesDlg()");

        this.context = context;

        //부서 목록 수신
        List<NADepartment> departmentList = NADataStore.getDepartmentList();
        if (departmentList.size() == 0) { return; }

        labels = new String[departmentList.size()];
        for (int idx=0; idx < departmentList.size(); idx ++) {
            labels[idx] = departmentList.get(idx).getAdditionText();

            // The last matching entry wins; with no match the first entry stays preselected.
            if (departmentList.get(idx).getDeptId().equals(NAProperties.getDeptId())) {
                selectedIndex = idx;
            }
        }

        setTitle(this.context.getString(R.string.Config_DepartmentInfo));
        setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
            dialog.dismiss();

            // which is an index into labels, and labels were filled in list order, so it selects
            // the same department that was shown.
            NADepartment department = departmentList.get(which);
            if(department == null) {
                return;
            }

            NAProperties.setDeptId(department.getDeptId());
            NAProperties.setCmpId(department.getCmpId());
            NAProperties.setDeptName(department.getDeptName());
            NAProperties.setEmpId(department.getEmpId());
            NAProperties.setCmpName(department.getCmpName());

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

    @Override
    public AlertDialog show() {
        return super.show();
    }
}
