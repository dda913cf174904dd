/*
 * Carries no data; its serializer writes and expects an empty element.
 */
package com.sun.identity.idsvcs;


public class LogResponse {
    
    public LogResponse() {
    }
}
