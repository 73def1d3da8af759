package com.cyvotec.gwoneui.datastore

/** The stored login method (NAProperties.gwLoginMethod holds its name). */
enum class LoginMethodType {
    idpw, bio_fingerprint, bio_passcode, bio_pattern
}
