/*
 * Converts a ReadResponse to and from literal XML whose only child is an optional return element
 * typed as identityDetails. initialize fetches the IdentityDetails serializer from the registry
 * and must run first, since both directions delegate to it. An empty response is created up front
 * and filled in only if the return element is found.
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

import javax.xml.namespace.QName;

public class ReadResponse_LiteralSerializer
    extends LiteralObjectSerializerBase
    implements Initializable
{
    private static final QName RETURN_QNAME
        = new QName("", "return");
    private static final QName IDENTITY_DETAILS_TYPE_QNAME
        = new QName("http://opensso.idsvcs.identity.sun.com/", "identityDetails");
    private CombinedSerializer identityDetailsSerializer;
    
    public ReadResponse_LiteralSerializer(QName type, String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public ReadResponse_LiteralSerializer(QName type, String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }
    
    public void initialize(InternalTypeMappingRegistry registry)
        throws Exception
    {
        // The cast to CombinedSerializer fails right here if the registry returns another kind of
        // serializer.
        identityDetailsSerializer = (CombinedSerializer)registry.getSerializer("", IdentityDetails.class, IDENTITY_DETAILS_TYPE_QNAME);
    }
    
    public Object doDeserialize(XMLReader reader,
        SOAPDeserializationContext context) throws Exception
    {
        ReadResponse instance = new ReadResponse();
        java.lang.Object member = null;
        reader.nextElementContent();
        QName elementName = reader.getName();
        // When the element is absent, set_return is never called and the response keeps the null
        // result from its no-argument constructor.
        if ((reader.getState() == 1) &&
            elementName.equals(RETURN_QNAME))
        {
            member = identityDetailsSerializer.deserialize(RETURN_QNAME, reader, context);
            // A return element that is present but decodes to null is an error, separate from the
            // absent case.
            if (member == null) {
                throw new DeserializationException("literal.unexpectedNull");
            }
            instance.set_return((IdentityDetails)member);
            reader.nextElementContent();
        }
        // An unexpected child leaves the reader in state 1 and fails this check for state 2.
        XMLReaderUtil.verifyReaderState(reader, 2);
        return instance;
    }
    
    public void doSerializeAttributes(Object obj, XMLWriter writer,
        SOAPSerializationContext context) throws Exception
    {
        ReadResponse instance = (ReadResponse)obj;
    }
    
    public void doSerialize(Object obj, XMLWriter writer,
        SOAPSerializationContext context) throws Exception
    {
        ReadResponse instance = (ReadResponse)obj;
        // A null result writes nothing and so reads back as a null result.
        if (instance.get_return() != null) {
            identityDetailsSerializer.serialize(instance.get_return(), RETURN_QNAME, null, writer, context);
        }
    }
}
