/*
 * Holds one user's department and employee record, with company, user, domain and
 * certificate-requirement flags. parseJson fills it from JSON, matching keys to the property names
 * shown here, and the NAObject helpers serialize it back.
 */
package com.cyvotec.gwoneui.datastore

import com.google.gson.Gson

import org.json.JSONObject

/**
 * Department 정보 클래스
 */
class NADepartment : NAObject() {
    var cmpId: String = ""
    var empId: String = ""
    var deptName: String = ""
    var deptId: String = ""
    var additionText: String = ""
    var additionalDomain: String = ""
    var fidoAuthYN: Boolean = false
    var fidoUserAuthYN: Boolean = false
    var bioCertRegRequiredYN: Boolean = false
    var meCertRequiredYN: Boolean = false
    var psnEmailCertUseYN: Boolean = false
    var cmpName: String = ""
    var userId: String = ""
    var empName: String = ""
    var additionlDomain: String = ""
    var additionValue: String = ""
    var bassDeptYn: String = ""
    var bassAfftlsYn: String = ""

    /**
     * Gson builds a fresh instance from the object's text, and each field is then copied onto this
     * one. Keys absent from the JSON therefore reset a field to its default, an empty string or
     * false, while tag is left as it was.
     */
    override fun parseJson(jsonObject: JSONObject) {
        val department = Gson().fromJson(jsonObject.toString(), NADepartment::class.java)
        cmpId = department.cmpId
        empId = department.empId
        deptName = department.deptName
        deptId = department.deptId
        additionText = department.additionText
        additionalDomain = department.additionalDomain
        fidoAuthYN = department.fidoAuthYN
        fidoUserAuthYN = department.fidoUserAuthYN
        bioCertRegRequiredYN = department.bioCertRegRequiredYN
        meCertRequiredYN = department.meCertRequiredYN
        psnEmailCertUseYN = department.psnEmailCertUseYN
        cmpName = department.cmpName
        userId = department.userId
        empName = department.empName
        additionlDomain = department.additionlDomain
        additionValue = department.additionValue
        bassDeptYn = department.bassDeptYn
        bassAfftlsYn = department.bassAfftlsYn
    }

}
