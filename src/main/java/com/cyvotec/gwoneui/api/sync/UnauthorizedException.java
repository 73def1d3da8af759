/*
 * Unchecked exception that request throws when the server answers HTTP 401.
 */
package com.cyvotec.gwoneui.api.sync;

public class UnauthorizedException extends IllegalArgumentException {
}
