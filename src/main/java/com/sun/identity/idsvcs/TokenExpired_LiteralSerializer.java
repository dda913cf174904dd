/*
 * Converts a TokenExpired exception to and from literal XML with one optional message element of
 * string type. initialize must be called before use, because it supplies the string serializer
 * that both directions rely on. The read side decodes the message first and then passes it to the
 * constructor, the only place it can be set. The write side outputs the element only for a
 * non-null message.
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

import javax.xml.namespace.QName;

public class TokenExpired_LiteralSerializer
    extends LiteralObjectSerializerBase
    implements Initializable
{
    private static final QName MESSAGE_QNAME
        = new QName("", "message");
    private static final QName STRING_TYPE_QNAME
        = SchemaConstants.QNAME_TYPE_STRING;
    private CombinedSerializer stringSerializer;
    
    public TokenExpired_LiteralSerializer(QName type, String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public TokenExpired_LiteralSerializer(QName type, String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry)
        throws Exception
    {
        stringSerializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, STRING_TYPE_QNAME);
    }
    
    public Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws Exception
    {
        TokenExpired instance = null;
        java.lang.Object messageTemp = null;
        java.lang.Object member = null;
        reader.nextElementContent();
        QName elementName = reader.getName();
        // With no message element, messageTemp remains null and the exception carries a null
        // message.
        if ((reader.getState() == 1) &&
            elementName.equals(MESSAGE_QNAME))
        {
            messageTemp = stringSerializer.deserialize(MESSAGE_QNAME, reader, context);
            // A message element that is present yet decodes to null is rejected rather than read
            // as missing.
            if (messageTemp == null) {
                throw new DeserializationException("literal.unexpectedNull");
            }
            reader.nextElementContent();
        }
        instance = new TokenExpired((java.lang.String)messageTemp);
        // Any child other than message is left unconsumed, keeping the reader in state 1, so this
        // check for state 2 fails.
        XMLReaderUtil.verifyReaderState(reader, 2);
        return instance;
    }
    
    public void doSerializeAttributes(Object obj, XMLWriter writer,
        SOAPSerializationContext context) throws Exception
    {
        // The type has no XML attributes, so this writes nothing.
        TokenExpired instance = (TokenExpired)obj;
    }
    
    public void doSerialize(Object obj, XMLWriter writer,
        SOAPSerializationContext context) throws Exception
    {
        TokenExpired instance = (TokenExpired)obj;
        // Leaving out a null message lets the read side restore it as null.
        if (instance.getMessage() != null) {
            stringSerializer.serialize(instance.getMessage(), MESSAGE_QNAME, null, writer, context);
        }
    }
}
