/*
 * Exception that stores its own message and returns it from getMessage instead of the inherited
 * one.
 */
package com.sun.identity.idsvcs;

public class ObjectNotFound extends IdServicesException {
    private String message;

    public ObjectNotFound(String message) {
        this.message = message;
    }
    public String getMessage() {
        return message;
    
    }
  
}
