/*
 * Reads and writes the SOAP fault detail for the log operation, mapping it to one of three fault
 * classes: AccessDenied, TokenExpired or GeneralFailure. initialize must run first. It fetches
 * each fault's literal serializer from the type mapping registry, together with that serializer's
 * innermost serializer, and both detail methods depend on those fields. When reading, the first
 * detail element's name picks the serializer; when writing, the detail object's class does. A
 * detail that matches none of the three is handed to the base class's generic detail reader.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.encoding.ArraySerializerBase;
import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPDeserializationState;
import com.sun.xml.rpc.encoding.SOAPFaultInfoSerializer;
import com.sun.xml.rpc.encoding.SOAPInstanceBuilder;
import com.sun.xml.rpc.encoding.SOAPSerializationContext;
import com.sun.xml.rpc.encoding.SerializationException;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.soap.message.SOAPFaultInfo;
import com.sun.xml.rpc.streaming.XMLReader;
import com.sun.xml.rpc.streaming.XMLReaderUtil;
import com.sun.xml.rpc.streaming.XMLWriter;

import javax.xml.namespace.QName;

public class IdentityServicesImpl_log_Fault_SOAPSerializer extends SOAPFaultInfoSerializer {
    
    /**
     * For each fault the element name and the type name are the same QName. The _QNAME constant is
     * matched against and written as the detail element name; the _TYPE_QNAME constant is the key
     * for the registry lookup in initialize.
     */
    private static final QName ns1_AccessDenied_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "AccessDenied");
    private static final QName ns1_AccessDenied_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "AccessDenied");
    /**
     * The combined serializer does the reading and supplies the XML type for the type check; the
     * _Serializer field holds its innermost serializer, which is used only for writing.
     */
    private CombinedSerializer ns1_myAccessDenied_LiteralSerializer;
    private CombinedSerializer ns1_myAccessDenied_LiteralSerializer_Serializer;
    private static final QName ns1_TokenExpired_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "TokenExpired");
    private static final QName ns1_TokenExpired_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "TokenExpired");
    private CombinedSerializer ns1_myTokenExpired_LiteralSerializer;
    private CombinedSerializer ns1_myTokenExpired_LiteralSerializer_Serializer;
    private static final QName ns1_GeneralFailure_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
    private static final QName ns1_GeneralFailure_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
    private CombinedSerializer ns1_myGeneralFailure_LiteralSerializer;
    private CombinedSerializer ns1_myGeneralFailure_LiteralSerializer_Serializer;
    private static final int COM_SUN_IDENTITY_IDSVCS_ACCESSDENIED_INDEX = 0;
    private static final int COM_SUN_IDENTITY_IDSVCS_TOKENEXPIRED_INDEX = 1;
    private static final int COM_SUN_IDENTITY_IDSVCS_GENERALFAILURE_INDEX = 2;
    
    public IdentityServicesImpl_log_Fault_SOAPSerializer(boolean encodeType, boolean isNullable) {
        super(encodeType, isNullable);
    }
    
    /**
     * super.initialize runs first so the base fault serializer is set up before the three lookups.
     * If a lookup returns null, the getInnermostSerializer call on it throws NullPointerException
     * and initialization fails.
     */
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        super.initialize(registry);
        ns1_myAccessDenied_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", AccessDenied.class, ns1_AccessDenied_TYPE_QNAME);
        ns1_myAccessDenied_LiteralSerializer_Serializer = ns1_myAccessDenied_LiteralSerializer.getInnermostSerializer();
        ns1_myTokenExpired_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", TokenExpired.class, ns1_TokenExpired_TYPE_QNAME);
        ns1_myTokenExpired_LiteralSerializer_Serializer = ns1_myTokenExpired_LiteralSerializer.getInnermostSerializer();
        ns1_myGeneralFailure_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", GeneralFailure.class, ns1_GeneralFailure_TYPE_QNAME);
        ns1_myGeneralFailure_LiteralSerializer_Serializer = ns1_myGeneralFailure_LiteralSerializer.getInnermostSerializer();
    }
    
    /**
     * Only the first detail entry is decoded, and any further entries are skipped. For example, a
     * detail holding an AccessDenied element with no type attribute is read by the AccessDenied
     * serializer and returned as that object.
     */
    protected Object deserializeDetail(SOAPDeserializationState state, XMLReader reader, SOAPDeserializationContext context, SOAPFaultInfo instance) throws java.lang.Exception {
        boolean isComplete = true;
        QName elementType = null;
        SOAPInstanceBuilder builder = null;
        Object detail = null;
        Object obj;
        
        reader.nextElementContent();
        // An empty detail element leaves nothing to dispatch on, so the generic base-class reader
        // handles it.
        if (reader.getState() == XMLReader.END) {
            return deserializeDetail(reader, context);
        }
        XMLReaderUtil.verifyReaderState(reader, XMLReader.START);
        QName firstEntry = reader.getName();
        // A null type is accepted by the checks below, so in that case the element name alone
        // decides which serializer reads it.
        elementType = getType(reader);
        if(firstEntry.equals(ns1_AccessDenied_QNAME)) {
            // The entry is accepted when its type is absent, equals the serializer's XML type, or
            // is the SOAP-encoding array type with an array serializer; otherwise control falls
            // through to the generic reader at the end.
            if (elementType == null || elementType.equals(ns1_myAccessDenied_LiteralSerializer.getXmlType()) || ((ns1_myAccessDenied_LiteralSerializer instanceof ArraySerializerBase) && elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY))) {
                obj = ns1_myAccessDenied_LiteralSerializer.deserialize(ns1_AccessDenied_QNAME, reader, context);
                detail = obj;
                reader.nextElementContent();
                // Skipping the remaining entries before checking for END lets a detail with extra
                // trailing entries still parse; the state check then confirms the reader sits on
                // the closing detail tag.
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                // isComplete is never set to false in this method, so the decoded detail object is
                // what gets returned.
                return isComplete ? detail : state;
            }
            
        } else if(firstEntry.equals(ns1_GeneralFailure_QNAME)) {
            if (elementType == null || elementType.equals(ns1_myGeneralFailure_LiteralSerializer.getXmlType()) || ((ns1_myGeneralFailure_LiteralSerializer instanceof ArraySerializerBase) && elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY))) {
                obj = ns1_myGeneralFailure_LiteralSerializer.deserialize(ns1_GeneralFailure_QNAME, reader, context);
                detail = obj;
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return isComplete ? detail : state;
            }
            
        } else if(firstEntry.equals(ns1_TokenExpired_QNAME)) {
            if (elementType == null || elementType.equals(ns1_myTokenExpired_LiteralSerializer.getXmlType()) || ((ns1_myTokenExpired_LiteralSerializer instanceof ArraySerializerBase) && elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY))) {
                obj = ns1_myTokenExpired_LiteralSerializer.deserialize(ns1_TokenExpired_QNAME, reader, context);
                detail = obj;
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return isComplete ? detail : state;
            }
            
        }
        // Reached when the first entry's name matches none of the three faults, or when its type
        // attribute disagrees with the serializer chosen by name.
        return deserializeDetail(reader, context);
    }
    
    protected void serializeDetail(Object detail, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        // A null detail is refused with the message key soap.unexpectedNull instead of being
        // written as an empty fault.
        if (detail == null) {
            throw new SerializationException("soap.unexpectedNull");
        }
        writer.startElement(DETAIL_QNAME);
        boolean pushedEncodingStyle = false;
        // The encoding style is pushed only when one is set, and popped below only if the push
        // reported success, so the context's style stack stays balanced.
        if (encodingStyle != null) {
            pushedEncodingStyle = context.pushEncodingStyle(encodingStyle, writer);
        }
        // Dispatch goes by runtime class in the order AccessDenied, GeneralFailure, TokenExpired;
        // a detail of any other class leaves the detail element empty.
        if (detail instanceof AccessDenied) {
            ns1_myAccessDenied_LiteralSerializer_Serializer.serialize(detail, ns1_AccessDenied_QNAME, null, writer, context);
            
        } else if (detail instanceof GeneralFailure) {
            ns1_myGeneralFailure_LiteralSerializer_Serializer.serialize(detail, ns1_GeneralFailure_QNAME, null, writer, context);
            
        } else if (detail instanceof TokenExpired) {
            ns1_myTokenExpired_LiteralSerializer_Serializer.serialize(detail, ns1_TokenExpired_QNAME, null, writer, context);
            
        }
        // The detail element is closed before the encoding style is popped, the reverse of the
        // order in which they were opened.
        writer.endElement();
        if (pushedEncodingStyle) {
            context.popEncodingStyle();
        }
    }
}
