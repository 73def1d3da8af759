package com.cyvotec.gwoneui.datastore

//데이터 클래스는 equals(), toString(), copy() 과 같은 객체의 공통 함수를 제공한다.
data class LoginInfo(
    var gwMobilePushDomain: String = "",
    var gwMobileDomain: String = "",
    var userId: String = "",
    var password: String = "",
    var empId: String = "",
    var cmpId: String = "",
    var deptId: String = "",
    var skinColorIndex: Int = 0,
    var autoLogin: Boolean = false,
    var startScreenIndex: Int = 0,
    var shortcutScreenIndex: Int = 0,
    var gwLoginMethod: String = "",
    var deptName: String = "",
    var cmpName: String = "",
    var autoLoginFido: Boolean = false
)
