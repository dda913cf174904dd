/*
 * Converts an AttributesRequest to and from literal XML as zero or more attributeNames elements,
 * then an optional subject, then an optional refresh, read and written in that fixed order.
 * initialize fetches three delegate serializers, one for strings, one for the Token type in its
 * service namespace and one for booleans, and it must run before any other call. Reading fills a
 * new bean through setters, looking ahead at each element name to decide whether the next field is
 * present. Writing skips each null field.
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

public class AttributesRequest_LiteralSerializer extends LiteralObjectSerializerBase implements Initializable  {
    private static final javax.xml.namespace.QName ns1_attributeNames_QNAME = new QName("", "attributeNames");
    private static final javax.xml.namespace.QName ns2_string_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    private CombinedSerializer ns2_myns2_string__java_lang_String_String_Serializer;
    private static final javax.xml.namespace.QName ns1_subject_QNAME = new QName("", "subject");
    /**
     * Schema type name in the service namespace under which the Token serializer is looked up; the
     * child element names themselves stay unqualified.
     */
    private static final javax.xml.namespace.QName ns3_token_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "token");
    private CombinedSerializer ns3_myToken_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_refresh_QNAME = new QName("", "refresh");
    private static final javax.xml.namespace.QName ns2_boolean_TYPE_QNAME = SchemaConstants.QNAME_TYPE_BOOLEAN;
    private CombinedSerializer ns2_myns2__boolean__java_lang_Boolean_Boolean_Serializer;
    
    public AttributesRequest_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public AttributesRequest_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    /**
     * Each lookup is keyed by Java class and schema type, and until this runs all three serializer
     * fields are null.
     */
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        ns2_myns2_string__java_lang_String_String_Serializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, ns2_string_TYPE_QNAME);
        ns3_myToken_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.Token.class, ns3_token_TYPE_QNAME);
        ns2_myns2__boolean__java_lang_Boolean_Boolean_Serializer = (CombinedSerializer)registry.getSerializer("", java.lang.Boolean.class, ns2_boolean_TYPE_QNAME);
    }
    
    public java.lang.Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.AttributesRequest instance = new com.sun.identity.idsvcs.AttributesRequest();
        java.lang.Object member=null;
        javax.xml.namespace.QName elementName;
        java.util.List values;
        java.lang.Object value;
        
        reader.nextElementContent();
        elementName = reader.getName();
        // Only a leading attributeNames element starts the list; any other first child falls
        // through to the else branch.
        if ((reader.getState() == XMLReader.START) && (elementName.equals(ns1_attributeNames_QNAME))) {
            values = new ArrayList();
            // Reads consecutive attributeNames elements until a different element or the end tag
            // appears, so two names in a row give a list of length 2.
            for(;;) {
                elementName = reader.getName();
                if ((reader.getState() == XMLReader.START) && (elementName.equals(ns1_attributeNames_QNAME))) {
                    value = ns2_myns2_string__java_lang_String_String_Serializer.deserialize(ns1_attributeNames_QNAME, reader, context);
                    if (value == null) {
                        throw new DeserializationException("literal.unexpectedNull");
                    }
                    values.add(value);
                    reader.nextElementContent();
                } else {
                    break;
                }
            }
            // Sizing the typed array to the list makes toArray fill it in place and keeps the
            // String array cast valid.
            member = new java.lang.String[values.size()];
            member = values.toArray((Object[]) member);
            instance.setAttributeNames((java.lang.String[])member);
        }
        else {
            // When no names are present, the field gets an empty array rather than null.
            instance.setAttributeNames(new java.lang.String[0]);
        }
        elementName = reader.getName();
        // subject is optional; if the next element is not subject, it is left for the refresh
        // check.
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_subject_QNAME)) {
                // Delegates the nested token element to the Token serializer; a subject that is
                // present but yields null is rejected.
                member = ns3_myToken_LiteralSerializer.deserialize(ns1_subject_QNAME, reader, context);
                if (member == null) {
                    throw new DeserializationException("literal.unexpectedNull");
                }
                instance.setSubject((com.sun.identity.idsvcs.Token)member);
                reader.nextElementContent();
            }
        }
        elementName = reader.getName();
        if (reader.getState() == XMLReader.START) {
            if (elementName.equals(ns1_refresh_QNAME)) {
                // refresh comes last; a present element that yields null is rejected rather than
                // left unset.
                member = ns2_myns2__boolean__java_lang_Boolean_Boolean_Serializer.deserialize(ns1_refresh_QNAME, reader, context);
                if (member == null) {
                    throw new DeserializationException("literal.unexpectedNull");
                }
                instance.setRefresh((java.lang.Boolean)member);
                reader.nextElementContent();
            }
        }
        
        // Elements out of order, such as refresh before subject, are never consumed and make this
        // end-tag check fail.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return (java.lang.Object)instance;
    }
    
    public void doSerializeAttributes(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.AttributesRequest instance = (com.sun.identity.idsvcs.AttributesRequest)obj;
        
    }
    public void doSerialize(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.AttributesRequest instance = (com.sun.identity.idsvcs.AttributesRequest)obj;
        
        // Each name becomes its own attributeNames element; a null array writes none and reads
        // back as an empty array.
        if (instance.getAttributeNames() != null) {
            for (int i = 0; i < instance.getAttributeNames().length; ++i) {
                ns2_myns2_string__java_lang_String_String_Serializer.serialize(instance.getAttributeNames()[i], ns1_attributeNames_QNAME, null, writer, context);
            }
        }
        if (instance.getSubject() != null) {
            ns3_myToken_LiteralSerializer.serialize(instance.getSubject(), ns1_subject_QNAME, null, writer, context);
        }
        if (instance.getRefresh() != null) {
            ns2_myns2__boolean__java_lang_Boolean_Boolean_Serializer.serialize(instance.getRefresh(), ns1_refresh_QNAME, null, writer, context);
        }
    }
}
