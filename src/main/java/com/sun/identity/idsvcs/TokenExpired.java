/*
 * Exception that keeps its message in its own field and returns it from getMessage.
 */
package com.sun.identity.idsvcs;

public class TokenExpired extends IdServicesException {

   private String message;

    public TokenExpired(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    
    }
}
