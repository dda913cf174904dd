/*
 * Declares the remote interface of the identity service, whose five calls log a message under a
 * subject token, fetch a user's attributes, report the cookie name that carries a token and the
 * cookie names to forward, and read an identity's details. Each method declares RemoteException,
 * as java.rmi.Remote requires, plus its own service faults.
 */
package com.sun.identity.idsvcs;

public interface IdentityServicesImpl extends java.rmi.Remote {

    public com.sun.identity.idsvcs.LogResponse log(com.sun.identity.idsvcs.Token subjectToken, com.sun.identity.idsvcs.Token resourceToken, java.lang.String expirydate, java.lang.String log) throws com.sun.identity.idsvcs.TokenExpired, com.sun.identity.idsvcs.GeneralFailure, com.sun.identity.idsvcs.AccessDenied, java.rmi.RemoteException;

    public com.sun.identity.idsvcs.UserDetails attributes(java.lang.String[] attributeNames, com.sun.identity.idsvcs.Token resourceToken, java.lang.Boolean refresh) throws com.sun.identity.idsvcs.AccessDenied, com.sun.identity.idsvcs.GeneralFailure, com.sun.identity.idsvcs.TokenExpired, java.rmi.RemoteException;

    public java.lang.String getCookieNameForToken() throws com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException;

    public java.lang.String[] getCookieNamesToForward() throws com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException;

    /**
     * read declares the widest fault list of the five methods, and it is the only one that adds
     * NeedMoreCredentials, ObjectNotFound and IdServicesException.
     */
    public com.sun.identity.idsvcs.IdentityDetails read(java.lang.String name, com.sun.identity.idsvcs.Attribute[] credentials, com.sun.identity.idsvcs.Token resourceToken) throws com.sun.identity.idsvcs.AccessDenied, com.sun.identity.idsvcs.IdServicesException, com.sun.identity.idsvcs.TokenExpired, com.sun.identity.idsvcs.NeedMoreCredentials, com.sun.identity.idsvcs.ObjectNotFound, com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException;
}
