package com.cyvotec.naonpasslib.fido.datastore;

/**
 * The requests NAAppPassActivity runs; each action string is the Intent action that starts it.
 */
public enum FIDO_ACTION {
    register("com.cyvotec.naonpasslib.action.REGISTER"),
    authentication("com.cyvotec.naonpasslib.action.AUTHENTICATION"),
    deregister("com.cyvotec.naonpasslib.action.DEREGISTER"),
    authenticationForPC("com.cyvotec.naonpasslib.action.AUTHENTICATION_PC");

    public final String action;

    FIDO_ACTION(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
