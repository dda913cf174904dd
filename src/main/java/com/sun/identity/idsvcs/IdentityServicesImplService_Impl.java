/*
 * Creates client stubs for the identity service. The constructor registers the service name, its
 * single port and a type registry built by IdentityServicesImplService_SerializerRegistry. Each
 * request for this port then builds a fresh IdentityServicesImpl_Stub over that port's handler
 * chain. The stub is initialized with the inherited internal type registry before it is handed
 * out.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.encoding.*;
import com.sun.xml.rpc.client.ServiceExceptionImpl;
import com.sun.xml.rpc.util.exception.*;
import com.sun.xml.rpc.soap.SOAPVersion;
import com.sun.xml.rpc.client.HandlerChainImpl;
import javax.xml.rpc.*;
import javax.xml.rpc.encoding.*;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.namespace.QName;

public class IdentityServicesImplService_Impl extends com.sun.xml.rpc.client.BasicService implements IdentityServicesImplService {
    private static final QName serviceName = new QName("http://opensso.idsvcs.identity.sun.com/", "IdentityServicesImplService");
    private static final QName ns1_IdentityServicesImplPort_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "IdentityServicesImplPort");
    /**
     * Both getPort overloads compare against this class to recognize requests for this port's
     * interface.
     */
    private static final Class identityServicesImpl_PortClass = com.sun.identity.idsvcs.IdentityServicesImpl.class;
    
    public IdentityServicesImplService_Impl() {
        super(serviceName, new QName[] {
                        ns1_IdentityServicesImplPort_QNAME
                    },
            new com.sun.identity.idsvcs.IdentityServicesImplService_SerializerRegistry().getRegistry());
        
    }
    
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, java.lang.Class serviceDefInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Both the port name and the interface must match; any other pair goes to the base
            // service. Any failure while building the stub, a JAXRPCException included, is wrapped
            // in a ServiceExceptionImpl.
            if (portName.equals(ns1_IdentityServicesImplPort_QNAME) &&
                serviceDefInterface.equals(identityServicesImpl_PortClass)) {
                return getIdentityServicesImplPort();
            }
        } catch (Exception e) {
            throw new ServiceExceptionImpl(new LocalizableExceptionAdapter(e));
        }
        return super.getPort(portName, serviceDefInterface);
    }
    
    public java.rmi.Remote getPort(java.lang.Class serviceDefInterface) throws javax.xml.rpc.ServiceException {
        try {
            // With no port name given, only the interface is compared.
            if (serviceDefInterface.equals(identityServicesImpl_PortClass)) {
                return getIdentityServicesImplPort();
            }
        } catch (Exception e) {
            throw new ServiceExceptionImpl(new LocalizableExceptionAdapter(e));
        }
        return super.getPort(serviceDefInterface);
    }
    
    public com.sun.identity.idsvcs.IdentityServicesImpl getIdentityServicesImplPort() {
        // Each call builds a new stub with its own handler chain, made from the handlers
        // registered for this port, and an empty role list; stubs are not cached.
        java.lang.String[] roles = new java.lang.String[] {};
        HandlerChainImpl handlerChain = new HandlerChainImpl(getHandlerRegistry().getHandlerChain(ns1_IdentityServicesImplPort_QNAME));
        handlerChain.setRoles(roles);
        com.sun.identity.idsvcs.IdentityServicesImpl_Stub stub = new com.sun.identity.idsvcs.IdentityServicesImpl_Stub(handlerChain);
        try {
            // The stub's serializer fields stay unset until _initialize runs, so it must run
            // before the stub is returned. A JAXRPCException passes through unchanged, and any
            // other failure is wrapped in one.
            stub._initialize(super.internalTypeRegistry);
        } catch (JAXRPCException e) {
            throw e;
        } catch (Exception e) {
            throw new JAXRPCException(e.getMessage(), e);
        }
        return stub;
    }
}
