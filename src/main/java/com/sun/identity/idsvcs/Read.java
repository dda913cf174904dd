/*
 * Bundles the values of a read request: the name of the identity, an array of Attribute values and
 * an admin Token. This matches what the example passes to port.read. Each value is held as given
 * and may be null.
 */
package com.sun.identity.idsvcs;


public class Read {
    protected java.lang.String name;
    protected com.sun.identity.idsvcs.Attribute[] attributes;
    protected com.sun.identity.idsvcs.Token admin;
    
    public Read() {
    }
    
    /**
     * Keeps the caller's array itself, so later changes to its entries show through getAttributes.
     */
    public Read(java.lang.String name, com.sun.identity.idsvcs.Attribute[] attributes, com.sun.identity.idsvcs.Token admin) {
        this.name = name;
        this.attributes = attributes;
        this.admin = admin;
    }
    
    public java.lang.String getName() {
        return name;
    }
    
    public void setName(java.lang.String name) {
        this.name = name;
    }
    
    public com.sun.identity.idsvcs.Attribute[] getAttributes() {
        return attributes;
    }
    
    public void setAttributes(com.sun.identity.idsvcs.Attribute[] attributes) {
        this.attributes = attributes;
    }
    
    public com.sun.identity.idsvcs.Token getAdmin() {
        return admin;
    }
    
    public void setAdmin(com.sun.identity.idsvcs.Token admin) {
        this.admin = admin;
    }
}
