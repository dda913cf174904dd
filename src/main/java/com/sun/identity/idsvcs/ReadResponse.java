/*
 * Holds one IdentityDetails result, set through the constructor or set_return and read by
 * get_return; the no-argument constructor leaves it null.
 */
package com.sun.identity.idsvcs;

public class ReadResponse {
    protected IdentityDetails _return;
    
    public ReadResponse() {
    }
    
    public ReadResponse(IdentityDetails _return) {
        this._return = _return;
    }
    
    public IdentityDetails get_return() {
        return _return;
    }
    
    public void set_return(IdentityDetails _return) {
        this._return = _return;
    }
}
