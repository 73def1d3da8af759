/*
 * Five error kinds, from network and server failures to disconnection.
 */
package com.cyvotec.gwoneui.datastore

enum class ErrorPageStatus {
    network_error, server_error, webpage_error, other_error, net_disconnect_error
}
