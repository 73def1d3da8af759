/*
 * Login screen layouts; a failed second-factor result switches to login.
 */
package com.cyvotec.gwoneui.datastore

enum class LoginMainViewType {
    launcher, login
}
