/*
 * Unchecked exception with no message or fields, for a rejected device address.
 */
package com.talberex.qgbftoy.crsf.exception;

public class InvalidDevAddressException extends RuntimeException {
}
