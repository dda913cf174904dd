/*
 * Response bean wrapping one UserDetails result; because return cannot be a Java identifier, the
 * field and its accessors use _return.
 */
package com.sun.identity.idsvcs;


public class AttributesResponse {
    protected com.sun.identity.idsvcs.UserDetails _return;
    
    public AttributesResponse() {
    }
    
    public AttributesResponse(com.sun.identity.idsvcs.UserDetails _return) {
        this._return = _return;
    }
    
    public com.sun.identity.idsvcs.UserDetails get_return() {
        return _return;
    }
    
    public void set_return(com.sun.identity.idsvcs.UserDetails _return) {
        this._return = _return;
    }
}
