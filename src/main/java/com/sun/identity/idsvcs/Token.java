/*
 * Wraps one string id. Token_LiteralSerializer writes it as an optional id element and leaves it
 * null when the element is absent.
 */
package com.sun.identity.idsvcs;


public class Token {
    protected java.lang.String id;
    
    public Token() {
    }
    
    public Token(java.lang.String id) {
        this.id = id;
    }
    
    public java.lang.String getId() {
        return id;
    }
    
    public void setId(java.lang.String id) {
        this.id = id;
    }
}
