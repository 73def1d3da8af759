package com.cyvotec.naonpasslib.fido.datastore;

/**
 * How local FIDO data is keyed: per employee (EmpSaveMethod) or per groupware domain and employee
 * (DomainSaveMethod).
 */
public enum FIDO_VERSION {
    EMPID,
    DOMAIN
}
