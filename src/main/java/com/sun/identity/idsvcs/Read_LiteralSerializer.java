/*
 * Converts a Read request to and from literal XML with the children name (string), any number of
 * attributes elements (attribute type) and admin (token), expected in that order. initialize must
 * run first because it loads the three delegate serializers that both paths call. Reading fills a
 * new Read step by step: the repeated attributes elements are gathered into a list and turned into
 * an array, and a missing group becomes an empty array rather than null. Writing emits each
 * non-null field, with one attributes element per array entry.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.DeserializationException;
import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPSerializationContext;
import com.sun.xml.rpc.encoding.literal.LiteralObjectSerializerBase;
import com.sun.xml.rpc.streaming.XMLReader;
import com.sun.xml.rpc.streaming.XMLReaderUtil;
import com.sun.xml.rpc.streaming.XMLWriter;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class Read_LiteralSerializer extends LiteralObjectSerializerBase
    implements Initializable
{
    private static final QName NAME_QNAME
        = new QName("", "name");
    private static final QName STRING_TYPE_QNAME
        = SchemaConstants.QNAME_TYPE_STRING;
    private CombinedSerializer stringSerializer;
    /**
     * The same element name repeats once per attribute, with no wrapping element around the group.
     */
    private static final QName ATTRIBUTES_QNAME
        = new QName("", "attributes");
    private static final QName ATTRIBUTE_TYPE_QNAME
        = new QName("http://opensso.idsvcs.identity.sun.com/", "attribute");
    private CombinedSerializer attributeSerializer;
    private static final QName ADMIN_QNAME
        = new QName("", "admin");
    private static final QName TOKEN_TYPE_QNAME
        = new QName("http://opensso.idsvcs.identity.sun.com/", "token");
    private CombinedSerializer tokenSerializer;
    
    public Read_LiteralSerializer(QName type, String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public Read_LiteralSerializer(QName type, String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry)
        throws Exception
    {
        stringSerializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, STRING_TYPE_QNAME);
        attributeSerializer = (CombinedSerializer)registry.getSerializer("", Attribute.class, ATTRIBUTE_TYPE_QNAME);
        tokenSerializer = (CombinedSerializer)registry.getSerializer("", Token.class, TOKEN_TYPE_QNAME);
    }
    
    public Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws Exception
    {
        Read instance = new Read();
        java.lang.Object member = null;
        reader.nextElementContent();
        QName elementName = reader.getName();
        if ((reader.getState() == 1) &&
            elementName.equals(NAME_QNAME))
        {
            member = stringSerializer.deserialize(NAME_QNAME, reader, context);
            // A name element that is present but decodes to null is rejected.
            if (member == null) {
                throw new DeserializationException("literal.unexpectedNull");
            }
            instance.setName((java.lang.String)member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if ((reader.getState() == 1) &&
            elementName.equals(ATTRIBUTES_QNAME))
        {
            // The loop re-tests the element the if just matched, so the first attribute is also
            // read inside the loop; it stops at the first sibling with another name, so three
            // attributes elements followed by admin give a list of three and leave the reader on
            // admin.
            List values = new ArrayList();
            while (true) {
                elementName = reader.getName();
                if ((reader.getState() != 1) ||
                    !elementName.equals(ATTRIBUTES_QNAME)) {
                    break;
                }
                java.lang.Object value = attributeSerializer.deserialize(ATTRIBUTES_QNAME, reader, context);
                if (value == null) {
                    throw new DeserializationException("literal.unexpectedNull");
                }
                values.add(value);
                reader.nextElementContent();
            }
            // The sized array makes toArray return an Attribute[] of exact length, so the cast
            // back to Attribute[] holds; three collected values give an array of length 3.
            member = new Attribute[values.size()];
            member = values.toArray((java.lang.Object[])member);
            instance.setAttributes((Attribute[])member);
        } else {
            // No attributes elements yields an empty array, so getAttributes is never null after a
            // read.
            instance.setAttributes(new Attribute[0]);
        }
        elementName = reader.getName();
        if ((reader.getState() == 1) &&
            elementName.equals(ADMIN_QNAME))
        {
            member = tokenSerializer.deserialize(ADMIN_QNAME, reader, context);
            if (member == null) {
                throw new DeserializationException("literal.unexpectedNull");
            }
            instance.setAdmin((Token)member);
            reader.nextElementContent();
        }
        // Out-of-order or unknown elements stay unconsumed: admin before name reads admin, then
        // leaves name in state 1, which fails this check for state 2.
        XMLReaderUtil.verifyReaderState(reader, 2);
        return instance;
    }
    
    public void doSerializeAttributes(Object obj, XMLWriter writer,
        SOAPSerializationContext context) throws Exception
    {
        Read instance = (Read)obj;
    }
    
    public void doSerialize(Object obj, XMLWriter writer,
        SOAPSerializationContext context) throws Exception
    {
        Read instance = (Read)obj;
        if (instance.getName() != null) {
            stringSerializer.serialize(instance.getName(), NAME_QNAME, null, writer, context);
        }
        // A null array and an empty array both write no attributes elements, and both read back as
        // an empty array.
        if (instance.getAttributes() != null) {
            for (int i = 0;i < instance.getAttributes().length; i++) {
                attributeSerializer.serialize(instance.getAttributes()[i], ATTRIBUTES_QNAME, null, writer, context);
            }
        }
        if (instance.getAdmin() != null) {
            tokenSerializer.serialize(instance.getAdmin(), ADMIN_QNAME, null, writer, context);
        }
    }
}
