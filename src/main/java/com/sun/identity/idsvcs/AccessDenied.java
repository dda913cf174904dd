/*
 * Exception carrying one text message, which getMessage returns from its own field rather than
 * from the parent exception.
 */
package com.sun.identity.idsvcs;


public class AccessDenied extends com.sun.identity.idsvcs.IdServicesException {
    private java.lang.String message;
    
    
    public AccessDenied(java.lang.String message) {
        this.message = message;
    }
    
    public java.lang.String getMessage() {
        return message;
    }
}
