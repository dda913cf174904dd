/*
 * Declares the remote operations of the identity service: writing a log entry with two tokens,
 * fetching user attributes, reading an identity's details, and looking up cookie names. Because
 * the interface extends Remote, every method also declares RemoteException next to its service
 * faults, so callers must handle transport failures as well as service errors.
 */
package com.sun.identity.idsvcs;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IdentityServicesImpl extends Remote {
    public LogResponse log(com.sun.identity.idsvcs.Token token, com.sun.identity.idsvcs.Token token0, java.lang.String java_lang_String, java.lang.String java_lang_String0) throws com.sun.identity.idsvcs.AccessDenied, com.sun.identity.idsvcs.TokenExpired, com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException;

    public com.sun.identity.idsvcs.UserDetails attributes(java.lang.String[] java_lang_String, com.sun.identity.idsvcs.Token token, java.lang.Boolean java_lang_Boolean) throws com.sun.identity.idsvcs.TokenExpired, com.sun.identity.idsvcs.GeneralFailure, com.sun.identity.idsvcs.AccessDenied, java.rmi.RemoteException;

    public java.lang.String getCookieNameForToken() throws com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException;

    public java.lang.String[] getCookieNamesToForward() throws com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException;

    /**
     * read declares the widest set of faults: it adds ObjectNotFound, NeedMoreCredentials and
     * IdServicesException to the AccessDenied, TokenExpired and GeneralFailure faults that the
     * other token-taking calls declare.
     */
    public com.sun.identity.idsvcs.IdentityDetails read(java.lang.String java_lang_String, com.sun.identity.idsvcs.Attribute[] attributes, com.sun.identity.idsvcs.Token token) throws com.sun.identity.idsvcs.AccessDenied, com.sun.identity.idsvcs.GeneralFailure, com.sun.identity.idsvcs.ObjectNotFound, com.sun.identity.idsvcs.TokenExpired, com.sun.identity.idsvcs.NeedMoreCredentials, com.sun.identity.idsvcs.IdServicesException, java.rmi.RemoteException;
}
