/*
 * Exception holding one text message in its own field, which getMessage returns instead of the
 * parent's message.
 */
package com.sun.identity.idsvcs;


public class GeneralFailure extends com.sun.identity.idsvcs.IdServicesException {
    private java.lang.String message;
    
    
    public GeneralFailure(java.lang.String message) {
        this.message = message;
    }
    
    public java.lang.String getMessage() {
        return message;
    }
}
