/*
 * Form field pair whose name and value cannot be changed from outside after construction. Equality
 * and hash use both parts, so two pairs with the same name but different values are not equal.
 */
package com.cyvotec.gwoneui.http

class NameValuePair(private var name: String, private var value: String) {

    public fun getName() = name
    public fun getValue() = value

    override fun equals(other: Any?): Boolean {
        return (this === other ||
                ((other is NameValuePair) &&
                        name == other.name &&
                        value == other.value))
    }

    override fun hashCode(): Int = 31 * name.hashCode() + value.hashCode()

    override fun toString(): String {
        return "NewNameValuePair(name=$name, value=$value)"
    }
}
