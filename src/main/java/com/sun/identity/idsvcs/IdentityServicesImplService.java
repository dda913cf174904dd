/*
 * Declares the client service interface whose single method yields an IdentityServicesImpl port.
 */
package com.sun.identity.idsvcs;

import javax.xml.rpc.*;

public interface IdentityServicesImplService extends javax.xml.rpc.Service {
    public com.sun.identity.idsvcs.IdentityServicesImpl getIdentityServicesImplPort() throws ServiceException;
}
