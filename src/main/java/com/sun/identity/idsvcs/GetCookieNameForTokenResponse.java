/*
 * Response bean holding one string result; because return is reserved in Java, the field is named
 * _return.
 */
package com.sun.identity.idsvcs;


public class GetCookieNameForTokenResponse {
    protected java.lang.String _return;
    
    public GetCookieNameForTokenResponse() {
    }
    
    public GetCookieNameForTokenResponse(java.lang.String _return) {
        this._return = _return;
    }
    
    public java.lang.String get_return() {
        return _return;
    }
    
    public void set_return(java.lang.String _return) {
        this._return = _return;
    }
}
