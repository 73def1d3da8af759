package com.cyvotec.naonpasslib.fido.datastore

import com.cyvotec.naonpasslib.fido.AuthenticatorInfo

/**
 * @class   EmpSaveMethod
 * @brief   인증 데이터를 사용자(empId)별로 저장: DomainSaveMethod's store, keyed by employee and
 *          authenticator without the groupware domain.
 */
class EmpSaveMethod : DomainSaveMethod() {

    override fun getUserAAIDKey(info: AuthenticatorInfo): String {
        return info.empId + info.aaID
    }
}
