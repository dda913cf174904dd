/*
 * Declares a checked exception that has only a no-argument constructor and no message.
 */
package com.sun.identity.idsvcs;


public class IdServicesException extends java.lang.Exception {
    
    
    public IdServicesException() {
    }
    
}
