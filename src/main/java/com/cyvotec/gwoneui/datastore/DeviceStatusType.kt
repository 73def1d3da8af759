package com.cyvotec.gwoneui.datastore

/** The push device status sent to and read from the push server (deviceStatus). */
enum class DeviceStatusType(val value: String) {
    use("USE"), stop("STOP")
}
