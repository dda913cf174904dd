/*
 * Converts an AccessDenied fault to and from literal XML whose only child is an optional,
 * unqualified message element. initialize must run first, because it fetches from the registry the
 * string serializer that both directions delegate to. Reading parses the child into a temporary
 * and builds the exception only afterwards, since AccessDenied takes its message only through the
 * constructor and has no setter. Writing emits the element only when the message is non-null.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.encoding.*;
import com.sun.xml.rpc.encoding.xsd.XSDConstants;
import com.sun.xml.rpc.encoding.literal.*;
import com.sun.xml.rpc.encoding.literal.DetailFragmentDeserializer;
import com.sun.xml.rpc.encoding.simpletype.*;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.encoding.soap.SOAP12Constants;
import com.sun.xml.rpc.streaming.*;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;
import javax.xml.namespace.QName;
import java.util.List;
import java.util.ArrayList;

public class AccessDenied_LiteralSerializer extends LiteralObjectSerializerBase implements Initializable  {
    /**
     * Element name with an empty namespace, used both to match the message child on read and to
     * name it on write.
     */
    private static final javax.xml.namespace.QName ns1_message_QNAME = new QName("", "message");
    private static final javax.xml.namespace.QName ns2_string_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    /**
     * Set in initialize and null until then, so a serialize or deserialize call made before
     * initialize would fail.
     */
    private CombinedSerializer ns2_myns2_string__java_lang_String_String_Serializer;
    
    public AccessDenied_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public AccessDenied_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        ns2_myns2_string__java_lang_String_String_Serializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, ns2_string_TYPE_QNAME);
    }
    
    public java.lang.Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.AccessDenied instance = null;
        Object messageTemp = null;
        java.lang.Object member=null;
        javax.xml.namespace.QName elementName;
        java.util.List values;
        java.lang.Object value;
        
        // Moves from the enclosing start tag to its first child, or straight to its end tag when
        // the fault has no message.
        reader.nextElementContent();
        elementName = reader.getName();
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_message_QNAME)) {
                messageTemp = ns2_myns2_string__java_lang_String_String_Serializer.deserialize(ns1_message_QNAME, reader, context);
                // A message element that is present but yields null is rejected rather than
                // treated as absent.
                if (messageTemp == null) {
                    throw new DeserializationException("literal.unexpectedNull");
                }
                reader.nextElementContent();
            }
        }
        
        // An empty fault element leaves messageTemp null, giving an AccessDenied whose getMessage
        // returns null.
        instance = new com.sun.identity.idsvcs.AccessDenied((java.lang.String)messageTemp);
        // Any child still unread here, such as an unknown or repeated element, leaves the reader
        // short of the end tag and makes this check fail.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return (java.lang.Object)instance;
    }
    
    public void doSerializeAttributes(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.AccessDenied instance = (com.sun.identity.idsvcs.AccessDenied)obj;
        
    }
    public void doSerialize(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.AccessDenied instance = (com.sun.identity.idsvcs.AccessDenied)obj;
        
        if (instance.getMessage() != null) {
            ns2_myns2_string__java_lang_String_String_Serializer.serialize(instance.getMessage(), ns1_message_QNAME, null, writer, context);
        }
    }
}
