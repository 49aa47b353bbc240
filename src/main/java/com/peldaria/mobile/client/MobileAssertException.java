/*
 * A checked exception with an optional message, held here rather than in the superclass; null when
 * none is given.
 */
package com.peldaria.mobile.client;

public class MobileAssertException extends Exception {
    
    private String message = null;
    
    public MobileAssertException() {
    }
    
    public MobileAssertException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
    
}
