/*
 * Unchecked exception that carries a message about a rejected channel value.
 */
package com.talberex.qgbftoy.crsf.exception;

public class InvalidChannelValueException extends RuntimeException {
    public InvalidChannelValueException(String message) {
        super(message);
    }
}
