package com.cyvotec.naonpasslib.fido.fragment

/**
 * Runs a second after the first drawing of a new pattern: clears it for the repeat drawing, keeping
 * the message that asks for it.
 */
internal typealias PatternRegRetryDelay = PatternAuthErrorDelay
