package com.galdevo.galdevo;

/**
 * Thrown by ClientTcp.receiveData when a client does not answer in time.
 */
public class MyException extends Exception {
    public MyException(String message) {
        super(message);
    }
}
