package com.calbeto.communication.exception;

/** Thrown when a method is handed a parameter it cannot use.
 *
 */
public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
