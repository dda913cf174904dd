/*
 * Converts IdentityDetails beans to and from literal XML for the JAX-RPC runtime. initialize must
 * run first, because it fetches the string, listWrapper and attribute serializers, and
 * doDeserialize and doSerialize delegate each child element to one of them. Children are
 * unqualified elements in a fixed order: name, type, realm, roleList, groupList, memberList, then
 * zero or more attributes. Reading walks that order once and skips any child that is absent.
 * Writing emits the same order, leaves out null strings and writes one attributes element per
 * array entry.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.encoding.Initializable;
import com.sun.xml.rpc.encoding.literal.LiteralObjectSerializerBase;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;

public class IdentityDetails_LiteralSerializer extends LiteralObjectSerializerBase
    implements Initializable {

    /**
     * Child elements use the empty namespace, so only unqualified elements match, and QName.equals
     * compares the local part case-sensitively.
     */
    private static final javax.xml.namespace.QName NAME_QNAME = new javax.xml.namespace.QName("", "name");//local part is lowercase
    private static final javax.xml.namespace.QName STRING_TYPE_QNAME = SchemaConstants.QNAME_TYPE_STRING;
    /**
     * Set only by initialize, so before that it is null and any read or write that reaches a name,
     * type or realm element fails with a NullPointerException.
     */
    private com.sun.xml.rpc.encoding.CombinedSerializer stringSerializer;
    private static final javax.xml.namespace.QName TYPE_QNAME = new javax.xml.namespace.QName("", "type"); //local part is lowercase
    private static final javax.xml.namespace.QName REALM_QNAME = new javax.xml.namespace.QName("", "realm"); //local part is lowercase
    private static final javax.xml.namespace.QName ROLE_LIST_QNAME = new javax.xml.namespace.QName("", "roleList");
    /**
     * Used only to look up the list serializer, which roleList, groupList and memberList all
     * share.
     */
    private static final javax.xml.namespace.QName LIST_WRAPPER_TYPE_QNAME = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "listWrapper");
    private com.sun.xml.rpc.encoding.CombinedSerializer listWrapperSerializer;
    private static final javax.xml.namespace.QName GROUP_LIST_QNAME = new javax.xml.namespace.QName("", "groupList");
    private static final javax.xml.namespace.QName MEMBER_LIST_QNAME = new javax.xml.namespace.QName("", "memberList");
    /**
     * The element name for each array entry is the plural attributes, while the registry lookup
     * below uses the singular attribute in the service namespace, so the two must not be swapped.
     */
    private static final javax.xml.namespace.QName ATTRIBUTES_QNAME = new javax.xml.namespace.QName("", "attributes");
    private static final javax.xml.namespace.QName ATTRIBUTE_TYPE_QNAME = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "attribute");
    private com.sun.xml.rpc.encoding.CombinedSerializer attributeSerializer;

    public IdentityDetails_LiteralSerializer(javax.xml.namespace.QName type, String encodingStyle) {
        this(type, encodingStyle, false);
    }

    /**
     * Every instance passes true as the second base-class argument, while the caller chooses
     * encodeType, and the registry passes false.
     */
    public IdentityDetails_LiteralSerializer(javax.xml.namespace.QName type, String encodingStyle, boolean encodeType) {
        super(type, true, encodingStyle, encodeType);
    }

    /**
     * Must complete before the first doDeserialize or doSerialize call. Each helper is looked up
     * under encoding style "" with the same QNames the registry binds it under.
     */
    public void initialize(com.sun.xml.rpc.encoding.InternalTypeMappingRegistry registry)
        throws Exception {
        stringSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", java.lang.String.class, STRING_TYPE_QNAME);
        listWrapperSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", com.sun.identity.idsvcs.ListWrapper.class, LIST_WRAPPER_TYPE_QNAME);
        attributeSerializer = (com.sun.xml.rpc.encoding.CombinedSerializer) registry.getSerializer("", com.sun.identity.idsvcs.Attribute.class, ATTRIBUTE_TYPE_QNAME);
    }

    /**
     * Reads children strictly in order, and each block consumes its element only when the reader
     * sits on that start tag. Out-of-order input fails. For example, with realm followed by name,
     * realm is consumed, name matches no later block, and the final end-state check throws.
     */
    public java.lang.Object doDeserialize(com.sun.xml.rpc.streaming.XMLReader reader,
        com.sun.xml.rpc.encoding.SOAPDeserializationContext context)
        throws java.lang.Exception {
        com.sun.identity.idsvcs.IdentityDetails instance = new com.sun.identity.idsvcs.IdentityDetails();
        java.lang.Object member = null;
        // Moves from the IdentityDetails start tag to its first child, or to its end tag when
        // there are no children; an empty element yields a bean whose only set field is an empty
        // attributes array.
        reader.nextElementContent();
        javax.xml.namespace.QName elementName = reader.getName();
        if (reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START && elementName.equals(NAME_QNAME)) {
            member = stringSerializer.deserialize(NAME_QNAME, reader, context);
            // A nil name element is rejected, while a missing name is skipped and leaves the field
            // unset; type and realm follow the same rule.
            if (member == null) {
                throw new com.sun.xml.rpc.encoding.DeserializationException("literal.unexpectedNull");
            }
            instance.setName((java.lang.String) member);
            // Advances past the consumed element so that the next block sees the following
            // sibling.
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if (reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START && elementName.equals(TYPE_QNAME)) {
            member = stringSerializer.deserialize(TYPE_QNAME, reader, context);
            if (member == null) {
                throw new com.sun.xml.rpc.encoding.DeserializationException("literal.unexpectedNull");
            }
            instance.setType((java.lang.String) member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if (reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START && elementName.equals(REALM_QNAME)) {
            member = stringSerializer.deserialize(REALM_QNAME, reader, context);
            if (member == null) {
                throw new com.sun.xml.rpc.encoding.DeserializationException("literal.unexpectedNull");
            }
            instance.setRealm((java.lang.String) member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if (reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START && elementName.equals(ROLE_LIST_QNAME)) {
            // Unlike the string fields, a null list is accepted and stored as null.
            member = listWrapperSerializer.deserialize(ROLE_LIST_QNAME, reader, context);
            instance.setRoleList((com.sun.identity.idsvcs.ListWrapper) member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if (reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START && elementName.equals(GROUP_LIST_QNAME)) {
            member = listWrapperSerializer.deserialize(GROUP_LIST_QNAME, reader, context);
            instance.setGroupList((com.sun.identity.idsvcs.ListWrapper) member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if (reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START && elementName.equals(MEMBER_LIST_QNAME)) {
            member = listWrapperSerializer.deserialize(MEMBER_LIST_QNAME, reader, context);
            instance.setMemberList((com.sun.identity.idsvcs.ListWrapper) member);
            reader.nextElementContent();
        }
        elementName = reader.getName();
        if (reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START && elementName.equals(ATTRIBUTES_QNAME)) {
            java.util.List values = new java.util.ArrayList();
            // Collects consecutive attributes elements and stops at the first sibling with another
            // name; that sibling then fails the end-state check. For example, three attributes
            // children produce an array of length 3.
            while (reader.getState() == com.sun.xml.rpc.streaming.XMLReader.START && elementName.equals(ATTRIBUTES_QNAME)) {
                java.lang.Object value = attributeSerializer.deserialize(ATTRIBUTES_QNAME, reader, context);
                values.add(value);
                reader.nextElementContent();
                elementName = reader.getName();
            }
            com.sun.identity.idsvcs.Attribute[] result = new com.sun.identity.idsvcs.Attribute[values.size()];
            // toArray fills the pre-sized typed array, so setAttributes receives an Attribute[]
            // and not an Object[].
            member = (java.lang.Object[]) values.toArray(result);
            instance.setAttributes((com.sun.identity.idsvcs.Attribute[]) member);
        } else {
            // With no attributes element the bean gets an empty array, never null, so readers of a
            // deserialized bean need no null check here.
            instance.setAttributes(new com.sun.identity.idsvcs.Attribute[0]);
        }
        // Throws unless the reader is at the IdentityDetails end tag, which rejects any unknown or
        // leftover child.
        com.sun.xml.rpc.streaming.XMLReaderUtil.verifyReaderState(reader, com.sun.xml.rpc.streaming.XMLReader.END);
        return instance;
    }

    /**
     * Writes no XML attributes on the IdentityDetails element; all of its data goes out as child
     * elements in doSerialize.
     */
    public void doSerializeAttributes(java.lang.Object obj, com.sun.xml.rpc.streaming.XMLWriter writer, com.sun.xml.rpc.encoding.SOAPSerializationContext context)
        throws java.lang.Exception {
        com.sun.identity.idsvcs.IdentityDetails instance = (com.sun.identity.idsvcs.IdentityDetails) obj;

    }

    public void doSerialize(java.lang.Object obj, com.sun.xml.rpc.streaming.XMLWriter writer, com.sun.xml.rpc.encoding.SOAPSerializationContext context)
        throws java.lang.Exception {
        com.sun.identity.idsvcs.IdentityDetails instance = (com.sun.identity.idsvcs.IdentityDetails) obj;

        // Null strings are omitted, and the reader treats an omitted element as absent, which
        // leaves the field unset.
        if (instance.getName() != null) {
            stringSerializer.serialize(instance.getName(), NAME_QNAME, null, writer, context);
        }
        if (instance.getType() != null) {
            stringSerializer.serialize(instance.getType(), TYPE_QNAME, null, writer, context);
        }
        if (instance.getRealm() != null) {
            stringSerializer.serialize(instance.getRealm(), REALM_QNAME, null, writer, context);
        }
        // The three lists go to listWrapperSerializer even when null, so how a null list appears
        // in the XML is left to that serializer.
        listWrapperSerializer.serialize(instance.getRoleList(), ROLE_LIST_QNAME, null, writer, context);
        listWrapperSerializer.serialize(instance.getGroupList(), GROUP_LIST_QNAME, null, writer, context);
        listWrapperSerializer.serialize(instance.getMemberList(), MEMBER_LIST_QNAME, null, writer, context);
        // A null array writes nothing and is read back as an empty array, so null and empty are
        // not distinguished after a round trip.
        if (instance.getAttributes() != null) {
            for (int i = 0; i < instance.getAttributes().length; ++i) {
                attributeSerializer.serialize(instance.getAttributes()[i], ATTRIBUTES_QNAME, null, writer, context);
            }
        }
    }

}
