/*
 * Whether a running FIDO registration began at login or in settings.
 */
package com.cyvotec.gwoneui.datastore

enum class FidoStatus {
    login, settings
}
