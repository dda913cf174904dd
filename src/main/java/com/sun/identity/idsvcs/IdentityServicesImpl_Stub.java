/*
 * Implements the client side of the identity service's five operations over SOAP with literal body
 * elements. Each public method builds a request wrapper from its arguments, tags the request with
 * an operation code and sends it to the address held in ENDPOINT_ADDRESS_PROPERTY. It then unwraps
 * the response object left in the call state. While the reply is parsed, _readFirstBodyElement and
 * _readBodyFaultElement read that code back to pick the matching response or fault serializer. The
 * opcode constants, the public methods and both switches must therefore stay in step. _initialize
 * must run before any call, because it fills every literal serializer field these paths use.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.server.http.MessageContextProperties;
import com.sun.xml.rpc.streaming.*;
import com.sun.xml.rpc.encoding.*;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.encoding.soap.SOAP12Constants;
import com.sun.xml.rpc.encoding.literal.*;
import com.sun.xml.rpc.soap.streaming.*;
import com.sun.xml.rpc.soap.message.*;
import com.sun.xml.rpc.soap.SOAPVersion;
import com.sun.xml.rpc.soap.SOAPEncodingConstants;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;
import javax.xml.namespace.QName;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.lang.reflect.*;
import java.lang.Class;
import com.sun.xml.rpc.client.SenderException;
import com.sun.xml.rpc.client.*;
import com.sun.xml.rpc.client.http.*;
import javax.xml.rpc.handler.*;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.soap.SOAPFaultException;

/**
 * StubBase supplies _start, _send, _getProperty, _setProperty and _handlerChain, which every
 * operation method here relies on.
 */
