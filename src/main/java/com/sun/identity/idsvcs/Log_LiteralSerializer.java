/*
 * Converts a Log to and from literal XML with four optional children, app and subject as tokens
 * and logName and message as strings, read and written in that fixed order. initialize must run
 * first, because it fetches the token and string serializers that both doDeserialize and
 * doSerialize call through; until then those fields are null. A null field is left out on write,
 * and a missing element leaves its setter uncalled on read, so both directions treat absence the
 * same way.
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

public class Log_LiteralSerializer extends LiteralObjectSerializerBase
    implements Initializable
{
    /**
     * Element names use an empty namespace, while the token type name is namespace-qualified.
     */
    private static final QName APP_QNAME
        = new QName("", "app");
    private static final QName TOKEN_TYPE_QNAME
        = new QName("http://opensso.idsvcs.identity.sun.com/", "token");
    private CombinedSerializer tokenSerializer;
    private static final QName SUBJECT_QNAME
        = new QName("", "subject");
    private static final QName LOG_NAME_QNAME
        = new QName("", "logName");
    private static final QName STRING_TYPE_QNAME
        = SchemaConstants.QNAME_TYPE_STRING;
    private CombinedSerializer stringSerializer;
    private static final QName MESSAGE_QNAME
        = new QName("", "message");
    
    public Log_LiteralSerializer(QName type, String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public Log_LiteralSerializer(QName type, String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    /**
     * Each lookup pairs a Java class with a schema type name; a result that is not a
     * CombinedSerializer fails here with a ClassCastException rather than later during a call.
     */
    public void initialize(InternalTypeMappingRegistry registry)
        throws Exception
    {
        tokenSerializer = (CombinedSerializer)registry.getSerializer("", Token.class, TOKEN_TYPE_QNAME);
        stringSerializer = (CombinedSerializer)registry.getSerializer("", java.lang.String.class, STRING_TYPE_QNAME);
    }
    
    public Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws Exception
    {
        Log instance = new Log();
        java.lang.Object member = null;
        // Steps into the Log element so each check below sees the next child in turn.
        reader.nextElementContent();
        QName elementName = reader.getName();
        // Each child is matched only at its place in the sequence: if subject comes before app,
        // the app check is skipped, subject is read, and the later app element stays unconsumed
        // and fails the final state check.
        if ((reader.getState() == 1) &&
            elementName.equals(APP_QNAME))
        {
            member = tokenSerializer.deserialize(APP_QNAME, reader, context);
            // An element that is present but decodes to null is rejected, whereas an absent
            // element is simply not set.
            if (member == null) {
                throw new DeserializationException("literal.unexpectedNull");
            }
            instance.setApp((Token)member);
            // Advances past the element just read so the next check sees its sibling.
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if ((reader.getState() == 1) &&
            elementName.equals(SUBJECT_QNAME))
        {
            member = tokenSerializer.deserialize(SUBJECT_QNAME, reader, context);
            if (member == null) {
                throw new DeserializationException("literal.unexpectedNull");
            }
            instance.setSubject((Token)member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if ((reader.getState() == 1) &&
            elementName.equals(LOG_NAME_QNAME))
        {
            member = stringSerializer.deserialize(LOG_NAME_QNAME, reader, context);
            if (member == null) {
                throw new DeserializationException("literal.unexpectedNull");
            }
            instance.setLogName((java.lang.String)member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if ((reader.getState() == 1) &&
            elementName.equals(MESSAGE_QNAME))
        {
            member = stringSerializer.deserialize(MESSAGE_QNAME, reader, context);
            if (member == null) {
                throw new DeserializationException("literal.unexpectedNull");
            }
            instance.setMessage((java.lang.String)member);
            reader.nextElementContent();
        }
        // Any child that no check consumed leaves the reader in state 1 and fails this check for
        // state 2, so unknown or out-of-order elements make the whole read fail.
        XMLReaderUtil.verifyReaderState(reader, 2);
        return instance;
    }
    
    /**
     * Log has no XML attributes, so this only casts its argument and writes nothing.
     */
    public void doSerializeAttributes(Object obj, XMLWriter writer,
        SOAPSerializationContext context) throws Exception
    {
        Log instance = (Log)obj;
    }
    
    public void doSerialize(Object obj, XMLWriter writer,
        SOAPSerializationContext context) throws Exception
    {
        Log instance = (Log)obj;
        // Null fields are omitted rather than written as empty elements, which matches the read
        // side.
        if (instance.getApp() != null) {
            tokenSerializer.serialize(instance.getApp(), APP_QNAME, null, writer, context);
        }
        if (instance.getSubject() != null) {
            tokenSerializer.serialize(instance.getSubject(), SUBJECT_QNAME, null, writer, context);
        }
        if (instance.getLogName() != null) {
            stringSerializer.serialize(instance.getLogName(), LOG_NAME_QNAME, null, writer, context);
        }
        if (instance.getMessage() != null) {
            stringSerializer.serialize(instance.getMessage(), MESSAGE_QNAME, null, writer, context);
        }
    }
}
