/*
 * Converts a GetCookieNameForTokenResponse to and from literal XML with at most one return child
 * holding its string result. The string serializer fetched in initialize handles that child in
 * both directions, so initialize must run before any other call. An absent element reads back as a
 * null result, and a null result is written as no element, so the two directions agree.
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

public class GetCookieNameForTokenResponse_LiteralSerializer extends LiteralObjectSerializerBase implements Initializable  {
    /**
     * Unqualified element name return, mapped onto the Java field _return.
     */
    private static final javax.xml.namespace.QName ns1_return_QNAME = new QName("", "return");
    private static final javax.xml.namespace.QName ns2_string_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    /**
     * Null until initialize assigns it from the registry.
     */
    private CombinedSerializer ns2_myns2_string__java_lang_String_String_Serializer;
    
    public GetCookieNameForTokenResponse_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public GetCookieNameForTokenResponse_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        ns2_myns2_string__java_lang_String_String_Serializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, ns2_string_TYPE_QNAME);
    }
    
    public java.lang.Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.GetCookieNameForTokenResponse instance = new com.sun.identity.idsvcs.GetCookieNameForTokenResponse();
        java.lang.Object member=null;
        javax.xml.namespace.QName elementName;
        java.util.List values;
        java.lang.Object value;
        
        // Steps from the enclosing start tag to its first child, or to its end tag when no result
        // was sent.
        reader.nextElementContent();
        elementName = reader.getName();
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_return_QNAME)) {
                // A return element that is present but yields null is rejected instead of being
                // stored.
                member = ns2_myns2_string__java_lang_String_String_Serializer.deserialize(ns1_return_QNAME, reader, context);
                if (member == null) {
                    throw new DeserializationException("literal.unexpectedNull");
                }
                instance.set_return((java.lang.String)member);
                // Advances past the consumed child so that the end-tag check below sees the
                // reader's next position.
                reader.nextElementContent();
            }
        }
        
        // Any unexpected element or second return element is left unread and makes this check
        // fail.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return (java.lang.Object)instance;
    }
    
    public void doSerializeAttributes(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.GetCookieNameForTokenResponse instance = (com.sun.identity.idsvcs.GetCookieNameForTokenResponse)obj;
        
    }
    public void doSerialize(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.GetCookieNameForTokenResponse instance = (com.sun.identity.idsvcs.GetCookieNameForTokenResponse)obj;
        
        // Skipping a null result keeps the output an empty element, which reading treats as no
        // result.
        if (instance.get_return() != null) {
            ns2_myns2_string__java_lang_String_String_Serializer.serialize(instance.get_return(), ns1_return_QNAME, null, writer, context);
        }
    }
}