public class IdentityServicesImpl_Stub
    extends com.sun.xml.rpc.client.StubBase
    implements com.sun.identity.idsvcs.IdentityServicesImpl {
    
    
    
    /*
     *  public constructor
     */
    public IdentityServicesImpl_Stub(HandlerChain handlerChain) {
        // The endpoint property gets a fixed initial string here. Every operation reads
        // ENDPOINT_ADDRESS_PROPERTY at send time, so callers choose the server by setting that
        // property on the stub before invoking.
        super(handlerChain);
        _setProperty(ENDPOINT_ADDRESS_PROPERTY, "REPLACE_WITH_ACTUAL_URL");
    }
    
    
    /*
     *  implementation of getCookieNamesToForward
     */
    public java.lang.String[] getCookieNamesToForward()
        throws com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException {
        
        // Takes no arguments, so the request wrapper is sent with nothing set on it; the caller
        // receives the String array from the reply's get_return.
        try {
            
            // _start creates the per-call state; the request, its message context and later the
            // response are all reached through this object.
            StreamingSenderState _state = _start(_handlerChain);
            
            InternalSOAPMessage _request = _state.getRequest();
            // getCookieNamesToForward_OPCODE is 0. Both reply switches read this code back, so it
            // must match the case that handles this operation there.
            _request.setOperationCode(getCookieNamesToForward_OPCODE);
            
            com.sun.identity.idsvcs.GetCookieNamesToForward _myGetCookieNamesToForward = new com.sun.identity.idsvcs.GetCookieNamesToForward();
            
            // The body block pairs the request element's QName with the value and with the literal
            // serializer that writes it. That serializer field is null until _initialize has run.
            SOAPBlockInfo _bodyBlock = new SOAPBlockInfo(ns1_getCookieNamesToForward_getCookieNamesToForward_QNAME);
            _bodyBlock.setValue(_myGetCookieNamesToForward);
            _bodyBlock.setSerializer(ns1_myGetCookieNamesToForward_LiteralSerializer);
            _request.setBody(_bodyBlock);
            
            // Every operation in this stub sends SOAPAction as an empty string.
            _state.getMessageContext().setProperty(HttpClientTransport.HTTP_SOAPACTION_PROPERTY, "");
            
            // The address is read at call time, so a change to ENDPOINT_ADDRESS_PROPERTY takes
            // effect on the next call.
            _send((java.lang.String) _getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            
            com.sun.identity.idsvcs.GetCookieNamesToForwardResponse _result = null;
            // The body value is whatever _deserialize_getCookieNamesToForward stored. It may still
            // be a SOAPDeserializationState, whose getInstance yields the finished response
            // object, so both forms are handled.
            java.lang.Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (com.sun.identity.idsvcs.GetCookieNamesToForwardResponse)((SOAPDeserializationState) _responseObj).getInstance();
            } else {
                _result = (com.sun.identity.idsvcs.GetCookieNamesToForwardResponse)_responseObj;
            }
            
            // Only the wrapped return value reaches the caller, not the response wrapper.
            return _result.get_return();
            
        } catch (com.sun.identity.idsvcs.GeneralFailure e) {
            // The declared fault is rethrown unchanged, so callers can catch GeneralFailure
            // directly.
            throw e;
        } catch (RemoteException e) {
            if (e.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) e.detail;
                SOAPHeaderBlockInfo headerBlock = (SOAPHeaderBlockInfo) hfe.getObject();
                java.lang.Object obj = headerBlock.getValue();
            }
            // let this one through unchanged
            throw e;
        } catch (JAXRPCException e) {
            // JAXRPCException is unchecked but is caught before the generic clause. It is
            // therefore wrapped in a RemoteException that keeps it as the cause, rather than
            // escaping as a runtime exception.
            throw new RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            // Other unchecked exceptions propagate as they are. Any remaining checked exception is
            // wrapped in a RemoteException, which keeps the method within its throws clause.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RemoteException(e.getMessage(), e);
            }
        }
    }
    
    /*
     *  implementation of read
     */
    public com.sun.identity.idsvcs.IdentityDetails read(java.lang.String name, com.sun.identity.idsvcs.Attribute[] attributes, com.sun.identity.idsvcs.Token admin)
        throws com.sun.identity.idsvcs.GeneralFailure, com.sun.identity.idsvcs.IdServicesException, com.sun.identity.idsvcs.AccessDenied, com.sun.identity.idsvcs.ObjectNotFound, com.sun.identity.idsvcs.TokenExpired, com.sun.identity.idsvcs.NeedMoreCredentials, java.rmi.RemoteException {
        
        // Returns the IdentityDetails held in ReadResponse. Any of the five specific fault types,
        // or the base IdServicesException, reaches the caller unchanged.
        try {
            
            StreamingSenderState _state = _start(_handlerChain);
            
            InternalSOAPMessage _request = _state.getRequest();
            // read_OPCODE is 1, and the same value selects _deserialize_read and the read fault
            // serializer when the reply is parsed.
            _request.setOperationCode(read_OPCODE);
            
            // The name, the attribute array and the admin token go into the Read wrapper, which
            // the read literal serializer writes as the body element.
            com.sun.identity.idsvcs.Read _myRead = new com.sun.identity.idsvcs.Read();
            _myRead.setName(name);
            _myRead.setAttributes(attributes);
            _myRead.setAdmin(admin);
            
            SOAPBlockInfo _bodyBlock = new SOAPBlockInfo(ns1_read_read_QNAME);
            _bodyBlock.setValue(_myRead);
            _bodyBlock.setSerializer(ns1_myRead_LiteralSerializer);
            _request.setBody(_bodyBlock);
            
            _state.getMessageContext().setProperty(HttpClientTransport.HTTP_SOAPACTION_PROPERTY, "");
            
            _send((java.lang.String) _getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            
            com.sun.identity.idsvcs.ReadResponse _result = null;
            // As in the other operations, the stored body may be a SOAPDeserializationState, whose
            // getInstance supplies the ReadResponse.
            java.lang.Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (com.sun.identity.idsvcs.ReadResponse)((SOAPDeserializationState) _responseObj).getInstance();
            } else {
                _result = (com.sun.identity.idsvcs.ReadResponse)_responseObj;
            }
            
            return _result.get_return();
            
        } catch (com.sun.identity.idsvcs.AccessDenied e) {
            // The clauses for the specific faults come before the IdServicesException clause,
            // which takes any other instance of that type.
            throw e;
        } catch (com.sun.identity.idsvcs.GeneralFailure e) {
            throw e;
        } catch (com.sun.identity.idsvcs.NeedMoreCredentials e) {
            throw e;
        } catch (com.sun.identity.idsvcs.ObjectNotFound e) {
            throw e;
        } catch (com.sun.identity.idsvcs.TokenExpired e) {
            throw e;
        } catch (com.sun.identity.idsvcs.IdServicesException e) {
            throw e;
        } catch (RemoteException e) {
            if (e.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) e.detail;
                SOAPHeaderBlockInfo headerBlock = (SOAPHeaderBlockInfo) hfe.getObject();
                java.lang.Object obj = headerBlock.getValue();
            }
            // let this one through unchanged
            throw e;
        } catch (JAXRPCException e) {
            // Same wrapping as the other operations: the JAXRPCException becomes the cause of a
            // new RemoteException.
            throw new RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RemoteException(e.getMessage(), e);
            }
        }
    }
    
    /*
     *  implementation of attributes
     */
    public com.sun.identity.idsvcs.UserDetails attributes(java.lang.String[] attributeNames, com.sun.identity.idsvcs.Token subject, java.lang.Boolean refresh)
        throws com.sun.identity.idsvcs.GeneralFailure, com.sun.identity.idsvcs.AccessDenied, com.sun.identity.idsvcs.TokenExpired, java.rmi.RemoteException {
        
        // Sends the attribute names, the subject token and the refresh flag, and returns the
        // UserDetails carried by AttributesResponse.
        try {
            
            StreamingSenderState _state = _start(_handlerChain);
            
            InternalSOAPMessage _request = _state.getRequest();
            // attributes_OPCODE is 2, which selects _deserialize_attributes and the attributes
            // fault serializer when the reply is parsed.
            _request.setOperationCode(attributes_OPCODE);
            
            com.sun.identity.idsvcs.AttributesRequest _myAttributesRequest = new com.sun.identity.idsvcs.AttributesRequest();
            _myAttributesRequest.setAttributeNames(attributeNames);
            _myAttributesRequest.setSubject(subject);
            _myAttributesRequest.setRefresh(refresh);
            
            // The body element is named attributes, but its serializer is registered under the
            // type attributesRequest. Among the request QNames, this is the only operation whose
            // element name and type name differ.
            SOAPBlockInfo _bodyBlock = new SOAPBlockInfo(ns1_attributes_attributes_QNAME);
            _bodyBlock.setValue(_myAttributesRequest);
            _bodyBlock.setSerializer(ns1_myAttributesRequest_LiteralSerializer);
            _request.setBody(_bodyBlock);
            
            _state.getMessageContext().setProperty(HttpClientTransport.HTTP_SOAPACTION_PROPERTY, "");
            
            _send((java.lang.String) _getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            
            com.sun.identity.idsvcs.AttributesResponse _result = null;
            java.lang.Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (com.sun.identity.idsvcs.AttributesResponse)((SOAPDeserializationState) _responseObj).getInstance();
            } else {
                _result = (com.sun.identity.idsvcs.AttributesResponse)_responseObj;
            }
            
            return _result.get_return();
            
        } catch (com.sun.identity.idsvcs.AccessDenied e) {
            throw e;
        } catch (com.sun.identity.idsvcs.GeneralFailure e) {
            throw e;
        } catch (com.sun.identity.idsvcs.TokenExpired e) {
            throw e;
        } catch (RemoteException e) {
            if (e.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) e.detail;
                SOAPHeaderBlockInfo headerBlock = (SOAPHeaderBlockInfo) hfe.getObject();
                java.lang.Object obj = headerBlock.getValue();
            }
            // let this one through unchanged
            throw e;
        } catch (JAXRPCException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RemoteException(e.getMessage(), e);
            }
        }
    }
    
    /*
     *  implementation of log
     */
    public com.sun.identity.idsvcs.LogResponse log(com.sun.identity.idsvcs.Token app, com.sun.identity.idsvcs.Token subject, java.lang.String logName, java.lang.String message)
        throws com.sun.identity.idsvcs.TokenExpired, com.sun.identity.idsvcs.AccessDenied, com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException {
        
        // Sends application and subject tokens with a log name and a message. TokenExpired,
        // AccessDenied and GeneralFailure pass through unchanged.
        try {
            
            StreamingSenderState _state = _start(_handlerChain);
            
            InternalSOAPMessage _request = _state.getRequest();
            // log_OPCODE is 3, so a fault reply to this call is read by the log fault serializer
            // in the log_OPCODE case of _readBodyFaultElement.
            _request.setOperationCode(log_OPCODE);
            
            // Both tokens, the log name and the message travel in one Log wrapper.
            com.sun.identity.idsvcs.Log _myLog = new com.sun.identity.idsvcs.Log();
            _myLog.setApp(app);
            _myLog.setSubject(subject);
            _myLog.setLogName(logName);
            _myLog.setMessage(message);
            
            // The element and type QNames are both named log here, and the serializer was looked
            // up with the Log class under that type.
            SOAPBlockInfo _bodyBlock = new SOAPBlockInfo(ns1_log_log_QNAME);
            _bodyBlock.setValue(_myLog);
            _bodyBlock.setSerializer(ns1_myLog_LiteralSerializer);
            _request.setBody(_bodyBlock);
            
            _state.getMessageContext().setProperty(HttpClientTransport.HTTP_SOAPACTION_PROPERTY, "");
            
            _send((java.lang.String) _getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            
            com.sun.identity.idsvcs.LogResponse _result = null;
            java.lang.Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (com.sun.identity.idsvcs.LogResponse)((SOAPDeserializationState) _responseObj).getInstance();
            } else {
                _result = (com.sun.identity.idsvcs.LogResponse)_responseObj;
            }
            
            // Unlike the other operations, log returns the whole LogResponse rather than an
            // unwrapped get_return value.
            return _result;
            
        } catch (com.sun.identity.idsvcs.AccessDenied e) {
            throw e;
        } catch (com.sun.identity.idsvcs.GeneralFailure e) {
            throw e;
        } catch (com.sun.identity.idsvcs.TokenExpired e) {
            throw e;
        } catch (RemoteException e) {
            if (e.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) e.detail;
                SOAPHeaderBlockInfo headerBlock = (SOAPHeaderBlockInfo) hfe.getObject();
                java.lang.Object obj = headerBlock.getValue();
            }
            // let this one through unchanged
            throw e;
        } catch (JAXRPCException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RemoteException(e.getMessage(), e);
            }
        }
    }
    
    /*
     *  implementation of getCookieNameForToken
     */
    public java.lang.String getCookieNameForToken()
        throws com.sun.identity.idsvcs.GeneralFailure, java.rmi.RemoteException {
        
        // Like getCookieNamesToForward, this sends a request wrapper with nothing set on it, but
        // the reply carries a single String instead of an array.
        try {
            
            StreamingSenderState _state = _start(_handlerChain);
            
            InternalSOAPMessage _request = _state.getRequest();
            // getCookieNameForToken_OPCODE is 4, the last case in both reply switches.
            _request.setOperationCode(getCookieNameForToken_OPCODE);
            
            com.sun.identity.idsvcs.GetCookieNameForToken _myGetCookieNameForToken = new com.sun.identity.idsvcs.GetCookieNameForToken();
            
            SOAPBlockInfo _bodyBlock = new SOAPBlockInfo(ns1_getCookieNameForToken_getCookieNameForToken_QNAME);
            _bodyBlock.setValue(_myGetCookieNameForToken);
            _bodyBlock.setSerializer(ns1_myGetCookieNameForToken_LiteralSerializer);
            _request.setBody(_bodyBlock);
            
            _state.getMessageContext().setProperty(HttpClientTransport.HTTP_SOAPACTION_PROPERTY, "");
            
            _send((java.lang.String) _getProperty(ENDPOINT_ADDRESS_PROPERTY), _state);
            
            com.sun.identity.idsvcs.GetCookieNameForTokenResponse _result = null;
            java.lang.Object _responseObj = _state.getResponse().getBody().getValue();
            if (_responseObj instanceof SOAPDeserializationState) {
                _result = (com.sun.identity.idsvcs.GetCookieNameForTokenResponse)((SOAPDeserializationState) _responseObj).getInstance();
            } else {
                _result = (com.sun.identity.idsvcs.GetCookieNameForTokenResponse)_responseObj;
            }
            
            // get_return yields the single String carried by the response wrapper.
            return _result.get_return();
            
        } catch (com.sun.identity.idsvcs.GeneralFailure e) {
            throw e;
        } catch (RemoteException e) {
            if (e.detail instanceof com.sun.xml.rpc.util.HeaderFaultException) {
                com.sun.xml.rpc.util.HeaderFaultException hfe = (com.sun.xml.rpc.util.HeaderFaultException) e.detail;
                SOAPHeaderBlockInfo headerBlock = (SOAPHeaderBlockInfo) hfe.getObject();
                java.lang.Object obj = headerBlock.getValue();
            }
            // let this one through unchanged
            throw e;
        } catch (JAXRPCException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RemoteException(e.getMessage(), e);
            }
        }
    }
    
    
    /*
     *  this method deserializes the request/response structure in the body
     */
    protected void _readFirstBodyElement(XMLReader bodyReader, SOAPDeserializationContext deserializationContext, StreamingSenderState  state) throws Exception {
        // The opcode set by the public method decides which response serializer reads the body.
        // Example: a read call stored 1, so the read_OPCODE case calls _deserialize_read. Any code
        // outside 0 to 4 raises a SenderException carrying the code as a decimal string.
        int opcode = state.getRequest().getOperationCode();
        switch (opcode) {
            case getCookieNamesToForward_OPCODE:
                _deserialize_getCookieNamesToForward(bodyReader, deserializationContext, state);
                break;
            case read_OPCODE:
                _deserialize_read(bodyReader, deserializationContext, state);
                break;
            case attributes_OPCODE:
                _deserialize_attributes(bodyReader, deserializationContext, state);
                break;
            case log_OPCODE:
                _deserialize_log(bodyReader, deserializationContext, state);
                break;
            case getCookieNameForToken_OPCODE:
                _deserialize_getCookieNameForToken(bodyReader, deserializationContext, state);
                break;
            default:
                throw new SenderException("sender.response.unrecognizedOperation", java.lang.Integer.toString(opcode));
        }
    }
    
    
    
    /*
     * This method deserializes the body of the getCookieNamesToForward operation.
     */
    private void _deserialize_getCookieNamesToForward(XMLReader bodyReader, SOAPDeserializationContext deserializationContext, StreamingSenderState state) throws Exception {
        // The response element QName serves both as the name passed to the deserializer and as the
        // name of the block stored on the response, where getCookieNamesToForward reads the value
        // back through getBody().getValue().
        java.lang.Object myGetCookieNamesToForwardResponseObj =
            ns1_myGetCookieNamesToForwardResponse_LiteralSerializer.deserialize(ns1_getCookieNamesToForward_getCookieNamesToForwardResponse_QNAME,
                bodyReader, deserializationContext);
        
        SOAPBlockInfo bodyBlock = new SOAPBlockInfo(ns1_getCookieNamesToForward_getCookieNamesToForwardResponse_QNAME);
        bodyBlock.setValue(myGetCookieNamesToForwardResponseObj);
        // Setting the response body is the only hand-off from parsing to the public method.
        state.getResponse().setBody(bodyBlock);
    }
    
    /*
     * This method deserializes the body of the read operation.
     */
    private void _deserialize_read(XMLReader bodyReader, SOAPDeserializationContext deserializationContext, StreamingSenderState state) throws Exception {
        // Reads readResponse. The stored value may be a finished ReadResponse or a deserialization
        // state, and read() accepts both forms.
        java.lang.Object myReadResponseObj =
            ns1_myReadResponse_LiteralSerializer.deserialize(ns1_read_readResponse_QNAME,
                bodyReader, deserializationContext);
        
        SOAPBlockInfo bodyBlock = new SOAPBlockInfo(ns1_read_readResponse_QNAME);
        bodyBlock.setValue(myReadResponseObj);
        state.getResponse().setBody(bodyBlock);
    }
    
    /*
     * This method deserializes the body of the attributes operation.
     */
    private void _deserialize_attributes(XMLReader bodyReader, SOAPDeserializationContext deserializationContext, StreamingSenderState state) throws Exception {
        // Uses attributesResponse as both element and type name, unlike the request side, where
        // the type is attributesRequest.
        java.lang.Object myAttributesResponseObj =
            ns1_myAttributesResponse_LiteralSerializer.deserialize(ns1_attributes_attributesResponse_QNAME,
                bodyReader, deserializationContext);
        
        SOAPBlockInfo bodyBlock = new SOAPBlockInfo(ns1_attributes_attributesResponse_QNAME);
        bodyBlock.setValue(myAttributesResponseObj);
        state.getResponse().setBody(bodyBlock);
    }
    
    /*
     * This method deserializes the body of the log operation.
     */
    private void _deserialize_log(XMLReader bodyReader, SOAPDeserializationContext deserializationContext, StreamingSenderState state) throws Exception {
        // log() returns the LogResponse stored here as a whole.
        java.lang.Object myLogResponseObj =
            ns1_myLogResponse_LiteralSerializer.deserialize(ns1_log_logResponse_QNAME,
                bodyReader, deserializationContext);
        
        SOAPBlockInfo bodyBlock = new SOAPBlockInfo(ns1_log_logResponse_QNAME);
        bodyBlock.setValue(myLogResponseObj);
        state.getResponse().setBody(bodyBlock);
    }
    
    /*
     * This method deserializes the body of the getCookieNameForToken operation.
     */
    private void _deserialize_getCookieNameForToken(XMLReader bodyReader, SOAPDeserializationContext deserializationContext, StreamingSenderState state) throws Exception {
        // Follows the same pattern as the other response readers; getCookieNameForToken() consumes
        // the result.
        java.lang.Object myGetCookieNameForTokenResponseObj =
            ns1_myGetCookieNameForTokenResponse_LiteralSerializer.deserialize(ns1_getCookieNameForToken_getCookieNameForTokenResponse_QNAME,
                bodyReader, deserializationContext);
        
        SOAPBlockInfo bodyBlock = new SOAPBlockInfo(ns1_getCookieNameForToken_getCookieNameForTokenResponse_QNAME);
        bodyBlock.setValue(myGetCookieNameForTokenResponseObj);
        state.getResponse().setBody(bodyBlock);
    }
    
    /*
     *  this method deserializes fault responses
     */
    protected Object _readBodyFaultElement(XMLReader bodyReader, SOAPDeserializationContext deserializationContext, StreamingSenderState state) throws Exception {
        // Each operation's own fault serializer reads the fault detail with a null element name,
        // and the resulting object is returned to this method's caller rather than thrown here.
        Object faultInfo = null;
        int opcode = state.getRequest().getOperationCode();
        switch (opcode) {
            case getCookieNamesToForward_OPCODE:
                faultInfo = myIdentityServicesImpl_getCookieNamesToForward_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case read_OPCODE:
                // Example: a read call stored 1, so
                // myIdentityServicesImpl_read_Fault_SOAPSerializer reads its fault.
                faultInfo = myIdentityServicesImpl_read_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case attributes_OPCODE:
                faultInfo = myIdentityServicesImpl_attributes_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case log_OPCODE:
                faultInfo = myIdentityServicesImpl_log_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            case getCookieNameForToken_OPCODE:
                faultInfo = myIdentityServicesImpl_getCookieNameForToken_Fault_SOAPSerializer.deserialize(null, bodyReader, deserializationContext);
                break;
            default:
                // An unknown opcode falls back to StubBase's fault handling instead of raising an
                // error, unlike _readFirstBodyElement.
                return super._readBodyFaultElement(bodyReader, deserializationContext, state);
        }
        return faultInfo;
    }
    
    
    protected java.lang.String _getDefaultEnvelopeEncodingStyle() {
        return null;
    }
    
    public java.lang.String _getImplicitEnvelopeEncodingStyle() {
        return "";
    }
    
    /**
     * The encoding style is fixed at SOAPNamespaceConstants.ENCODING.
     */
    public java.lang.String _getEncodingStyle() {
        return SOAPNamespaceConstants.ENCODING;
    }
    
    public void _setEncodingStyle(java.lang.String encodingStyle) {
        // Every attempt to change the encoding style fails, so the value from _getEncodingStyle
        // never changes.
        throw new UnsupportedOperationException("cannot set encoding style");
    }
    
    
    
    
    
    /*
     * This method returns an array containing (prefix, nsURI) pairs.
     */
    protected java.lang.String[] _getNamespaceDeclarations() {
        // Returns the shared static array itself, which holds one pair binding prefix ns0 to the
        // service namespace; callers must not modify it.
        return myNamespace_declarations;
    }
    
    /*
     * This method returns an array containing the names of the headers we understand.
     */
    public javax.xml.namespace.QName[] _getUnderstoodHeaders() {
        // The array is empty, so this stub declares no header names as understood.
        return understoodHeaderNames;
    }
    
    public void _initialize(InternalTypeMappingRegistry registry) throws Exception {
        // The base class initializes first, so its registry setup is done before the lookups
        // below. Until this method runs the literal serializer fields are null, so it must run
        // before the first call, as IdentityServicesImplService_Impl does right after creating the
        // stub.
        super._initialize(registry);
        // Each lookup passes an empty encoding style, the Java class and the type QName.
        // IdServicesException_InterfaceSOAPSerializer resolves its fault serializers in the same
        // way.
        ns1_myLog_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.Log.class, ns1_log_TYPE_QNAME);
        ns1_myRead_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.Read.class, ns1_read_TYPE_QNAME);
        ns1_myLogResponse_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.LogResponse.class, ns1_logResponse_TYPE_QNAME);
        ns1_myAttributesRequest_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.AttributesRequest.class, ns1_attributesRequest_TYPE_QNAME);
        ns1_myGetCookieNamesToForwardResponse_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.GetCookieNamesToForwardResponse.class, ns1_getCookieNamesToForwardResponse_TYPE_QNAME);
        ns1_myGetCookieNamesToForward_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.GetCookieNamesToForward.class, ns1_getCookieNamesToForward_TYPE_QNAME);
        ns1_myGetCookieNameForToken_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.GetCookieNameForToken.class, ns1_getCookieNameForToken_TYPE_QNAME);
        ns1_myAttributesResponse_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.AttributesResponse.class, ns1_attributesResponse_TYPE_QNAME);
        ns1_myReadResponse_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.ReadResponse.class, ns1_readResponse_TYPE_QNAME);
        // After this last lookup, the five fault serializers, which already exist as fields,
        // receive the registry through their Initializable interface so they can complete their
        // own setup.
        ns1_myGetCookieNameForTokenResponse_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.GetCookieNameForTokenResponse.class, ns1_getCookieNameForTokenResponse_TYPE_QNAME);
        ((Initializable)myIdentityServicesImpl_getCookieNamesToForward_Fault_SOAPSerializer).initialize(registry);
        ((Initializable)myIdentityServicesImpl_read_Fault_SOAPSerializer).initialize(registry);
        ((Initializable)myIdentityServicesImpl_attributes_Fault_SOAPSerializer).initialize(registry);
        ((Initializable)myIdentityServicesImpl_log_Fault_SOAPSerializer).initialize(registry);
        ((Initializable)myIdentityServicesImpl_getCookieNameForToken_Fault_SOAPSerializer).initialize(registry);
    }
    
    private static final javax.xml.namespace.QName _portName = new QName("http://opensso.idsvcs.identity.sun.com/", "IdentityServicesImplPort");
    /**
     * The codes 0 to 4 label the cases in _readFirstBodyElement and _readBodyFaultElement, and
     * each public method stores its own code on the request.
     */
    private static final int getCookieNamesToForward_OPCODE = 0;
    private static final int read_OPCODE = 1;
    private static final int attributes_OPCODE = 2;
    private static final int log_OPCODE = 3;
    private static final int getCookieNameForToken_OPCODE = 4;
    /**
     * Unlike the literal serializers, the fault serializers are created together with the stub.
     * Each is built with ENCODE_TYPE and NOT_NULLABLE, wrapped with DONT_SERIALIZE_AS_REF, and
     * given the registry in _initialize.
     */
    private final CombinedSerializer myIdentityServicesImpl_getCookieNamesToForward_Fault_SOAPSerializer = new ReferenceableSerializerImpl(DONT_SERIALIZE_AS_REF,
        new com.sun.identity.idsvcs.IdentityServicesImpl_getCookieNamesToForward_Fault_SOAPSerializer(ENCODE_TYPE, NOT_NULLABLE));
    private final CombinedSerializer myIdentityServicesImpl_read_Fault_SOAPSerializer = new ReferenceableSerializerImpl(DONT_SERIALIZE_AS_REF,
        new com.sun.identity.idsvcs.IdentityServicesImpl_read_Fault_SOAPSerializer(ENCODE_TYPE, NOT_NULLABLE));
    private final CombinedSerializer myIdentityServicesImpl_attributes_Fault_SOAPSerializer = new ReferenceableSerializerImpl(DONT_SERIALIZE_AS_REF,
        new com.sun.identity.idsvcs.IdentityServicesImpl_attributes_Fault_SOAPSerializer(ENCODE_TYPE, NOT_NULLABLE));
    private final CombinedSerializer myIdentityServicesImpl_log_Fault_SOAPSerializer = new ReferenceableSerializerImpl(DONT_SERIALIZE_AS_REF,
        new com.sun.identity.idsvcs.IdentityServicesImpl_log_Fault_SOAPSerializer(ENCODE_TYPE, NOT_NULLABLE));
    private final CombinedSerializer myIdentityServicesImpl_getCookieNameForToken_Fault_SOAPSerializer = new ReferenceableSerializerImpl(DONT_SERIALIZE_AS_REF,
        new com.sun.identity.idsvcs.IdentityServicesImpl_getCookieNameForToken_Fault_SOAPSerializer(ENCODE_TYPE, NOT_NULLABLE));
    /**
     * Each operation has an element QName for its body block and a type QName used as the registry
     * key. For example, getCookieNamesToForward uses the same local name for both.
     */
    private static final javax.xml.namespace.QName ns1_getCookieNamesToForward_getCookieNamesToForward_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNamesToForward");
    private static final javax.xml.namespace.QName ns1_getCookieNamesToForward_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNamesToForward");
    private CombinedSerializer ns1_myGetCookieNamesToForward_LiteralSerializer;
    /**
     * Every response pair shares one local name, so each response block is named after its type.
     */
    private static final javax.xml.namespace.QName ns1_getCookieNamesToForward_getCookieNamesToForwardResponse_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNamesToForwardResponse");
    private static final javax.xml.namespace.QName ns1_getCookieNamesToForwardResponse_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNamesToForwardResponse");
    private CombinedSerializer ns1_myGetCookieNamesToForwardResponse_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_read_read_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "read");
    private static final javax.xml.namespace.QName ns1_read_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "read");
    private CombinedSerializer ns1_myRead_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_read_readResponse_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "readResponse");
    private static final javax.xml.namespace.QName ns1_readResponse_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "readResponse");
    private CombinedSerializer ns1_myReadResponse_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_attributes_attributes_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "attributes");
    private static final javax.xml.namespace.QName ns1_attributesRequest_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "attributesRequest");
    private CombinedSerializer ns1_myAttributesRequest_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_attributes_attributesResponse_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "attributesResponse");
    private static final javax.xml.namespace.QName ns1_attributesResponse_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "attributesResponse");
    private CombinedSerializer ns1_myAttributesResponse_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_log_log_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "log");
    private static final javax.xml.namespace.QName ns1_log_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "log");
    private CombinedSerializer ns1_myLog_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_log_logResponse_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "logResponse");
    private static final javax.xml.namespace.QName ns1_logResponse_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "logResponse");
    private CombinedSerializer ns1_myLogResponse_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_getCookieNameForToken_getCookieNameForToken_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNameForToken");
    private static final javax.xml.namespace.QName ns1_getCookieNameForToken_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNameForToken");
    private CombinedSerializer ns1_myGetCookieNameForToken_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_getCookieNameForToken_getCookieNameForTokenResponse_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNameForTokenResponse");
    private static final javax.xml.namespace.QName ns1_getCookieNameForTokenResponse_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNameForTokenResponse");
    private CombinedSerializer ns1_myGetCookieNameForTokenResponse_LiteralSerializer;
    /**
     * Prefixes and namespaces alternate in this array, so its length stays even.
     */
    private static final java.lang.String[] myNamespace_declarations =
                                        new java.lang.String[] {
                                            "ns0", "http://opensso.idsvcs.identity.sun.com/"
                                        };
    
    private static final QName[] understoodHeaderNames = new QName[] {  };
}
