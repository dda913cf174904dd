/*
 * Holds the description of one identity as a plain JavaBean. It carries a name, a type and a
 * realm, three ListWrapper fields for roles, groups and members, and an array of Attribute values.
 * The no-argument constructor leaves every field null. The full constructor and each setter store
 * the given reference as is, so an Attribute array that is passed in, or returned by
 * getAttributes, is shared with the caller rather than copied.
 */
package com.sun.identity.idsvcs;


public class IdentityDetails {
    /**
     * Fields are protected and each has a getter and a setter. No value is validated, so every
     * field accepts null.
     */
    protected java.lang.String name;
    protected java.lang.String type;
    protected java.lang.String realm;
    protected com.sun.identity.idsvcs.ListWrapper roleList;
    protected com.sun.identity.idsvcs.ListWrapper groupList;
    protected com.sun.identity.idsvcs.ListWrapper memberList;
    protected com.sun.identity.idsvcs.Attribute[] attributes;
    
    public IdentityDetails() {
    }
    
    /**
     * Parameters come in the same order in which the fields are declared.
     */
    public IdentityDetails(java.lang.String name, java.lang.String type, java.lang.String realm, com.sun.identity.idsvcs.ListWrapper roleList, com.sun.identity.idsvcs.ListWrapper groupList, com.sun.identity.idsvcs.ListWrapper memberList, com.sun.identity.idsvcs.Attribute[] attributes) {
        this.name = name;
        this.type = type;
        this.realm = realm;
        this.roleList = roleList;
        this.groupList = groupList;
        this.memberList = memberList;
        this.attributes = attributes;
    }
    
    public java.lang.String getName() {
        return name;
    }
    
    public void setName(java.lang.String name) {
        this.name = name;
    }
    
    public java.lang.String getType() {
        return type;
    }
    
    public void setType(java.lang.String type) {
        this.type = type;
    }
    
    public java.lang.String getRealm() {
        return realm;
    }
    
    public void setRealm(java.lang.String realm) {
        this.realm = realm;
    }
    
    public com.sun.identity.idsvcs.ListWrapper getRoleList() {
        return roleList;
    }
    
    public void setRoleList(com.sun.identity.idsvcs.ListWrapper roleList) {
        this.roleList = roleList;
    }
    
    public com.sun.identity.idsvcs.ListWrapper getGroupList() {
        return groupList;
    }
    
    public void setGroupList(com.sun.identity.idsvcs.ListWrapper groupList) {
        this.groupList = groupList;
    }
    
    public com.sun.identity.idsvcs.ListWrapper getMemberList() {
        return memberList;
    }
    
    public void setMemberList(com.sun.identity.idsvcs.ListWrapper memberList) {
        this.memberList = memberList;
    }
    
    public com.sun.identity.idsvcs.Attribute[] getAttributes() {
        return attributes;
    }
    
    public void setAttributes(com.sun.identity.idsvcs.Attribute[] attributes) {
        this.attributes = attributes;
    }
}
