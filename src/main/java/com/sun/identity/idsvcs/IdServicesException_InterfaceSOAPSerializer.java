/*
 * Serializes and deserializes the IdServicesException fault family by handing each value to one
 * literal serializer per concrete fault type. initialize must run before either dispatch method,
 * because it fills every serializer field they use. It resolves the five subtype serializers from
 * the registry and builds the base-type serializer directly. Reading chooses a serializer by the
 * element's XML type. Writing chooses by the object's runtime class. In both directions the base
 * IdServicesException serializer is the fallback.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.encoding.*;
import com.sun.xml.rpc.encoding.literal.DetailFragmentDeserializer;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.soap.SOAPVersion;
import com.sun.xml.rpc.streaming.*;
import com.sun.xml.rpc.wsdl.document.schema.SchemaConstants;
import javax.xml.namespace.QName;

public class IdServicesException_InterfaceSOAPSerializer extends InterfaceSerializerBase implements Initializable {
    /**
     * Each TYPE_QNAME pairs with the serializer field below it. The QName is the registry key used
     * in initialize, and the resolved serializer's getXmlType is the value that doDeserialize
     * compares against.
     */
    private static final javax.xml.namespace.QName ns1_AccessDenied_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "AccessDenied");
    private CombinedSerializer ns1_myAccessDenied_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_GeneralFailure_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
    private CombinedSerializer ns1_myGeneralFailure_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_NeedMoreCredentials_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "NeedMoreCredentials");
    private CombinedSerializer ns1_myNeedMoreCredentials_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_ObjectNotFound_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "ObjectNotFound");
    private CombinedSerializer ns1_myObjectNotFound_LiteralSerializer;
    private static final javax.xml.namespace.QName ns1_TokenExpired_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "TokenExpired");
    private CombinedSerializer ns1_myTokenExpired_LiteralSerializer;
    /**
     * This base-type serializer is the only one not fetched from the registry; initialize
     * constructs it.
     */
    private CombinedSerializer ns1_myIdServicesException_LiteralSerializer;
    
    public IdServicesException_InterfaceSOAPSerializer(QName type, String encodingStyle, boolean encodeType) {
        super(type, encodeType, true, encodingStyle);
    }
    
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        ns1_myAccessDenied_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.AccessDenied.class, ns1_AccessDenied_TYPE_QNAME);
        // The registry result is replaced by its innermost serializer, and each of the five
        // subtype lookups repeats this fetch-then-unwrap pair, so later getXmlType, deserialize
        // and serialize calls go to that innermost serializer.
        ns1_myAccessDenied_LiteralSerializer = ns1_myAccessDenied_LiteralSerializer.getInnermostSerializer();
        ns1_myGeneralFailure_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.GeneralFailure.class, ns1_GeneralFailure_TYPE_QNAME);
        ns1_myGeneralFailure_LiteralSerializer = ns1_myGeneralFailure_LiteralSerializer.getInnermostSerializer();
        ns1_myNeedMoreCredentials_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.NeedMoreCredentials.class, ns1_NeedMoreCredentials_TYPE_QNAME);
        ns1_myNeedMoreCredentials_LiteralSerializer = ns1_myNeedMoreCredentials_LiteralSerializer.getInnermostSerializer();
        ns1_myObjectNotFound_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.ObjectNotFound.class, ns1_ObjectNotFound_TYPE_QNAME);
        ns1_myObjectNotFound_LiteralSerializer = ns1_myObjectNotFound_LiteralSerializer.getInnermostSerializer();
        ns1_myTokenExpired_LiteralSerializer = (CombinedSerializer)registry.getSerializer("", com.sun.identity.idsvcs.TokenExpired.class, ns1_TokenExpired_TYPE_QNAME);
        ns1_myTokenExpired_LiteralSerializer = ns1_myTokenExpired_LiteralSerializer.getInnermostSerializer();
        QName type = new QName("http://opensso.idsvcs.identity.sun.com/", "IdServicesException");
        // The base serializer is built here with an empty encoding style and DONT_ENCODE_TYPE,
        // then initialized explicitly if it is Initializable, since it never passes through the
        // registry.
        CombinedSerializer interfaceSerializer = new com.sun.identity.idsvcs.IdServicesException_LiteralSerializer(type, "", DONT_ENCODE_TYPE);
        ns1_myIdServicesException_LiteralSerializer = interfaceSerializer.getInnermostSerializer();
        if (ns1_myIdServicesException_LiteralSerializer instanceof Initializable) {
            ((Initializable)ns1_myIdServicesException_LiteralSerializer).initialize(registry);
        }
    }
    
    public java.lang.Object doDeserialize(javax.xml.namespace.QName name, XMLReader reader,
        SOAPDeserializationContext context) throws Exception {
        // getType reports the type of the current element and may return null. The chain below
        // sends a null type to the base serializer rather than to any subtype.
        javax.xml.namespace.QName elementType = getType(reader);
        // Subtypes are tested first, and each test guards against a null type, so only the final
        // branch handles one. Example: an element typed TokenExpired matches none of the first
        // four serializers' XML types, so the fifth branch reads it.
        if (elementType != null && elementType.equals(ns1_myAccessDenied_LiteralSerializer.getXmlType())) {
            return ns1_myAccessDenied_LiteralSerializer.deserialize(name, reader, context);
        } else if (elementType != null && elementType.equals(ns1_myGeneralFailure_LiteralSerializer.getXmlType())) {
            return ns1_myGeneralFailure_LiteralSerializer.deserialize(name, reader, context);
        } else if (elementType != null && elementType.equals(ns1_myNeedMoreCredentials_LiteralSerializer.getXmlType())) {
            return ns1_myNeedMoreCredentials_LiteralSerializer.deserialize(name, reader, context);
        } else if (elementType != null && elementType.equals(ns1_myObjectNotFound_LiteralSerializer.getXmlType())) {
            return ns1_myObjectNotFound_LiteralSerializer.deserialize(name, reader, context);
        } else if (elementType != null && elementType.equals(ns1_myTokenExpired_LiteralSerializer.getXmlType())) {
            return ns1_myTokenExpired_LiteralSerializer.deserialize(name, reader, context);
        } else if (elementType == null || elementType.equals(ns1_myIdServicesException_LiteralSerializer.getXmlType())) {
            Object obj = ns1_myIdServicesException_LiteralSerializer.deserialize(name, reader, context);
            // Once the base object is read, any further elements still at START are skipped one by
            // one, so the reader ends past them.
            while (reader.getState() == XMLReader.START) {
                reader.skipElement();
                reader.nextElementContent();
            }
            return obj;
        }
        // Only a non-null type that matches no known serializer reaches this line, so
        // elementType.toString() never meets a null.
        throw new DeserializationException("soap.unexpectedElementType", new Object[] {"", elementType.toString()});
    }
    
    public void doSerializeInstance(java.lang.Object obj, javax.xml.namespace.QName name, SerializerCallback callback,
        XMLWriter writer, SOAPSerializationContext context) throws Exception {
        // The cast throws ClassCastException for any object that is not an IdServicesException,
        // before any writing starts.
        com.sun.identity.idsvcs.IdServicesException instance = (com.sun.identity.idsvcs.IdServicesException)obj;
        
        // The first matching instanceof decides the serializer, so a class must be tested before
        // any class it extends. An object that is none of the five subtypes is written with the
        // base serializer.
        if (obj instanceof com.sun.identity.idsvcs.AccessDenied) {
            ns1_myAccessDenied_LiteralSerializer.serialize(obj, name, callback, writer, context);
        } else if (obj instanceof com.sun.identity.idsvcs.GeneralFailure) {
            ns1_myGeneralFailure_LiteralSerializer.serialize(obj, name, callback, writer, context);
        } else if (obj instanceof com.sun.identity.idsvcs.NeedMoreCredentials) {
            ns1_myNeedMoreCredentials_LiteralSerializer.serialize(obj, name, callback, writer, context);
        } else if (obj instanceof com.sun.identity.idsvcs.ObjectNotFound) {
            ns1_myObjectNotFound_LiteralSerializer.serialize(obj, name, callback, writer, context);
        } else if (obj instanceof com.sun.identity.idsvcs.TokenExpired) {
            ns1_myTokenExpired_LiteralSerializer.serialize(obj, name, callback, writer, context);
        } else {
            ns1_myIdServicesException_LiteralSerializer.serialize(obj, name, callback, writer, context);
        }
    }
}
