/*
 * Mutable name-and-values pair whose values array is stored by reference, not copied, so callers
 * that share the array see each other's changes.
 */
package com.sun.identity.idsvcs;


public class Attribute {
    protected java.lang.String name;
    /**
     * Deserialization sets this to an empty array, not null, when no values element is present.
     */
    protected java.lang.String[] values;
    
    public Attribute() {
    }
    
    public Attribute(java.lang.String name, java.lang.String[] values) {
        this.name = name;
        this.values = values;
    }
    
    public java.lang.String getName() {
        return name;
    }
    
    public void setName(java.lang.String name) {
        this.name = name;
    }
    
    public java.lang.String[] getValues() {
        return values;
    }
    
    public void setValues(java.lang.String[] values) {
        this.values = values;
    }
}
