/*
 * Request bean holding attribute names, a subject Token and a refresh flag, each settable through
 * the constructor or a setter.
 */
package com.sun.identity.idsvcs;


public class AttributesRequest {
    /**
     * Read from XML as an empty array, not null, when no attributeNames element is present.
     */
    protected java.lang.String[] attributeNames;
    protected com.sun.identity.idsvcs.Token subject;
    /**
     * Boxed so that it can be null, which makes the serializer leave the refresh element out
     * entirely.
     */
    protected java.lang.Boolean refresh;
    
    public AttributesRequest() {
    }
    
    public AttributesRequest(java.lang.String[] attributeNames, com.sun.identity.idsvcs.Token subject, java.lang.Boolean refresh) {
        this.attributeNames = attributeNames;
        this.subject = subject;
        this.refresh = refresh;
    }
    
    public java.lang.String[] getAttributeNames() {
        return attributeNames;
    }
    
    public void setAttributeNames(java.lang.String[] attributeNames) {
        this.attributeNames = attributeNames;
    }
    
    public com.sun.identity.idsvcs.Token getSubject() {
        return subject;
    }
    
    public void setSubject(com.sun.identity.idsvcs.Token subject) {
        this.subject = subject;
    }
    
    public java.lang.Boolean getRefresh() {
        return refresh;
    }
    
    public void setRefresh(java.lang.Boolean refresh) {
        this.refresh = refresh;
    }
}
