/*
 * Mutable holder for one string value, null until set.
 */
package com.cyvotec.gwoneui.webkit;

public class ParamHolder {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
