package com.cyvotec.naonpasslib.fido.fragment

/**
 * Runs a second after a repeat drawing that did not match the first: clears it for another try,
 * keeping the message with the count of failures.
 */
internal typealias PatternRegErrorDelay = PatternAuthErrorDelay
