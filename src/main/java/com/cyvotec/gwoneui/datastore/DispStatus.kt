package com.cyvotec.gwoneui.datastore

/** The screen a view shows; passed to each view as its "status" argument (by name). */
enum class DispStatus {
    none,
    login, loginSetting, login_popup, permission, personal_info_consent, password_exp, m2nd_auth, bio_personal_auth,
    mainTab, tab_home, tab_post, tab_messenger, tab_appstore, tab_menu, tab_goback,
    webBrowser, new_webkit, multi_viewer, error_page, file_send_recv_status,
    mainTab_Settings_AppManage, mainTab_Settings_AppManage_LogShare,
    mainTab_Settings_Push, mainTab_Settings_DoNotDisturb, mainTab_Settings_Fido, mainTab_Settings_LoginInfo,
    mainTab_Settings_Sync, mainTab_Settings_Sync_Setting
}
