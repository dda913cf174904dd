/*
 * Converts the GeneralFailure fault of getCookieNameForToken between a SOAP detail element and a
 * Java object. initialize must run first: it fetches the GeneralFailure serializer from the
 * registry and keeps that serializer's innermost serializer for writing. deserializeDetail reads a
 * matching first detail entry and passes anything else to the inherited generic reader.
 * serializeDetail writes the object inside a detail element under the configured encoding style.
 */
package com.sun.identity.idsvcs;


import com.sun.xml.rpc.encoding.*;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.encoding.soap.SOAP12Constants;
import com.sun.xml.rpc.soap.message.SOAPFaultInfo;
import com.sun.xml.rpc.streaming.*;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;
import javax.xml.namespace.QName;

public class IdentityServicesImpl_getCookieNameForToken_Fault_SOAPSerializer extends SOAPFaultInfoSerializer {
    private static final javax.xml.namespace.QName ns1_GeneralFailure_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
    private static final javax.xml.namespace.QName ns1_GeneralFailure_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
    /**
     * This field is null until initialize runs, and both detail methods dereference it, so calling
     * either of them earlier fails.
     */
    private CombinedSerializer ns1_myGeneralFailure_LiteralSerializer;
    private CombinedSerializer ns1_myGeneralFailure_LiteralSerializer_Serializer;
    private static final int COM_SUN_IDENTITY_IDSVCS_GENERALFAILURE_INDEX = 0;
    
    public IdentityServicesImpl_getCookieNameForToken_Fault_SOAPSerializer(boolean encodeType, boolean isNullable) {
        super(encodeType, isNullable);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws java.lang.Exception {
        super.initialize(registry);
        ns1_myGeneralFailure_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.GeneralFailure.class, ns1_GeneralFailure_TYPE_QNAME);
        ns1_myGeneralFailure_LiteralSerializer_Serializer = ns1_myGeneralFailure_LiteralSerializer.getInnermostSerializer();
    }
    
    protected java.lang.Object deserializeDetail(SOAPDeserializationState state, XMLReader reader,
        SOAPDeserializationContext context, SOAPFaultInfo instance) throws java.lang.Exception {
        boolean isComplete = true;
        javax.xml.namespace.QName elementName;
        javax.xml.namespace.QName elementType = null;
        SOAPInstanceBuilder builder = null;
        java.lang.Object detail = null;
        java.lang.Object obj = null;
        
        // Enters the detail's content; reaching END at once means the detail had no entries, and
        // the base reader handles that case.
        reader.nextElementContent();
        if (reader.getState() == XMLReader.END)
            return deserializeDetail(reader, context);
        XMLReaderUtil.verifyReaderState(reader, XMLReader.START);
        elementName = reader.getName();
        elementType = getType(reader);
        if (elementName.equals(ns1_GeneralFailure_QNAME)) {
            // An entry matches when it has no type, the serializer's own XML type, or the SOAP
            // array type for an array serializer. A GeneralFailure element with any other type
            // falls through to the generic reader.
            if (elementType == null || 
                (elementType.equals(ns1_myGeneralFailure_LiteralSerializer.getXmlType()) ||
                (ns1_myGeneralFailure_LiteralSerializer instanceof ArraySerializerBase &&
                elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY)) ) ) {
                obj = ns1_myGeneralFailure_LiteralSerializer.deserialize(ns1_GeneralFailure_QNAME, reader, context);
                detail = obj;
                // Steps past the element just read and drops any further entries;
                // verifyReaderState then throws unless the reader stands on the detail's end tag.
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                // isComplete is never changed in this method, so the parsed object is returned
                // rather than the state.
                return (isComplete ? (Object)detail : (Object)state);
            } 
        }
        return deserializeDetail(reader, context);
    }
    
    protected void serializeDetail(java.lang.Object detail, XMLWriter writer, SOAPSerializationContext context)
        throws java.lang.Exception {
        // A null detail is rejected before any output, so no unclosed detail element is written.
        if (detail == null) {
            throw new SerializationException("soap.unexpectedNull");
        }
        writer.startElement(DETAIL_QNAME);
        
        boolean pushedEncodingStyle = false;
        // The flag records whether a push took effect, so the pop after endElement happens only
        // when something was pushed.
        if (encodingStyle != null) {
            pushedEncodingStyle = context.pushEncodingStyle(encodingStyle, writer);
        }
        // A detail of any other class leaves the detail element empty without error.
        if (detail instanceof com.sun.identity.idsvcs.GeneralFailure) {
            ns1_myGeneralFailure_LiteralSerializer_Serializer.serialize(detail, ns1_GeneralFailure_QNAME, null, writer, context);
        }
        writer.endElement();
        if (pushedEncodingStyle) {
            context.popEncodingStyle();
        }
    }
}
