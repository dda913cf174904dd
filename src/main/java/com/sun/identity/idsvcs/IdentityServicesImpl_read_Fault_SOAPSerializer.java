/*
 * Converts the six fault types of the read operation between SOAP detail elements and Java
 * objects: GeneralFailure, IdServicesException, AccessDenied, ObjectNotFound, TokenExpired and
 * NeedMoreCredentials. initialize must run first; it looks up one serializer per type in the
 * registry and keeps each one's innermost serializer for writing. deserializeDetail picks a
 * serializer by the first detail entry's element name and hands unmatched names or types to the
 * inherited generic reader. serializeDetail picks a serializer by the object's class, testing
 * IdServicesException last, and writes inside a detail element under the configured encoding
 * style.
 */
package com.sun.identity.idsvcs;


import com.sun.xml.rpc.encoding.*;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.encoding.soap.SOAP12Constants;
import com.sun.xml.rpc.soap.message.SOAPFaultInfo;
import com.sun.xml.rpc.streaming.*;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;
import javax.xml.namespace.QName;

public class IdentityServicesImpl_read_Fault_SOAPSerializer extends SOAPFaultInfoSerializer {
    /**
     * Each fault's element QName is both matched on reading and written on output; the TYPE QName
     * with identical parts serves only the registry lookup in initialize.
     */
    private static final javax.xml.namespace.QName ns1_GeneralFailure_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
    private static final javax.xml.namespace.QName ns1_GeneralFailure_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
    private CombinedSerializer ns1_myGeneralFailure_LiteralSerializer;
    private CombinedSerializer ns1_myGeneralFailure_LiteralSerializer_Serializer;
    /**
     * Unlike the other five faults, an IdServicesException entry is read without checking its type
     * attribute; see deserializeDetail.
     */
    private static final javax.xml.namespace.QName ns1_IdServicesException_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "IdServicesException");
    private static final javax.xml.namespace.QName ns1_IdServicesException_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "IdServicesException");
    private CombinedSerializer ns1_myIdServicesException_InterfaceSOAPSerializer;
    private CombinedSerializer ns1_myIdServicesException_InterfaceSOAPSerializer_Serializer;
    private static final javax.xml.namespace.QName ns1_AccessDenied_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "AccessDenied");
    private static final javax.xml.namespace.QName ns1_AccessDenied_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "AccessDenied");
    /**
     * This serializer is used on reading, and its _Serializer partner, the innermost serializer,
     * is used on writing; both stay null until initialize runs.
     */
    private CombinedSerializer ns1_myAccessDenied_LiteralSerializer;
    private CombinedSerializer ns1_myAccessDenied_LiteralSerializer_Serializer;
    private static final javax.xml.namespace.QName ns1_ObjectNotFound_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "ObjectNotFound");
    private static final javax.xml.namespace.QName ns1_ObjectNotFound_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "ObjectNotFound");
    private CombinedSerializer ns1_myObjectNotFound_LiteralSerializer;
    private CombinedSerializer ns1_myObjectNotFound_LiteralSerializer_Serializer;
    private static final javax.xml.namespace.QName ns1_TokenExpired_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "TokenExpired");
    private static final javax.xml.namespace.QName ns1_TokenExpired_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "TokenExpired");
    private CombinedSerializer ns1_myTokenExpired_LiteralSerializer;
    private CombinedSerializer ns1_myTokenExpired_LiteralSerializer_Serializer;
    private static final javax.xml.namespace.QName ns1_NeedMoreCredentials_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "NeedMoreCredentials");
    private static final javax.xml.namespace.QName ns1_NeedMoreCredentials_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "NeedMoreCredentials");
    private CombinedSerializer ns1_myNeedMoreCredentials_LiteralSerializer;
    private CombinedSerializer ns1_myNeedMoreCredentials_LiteralSerializer_Serializer;
    private static final int COM_SUN_IDENTITY_IDSVCS_GENERALFAILURE_INDEX = 0;
    private static final int COM_SUN_IDENTITY_IDSVCS_IDSERVICESEXCEPTION_INDEX = 1;
    private static final int COM_SUN_IDENTITY_IDSVCS_ACCESSDENIED_INDEX = 2;
    private static final int COM_SUN_IDENTITY_IDSVCS_OBJECTNOTFOUND_INDEX = 3;
    private static final int COM_SUN_IDENTITY_IDSVCS_TOKENEXPIRED_INDEX = 4;
    private static final int COM_SUN_IDENTITY_IDSVCS_NEEDMORECREDENTIALS_INDEX = 5;
    
    public IdentityServicesImpl_read_Fault_SOAPSerializer(boolean encodeType, boolean isNullable) {
        super(encodeType, isNullable);
    }
    
    /**
     * Each lookup pairs a class with its type QName. A registry result that is not a
     * CombinedSerializer fails the cast, and a null result fails at getInnermostSerializer,
     * leaving the later fields unset.
     */
    public void initialize(InternalTypeMappingRegistry registry) throws java.lang.Exception {
        super.initialize(registry);
        ns1_myGeneralFailure_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.GeneralFailure.class, ns1_GeneralFailure_TYPE_QNAME);
        ns1_myGeneralFailure_LiteralSerializer_Serializer = ns1_myGeneralFailure_LiteralSerializer.getInnermostSerializer();
        ns1_myIdServicesException_InterfaceSOAPSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.IdServicesException.class, ns1_IdServicesException_TYPE_QNAME);
        ns1_myIdServicesException_InterfaceSOAPSerializer_Serializer = ns1_myIdServicesException_InterfaceSOAPSerializer.getInnermostSerializer();
        ns1_myAccessDenied_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.AccessDenied.class, ns1_AccessDenied_TYPE_QNAME);
        ns1_myAccessDenied_LiteralSerializer_Serializer = ns1_myAccessDenied_LiteralSerializer.getInnermostSerializer();
        ns1_myObjectNotFound_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.ObjectNotFound.class, ns1_ObjectNotFound_TYPE_QNAME);
        ns1_myObjectNotFound_LiteralSerializer_Serializer = ns1_myObjectNotFound_LiteralSerializer.getInnermostSerializer();
        ns1_myTokenExpired_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.TokenExpired.class, ns1_TokenExpired_TYPE_QNAME);
        ns1_myTokenExpired_LiteralSerializer_Serializer = ns1_myTokenExpired_LiteralSerializer.getInnermostSerializer();
        ns1_myNeedMoreCredentials_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.NeedMoreCredentials.class, ns1_NeedMoreCredentials_TYPE_QNAME);
        ns1_myNeedMoreCredentials_LiteralSerializer_Serializer = ns1_myNeedMoreCredentials_LiteralSerializer.getInnermostSerializer();
    }
    
    protected java.lang.Object deserializeDetail(SOAPDeserializationState state, XMLReader reader,
        SOAPDeserializationContext context, SOAPFaultInfo instance) throws java.lang.Exception {
        boolean isComplete = true;
        javax.xml.namespace.QName elementName;
        javax.xml.namespace.QName elementType = null;
        SOAPInstanceBuilder builder = null;
        java.lang.Object detail = null;
        java.lang.Object obj = null;
        
        // Enters the detail's content; an immediate END means there are no entries, which the
        // two-argument base reader handles.
        reader.nextElementContent();
        if (reader.getState() == XMLReader.END)
            return deserializeDetail(reader, context);
        XMLReaderUtil.verifyReaderState(reader, XMLReader.START);
        elementName = reader.getName();
        elementType = getType(reader);
        // Only the first entry of the detail is examined, and its name selects at most one branch;
        // whatever follows a successfully read entry is discarded.
        if (elementName.equals(ns1_AccessDenied_QNAME)) {
            // For example, an AccessDenied element without a type attribute has elementType null
            // and is read here. One whose type is neither the serializer's XML type nor, for an
            // array serializer, the SOAP array type skips this branch and reaches the generic
            // reader at the end.
            if (elementType == null || 
                (elementType.equals(ns1_myAccessDenied_LiteralSerializer.getXmlType()) ||
                (ns1_myAccessDenied_LiteralSerializer instanceof ArraySerializerBase &&
                elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY)) ) ) {
                obj = ns1_myAccessDenied_LiteralSerializer.deserialize(ns1_AccessDenied_QNAME, reader, context);
                detail = obj;
                // Moves past the element just read and drops any further entries;
                // verifyReaderState then throws unless the reader sits on the detail's end tag.
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                // isComplete stays true throughout, so the parsed object is returned and never the
                // state.
                return (isComplete ? (Object)detail : (Object)state);
            } 
        } else if (elementName.equals(ns1_GeneralFailure_QNAME)) {
            // GeneralFailure uses the same three-way acceptance rule, checked against its own
            // serializer's XML type.
            if (elementType == null || 
                (elementType.equals(ns1_myGeneralFailure_LiteralSerializer.getXmlType()) ||
                (ns1_myGeneralFailure_LiteralSerializer instanceof ArraySerializerBase &&
                elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY)) ) ) {
                obj = ns1_myGeneralFailure_LiteralSerializer.deserialize(ns1_GeneralFailure_QNAME, reader, context);
                detail = obj;
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return (isComplete ? (Object)detail : (Object)state);
            } 
        } else if (elementName.equals(ns1_IdServicesException_QNAME)) {
            // With no type check here, any element named IdServicesException goes to its
            // serializer whatever type attribute it carries.
            obj = ns1_myIdServicesException_InterfaceSOAPSerializer.deserialize(ns1_IdServicesException_QNAME, reader, context);
            detail = obj;
            reader.nextElementContent();
            skipRemainingDetailEntries(reader);
            XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
            return (isComplete ? (Object)detail : (Object)state);
            
        } else if (elementName.equals(ns1_NeedMoreCredentials_QNAME)) {
            // NeedMoreCredentials uses the same acceptance rule, with its serializer's XML type.
            if (elementType == null || 
                (elementType.equals(ns1_myNeedMoreCredentials_LiteralSerializer.getXmlType()) ||
                (ns1_myNeedMoreCredentials_LiteralSerializer instanceof ArraySerializerBase &&
                elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY)) ) ) {
                obj = ns1_myNeedMoreCredentials_LiteralSerializer.deserialize(ns1_NeedMoreCredentials_QNAME, reader, context);
                detail = obj;
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return (isComplete ? (Object)detail : (Object)state);
            } 
        } else if (elementName.equals(ns1_ObjectNotFound_QNAME)) {
            // ObjectNotFound follows the same three-way rule, applied with its own serializer.
            if (elementType == null || 
                (elementType.equals(ns1_myObjectNotFound_LiteralSerializer.getXmlType()) ||
                (ns1_myObjectNotFound_LiteralSerializer instanceof ArraySerializerBase &&
                elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY)) ) ) {
                obj = ns1_myObjectNotFound_LiteralSerializer.deserialize(ns1_ObjectNotFound_QNAME, reader, context);
                detail = obj;
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return (isComplete ? (Object)detail : (Object)state);
            } 
        } else if (elementName.equals(ns1_TokenExpired_QNAME)) {
            // TokenExpired follows the same rule as well; a mismatched type drops through to the
            // fallback.
            if (elementType == null || 
                (elementType.equals(ns1_myTokenExpired_LiteralSerializer.getXmlType()) ||
                (ns1_myTokenExpired_LiteralSerializer instanceof ArraySerializerBase &&
                elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY)) ) ) {
                obj = ns1_myTokenExpired_LiteralSerializer.deserialize(ns1_TokenExpired_QNAME, reader, context);
                detail = obj;
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return (isComplete ? (Object)detail : (Object)state);
            } 
        }
        // This is reached when the name matches none of the six faults or when a matched name
        // carries an unacceptable type.
        return deserializeDetail(reader, context);
    }
    
    protected void serializeDetail(java.lang.Object detail, XMLWriter writer, SOAPSerializationContext context)
        throws java.lang.Exception {
        // Null is rejected before the detail element is started, so no unclosed element is
        // written.
        if (detail == null) {
            throw new SerializationException("soap.unexpectedNull");
        }
        writer.startElement(DETAIL_QNAME);
        
        boolean pushedEncodingStyle = false;
        // The result of pushEncodingStyle records whether a push took effect; the pop at the end
        // runs only in that case, after the detail element is closed.
        if (encodingStyle != null) {
            pushedEncodingStyle = context.pushEncodingStyle(encodingStyle, writer);
        }
        // The first instanceof test that passes decides the element name, so an object that is
        // both one of the specific fault classes and an IdServicesException is written under the
        // specific name.
        if (detail instanceof com.sun.identity.idsvcs.AccessDenied) {
            ns1_myAccessDenied_LiteralSerializer_Serializer.serialize(detail, ns1_AccessDenied_QNAME, null, writer, context);
        }
        else if (detail instanceof com.sun.identity.idsvcs.GeneralFailure) {
            ns1_myGeneralFailure_LiteralSerializer_Serializer.serialize(detail, ns1_GeneralFailure_QNAME, null, writer, context);
        }
        else if (detail instanceof com.sun.identity.idsvcs.NeedMoreCredentials) {
            ns1_myNeedMoreCredentials_LiteralSerializer_Serializer.serialize(detail, ns1_NeedMoreCredentials_QNAME, null, writer, context);
        }
        else if (detail instanceof com.sun.identity.idsvcs.ObjectNotFound) {
            ns1_myObjectNotFound_LiteralSerializer_Serializer.serialize(detail, ns1_ObjectNotFound_QNAME, null, writer, context);
        }
        else if (detail instanceof com.sun.identity.idsvcs.TokenExpired) {
            ns1_myTokenExpired_LiteralSerializer_Serializer.serialize(detail, ns1_TokenExpired_QNAME, null, writer, context);
        }
        else if (detail instanceof com.sun.identity.idsvcs.IdServicesException) {
            // IdServicesException is tested last, so it only catches objects that passed none of
            // the five tests above; an object of no listed class leaves the detail element empty.
            ns1_myIdServicesException_InterfaceSOAPSerializer_Serializer.serialize(detail, ns1_IdServicesException_QNAME, null, writer, context);
        }
        // endElement is reached whether or not a branch wrote content, so the detail element is
        // closed in every case that gets past the null check.
        writer.endElement();
        if (pushedEncodingStyle) {
            context.popEncodingStyle();
        }
    }
}
