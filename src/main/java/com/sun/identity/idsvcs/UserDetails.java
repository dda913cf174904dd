/*
 * Holds what port.attributes returns in the example: an array of Attribute values, an array of
 * role names and the user's Token. All three are stored without copies or checks.
 */
package com.sun.identity.idsvcs;


public class UserDetails {
    protected com.sun.identity.idsvcs.Attribute[] attributes;
    protected java.lang.String[] roles;
    protected com.sun.identity.idsvcs.Token token;
    
    public UserDetails() {
    }
    
    /**
     * The arrays are kept by reference, so the caller and this object share them; any argument may
     * be null.
     */
    public UserDetails(com.sun.identity.idsvcs.Attribute[] attributes, java.lang.String[] roles, com.sun.identity.idsvcs.Token token) {
        this.attributes = attributes;
        this.roles = roles;
        this.token = token;
    }
    
    public com.sun.identity.idsvcs.Attribute[] getAttributes() {
        return attributes;
    }
    
    public void setAttributes(com.sun.identity.idsvcs.Attribute[] attributes) {
        this.attributes = attributes;
    }
    
    public java.lang.String[] getRoles() {
        return roles;
    }
    
    public void setRoles(java.lang.String[] roles) {
        this.roles = roles;
    }
    
    public com.sun.identity.idsvcs.Token getToken() {
        return token;
    }
    
    public void setToken(com.sun.identity.idsvcs.Token token) {
        this.token = token;
    }
}
