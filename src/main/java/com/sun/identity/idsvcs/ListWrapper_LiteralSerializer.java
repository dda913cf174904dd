/*
 * Converts a ListWrapper to and from literal XML in which the array is a run of sibling elements
 * named elements, in the empty namespace, each holding one string. initialize must run before
 * either direction, because both hand every entry to the string serializer it fetches from the
 * registry. Reading collects consecutive elements children into a list, turns the list into a
 * String[] and then requires the closing tag. Writing emits one elements child per array entry and
 * no attributes.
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

public class ListWrapper_LiteralSerializer extends LiteralObjectSerializerBase implements Initializable  {
    private static final javax.xml.namespace.QName ns1_elements_QNAME = new QName("", "elements");
    private static final javax.xml.namespace.QName ns2_string_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    /**
     * Null until initialize runs; reading and writing both use it for every array entry.
     */
    private CombinedSerializer ns2_myns2_string__java_lang_String_String_Serializer;
    
    public ListWrapper_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public ListWrapper_LiteralSerializer(javax.xml.namespace.QName type, java.lang.String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        ns2_myns2_string__java_lang_String_String_Serializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, ns2_string_TYPE_QNAME);
    }
    
    public java.lang.Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.ListWrapper instance = new com.sun.identity.idsvcs.ListWrapper();
        java.lang.Object member=null;
        javax.xml.namespace.QName elementName;
        java.util.List values;
        java.lang.Object value;
        
        // Steps from the wrapper's start tag to its first child, or to its end tag when it has no
        // children.
        reader.nextElementContent();
        elementName = reader.getName();
        // Only a leading elements child starts the array; when there is none, the else branch
        // stores an empty array, so a decoded ListWrapper never holds null.
        if ((reader.getState() == XMLReader.START) && (elementName.equals(ns1_elements_QNAME))) {
            values = new ArrayList();
            for(;;) {
                elementName = reader.getName();
                if ((reader.getState() == XMLReader.START) && (elementName.equals(ns1_elements_QNAME))) {
                    value = ns2_myns2_string__java_lang_String_String_Serializer.deserialize(ns1_elements_QNAME, reader, context);
                    // A null entry aborts the whole read with a DeserializationException rather
                    // than leaving a gap in the array.
                    if (value == null) {
                        throw new DeserializationException("literal.unexpectedNull");
                    }
                    values.add(value);
                    // Advances past the entry just read, so the next pass sees either the next
                    // sibling or the parent's end, and the first state that does not match ends
                    // the loop.
                    reader.nextElementContent();
                } else {
                    break;
                }
            }
            // For two children carrying a and b, the list holds two values and the array becomes
            // {"a", "b"} in document order.
            member = new java.lang.String[values.size()];
            member = values.toArray((Object[]) member);
            instance.setElements((java.lang.String[])member);
        }
        else {
            instance.setElements(new java.lang.String[0]);
        }
        
        // Any child other than elements that is still unread here fails this end-of-element check.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return (java.lang.Object)instance;
    }
    
    public void doSerializeAttributes(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.ListWrapper instance = (com.sun.identity.idsvcs.ListWrapper)obj;
        
    }
    public void doSerialize(java.lang.Object obj, XMLWriter writer, SOAPSerializationContext context) throws java.lang.Exception {
        com.sun.identity.idsvcs.ListWrapper instance = (com.sun.identity.idsvcs.ListWrapper)obj;
        
        // A null array writes no children, which reads back as an empty array, not null.
        if (instance.getElements() != null) {
            for (int i = 0; i < instance.getElements().length; ++i) {
                ns2_myns2_string__java_lang_String_String_Serializer.serialize(instance.getElements()[i], ns1_elements_QNAME, null, writer, context);
            }
        }
    }
}
