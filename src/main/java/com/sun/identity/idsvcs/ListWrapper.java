/*
 * Holds an array of strings for the SOAP layer. ListWrapper_LiteralSerializer writes each entry as
 * one elements element and reads them back.
 */
package com.sun.identity.idsvcs;


public class ListWrapper {
    protected java.lang.String[] elements;
    
    public ListWrapper() {
    }
    
    public ListWrapper(java.lang.String[] elements) {
        this.elements = elements;
    }
    
    public java.lang.String[] getElements() {
        return elements;
    }
    
    public void setElements(java.lang.String[] elements) {
        this.elements = elements;
    }
}
