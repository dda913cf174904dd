/*
 * Converts UserDetails objects to and from unqualified literal XML elements for the JAX-RPC
 * runtime. initialize must run first: it fetches the per-element serializers from the registry
 * into fields that both directions rely on. Reading takes repeated "attributes" elements, then
 * repeated "roles" elements, then an optional "token", in that fixed order, and requires the
 * parent's end tag afterwards. Writing emits the same three groups in the same order.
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

public class UserDetails_LiteralSerializer 
    extends LiteralObjectSerializerBase
    implements Initializable
{
    /**
     * Element names carry an empty namespace, while the type QNames below use the service
     * namespace; only the type QNames are used to look up serializers.
     */
    private static final QName ATTRIBUTES_QNAME = new QName("", "attributes");
    private static final QName ATTRIBUTE_TYPE_QNAME = new QName(
        "http://opensso.idsvcs.identity.sun.com/", "attribute");
    private CombinedSerializer attributeSerializer;
    private static final QName ROLES_QNAME = new QName("", "roles");
    private static final QName STRING_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    private CombinedSerializer stringSerializer;
    private static final QName TOKEN_QNAME = new QName("", "token");
    private static final QName TOKEN_TYPE_QNAME = new QName(
        "http://opensso.idsvcs.identity.sun.com/", "token");
    private CombinedSerializer tokenSerializer;
    
    public UserDetails_LiteralSerializer(QName type, String encodingStyle) {
        this(type, encodingStyle, false);
    }
    
    public UserDetails_LiteralSerializer(
        QName type, String encodingStyle, boolean encodeType)
    {
        super(type, true, encodingStyle, encodeType);
    }
    
    /**
     * Until this runs the three serializer fields are null, so any deserialize or serialize call
     * made before it fails with a NullPointerException.
     */
    public void initialize(InternalTypeMappingRegistry registry)
        throws Exception
    {
        attributeSerializer = (CombinedSerializer)registry.getSerializer(
            "", Attribute.class, ATTRIBUTE_TYPE_QNAME);
        stringSerializer = (CombinedSerializer)registry.getSerializer(
            "", java.lang.String.class, STRING_TYPE_QNAME);
        tokenSerializer = (CombinedSerializer)registry.getSerializer(
            "", Token.class, TOKEN_TYPE_QNAME);
    }
    
    public Object doDeserialize(
        XMLReader reader, SOAPDeserializationContext context)
        throws Exception
    {
        UserDetails instance = new UserDetails();
        Object member = null;
        QName elementName;
        List values;
        
        // attributes
        reader.nextElementContent();
        // After the advance the reader sits on the first child element, or on the parent's end tag
        // when the element is empty.
        elementName = reader.getName();
        // When no attributes element is present, the array is set to empty rather than null.
        if ((reader.getState() == XMLReader.START)
            && elementName.equals(ATTRIBUTES_QNAME))
        {
            values = new ArrayList();
            // Consumes consecutive same-named siblings; three attributes elements in a row yield a
            // three-element array. Each pass advances past the element just read, so on exit the
            // reader already sits on the next element and the roles section reads its name without
            // advancing again.
            while ((reader.getState() == XMLReader.START)
                && elementName.equals(ATTRIBUTES_QNAME))
            {
                Object value = attributeSerializer.deserialize(
                    ATTRIBUTES_QNAME, reader, context);
                values.add(value);
                reader.nextElementContent();
                elementName = reader.getName();
            }
            member =
                (Attribute[])new com.sun.identity.idsvcs.Attribute[
                values.size()];
            // toArray fills the pre-sized typed array, so the result is an Attribute[] rather than
            // Object[].
            member = (Attribute[])values.toArray((Attribute[]) member);
            instance.setAttributes((Attribute[])member);
        } else {
            instance.setAttributes(new Attribute[0]);
        }
        
        // roles
        elementName = reader.getName();
        // Same pattern as attributes: consecutive roles elements become a String array, and an
        // absent group gives an empty array.
        if ((reader.getState() == XMLReader.START)
            && elementName.equals(ROLES_QNAME))
        {
            values = new ArrayList();
            while ((reader.getState() == XMLReader.START)
                && elementName.equals(ROLES_QNAME))
            {
                Object value = stringSerializer.deserialize(
                    ROLES_QNAME, reader, context);
                values.add(value);
                reader.nextElementContent();
                elementName = reader.getName();
            }
            member =
                (java.lang.String[])new java.lang.String[
                values.size()];
            member = (java.lang.String[])values.toArray((java.lang.String[]) member);
            instance.setRoles((java.lang.String[])member);
        } else {
            instance.setRoles(new java.lang.String[0]);
        }
        
        // token
        elementName = reader.getName();
        // The token is optional; if it is absent, setToken is never called and the instance keeps
        // whatever the UserDetails constructor gives it.
        if ((reader.getState() == XMLReader.START) &&
            elementName.equals(TOKEN_QNAME))
        {
            member = tokenSerializer.deserialize(
                TOKEN_QNAME, reader, context);
            // A token element that is present but deserializes to null is rejected instead of
            // stored.
            if (member == null) {
                throw new DeserializationException(
                    "literal.unexpectedNull");
            }
            instance.setToken((Token)member);
            // Moves past the token so the end-tag check below sees the parent's closing tag.
            reader.nextElementContent();
        }
        
        // Any leftover element fails here, for example a roles element that appears after the
        // token, or an unknown child.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
        return instance;
    }
    
    public void doSerializeAttributes(
        Object obj, XMLWriter writer, SOAPSerializationContext context)
        throws Exception
    {
        UserDetails instance = (UserDetails)obj;
    }
    
    public void doSerialize(
        Object obj, XMLWriter writer, SOAPSerializationContext context)
        throws Exception
    {
        UserDetails instance = (UserDetails)obj;
        
        // attributes
        if (instance.getAttributes() != null) {
            // A null attributes array writes nothing, which the reader above turns back into an
            // empty array, not null.
            for (int i = 0; i < instance.getAttributes().length; ++i) {
                attributeSerializer.serialize(
                    instance.getAttributes()[i], ATTRIBUTES_QNAME, null,
                    writer, context);
            }
        }
        
        // roles
        if (instance.getRoles() != null) {
            for (int i = 0; i < instance.getRoles().length; ++i) {
                stringSerializer.serialize(
                    instance.getRoles()[i], ROLES_QNAME, null, writer, context);
            }
        }
        
        // token
        if (instance.getToken() != null) {
            // Written last to match the order doDeserialize expects; a token placed before roles
            // would make it stop reading early.
            tokenSerializer.serialize(
                instance.getToken(), TOKEN_QNAME, null, writer, context);
        }
    }
}
