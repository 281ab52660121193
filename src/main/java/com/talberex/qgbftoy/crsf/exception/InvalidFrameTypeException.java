/*
 * Unchecked exception with no message or fields, for a rejected frame type.
 */
package com.talberex.qgbftoy.crsf.exception;

public class InvalidFrameTypeException extends RuntimeException {
}
