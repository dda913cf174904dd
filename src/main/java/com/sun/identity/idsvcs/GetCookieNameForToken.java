/*
 * Request bean with no fields and only a no-argument constructor.
 */
package com.sun.identity.idsvcs;


public class GetCookieNameForToken {
    
    public GetCookieNameForToken() {
    }
}
