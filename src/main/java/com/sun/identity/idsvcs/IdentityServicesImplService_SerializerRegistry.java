/*
 * Builds the JAX-RPC type mapping registry that the client runtime uses to turn each
 * identity-service wire type into its Java class and back. getRegistry starts from the library's
 * standard registry. It then pairs the service's request, response, data and fault classes with a
 * QName in the service namespace and a generated serializer, and hands each pair to
 * registerSerializer. That helper wraps the one serializer object in singleton factories, so the
 * same instance both writes and reads its type. Nothing is kept between calls: each call to
 * getRegistry builds a new registry and new serializers.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.client.BasicService;
import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.SerializerConstants;
import com.sun.xml.rpc.encoding.SingletonDeserializerFactory;
import com.sun.xml.rpc.encoding.SingletonSerializerFactory;

public class IdentityServicesImplService_SerializerRegistry implements SerializerConstants {
    
    /**
     * Returns the standard registry with twenty-one service types added, one registration per
     * class and QName pair.
     */
    public javax.xml.rpc.encoding.TypeMappingRegistry getRegistry() {
        
        // Starting from the library's standard registry keeps its built-in type mappings in place,
        // and the service types are then added on top of them.
        javax.xml.rpc.encoding.TypeMappingRegistry registry = BasicService.createStandardTypeMappingRegistry();
        javax.xml.rpc.encoding.TypeMapping mapping = registry.getTypeMapping("http://www.w3.org/2002/06/soap-encoding");
        javax.xml.rpc.encoding.TypeMapping mapping11 = registry.getTypeMapping("http://schemas.xmlsoap.org/soap/encoding/");
        // All twenty-one service types below go into this mapping, the one the registry returns
        // for the empty encoding-style key; the two SOAP-encoding mappings fetched above receive
        // none of them in this method.
        javax.xml.rpc.encoding.TypeMapping mapping38 = registry.getTypeMapping("");
        // Each QName pairs the service namespace with a local element name; the same name is used
        // when reading and when writing, so it must match the element name the other side uses for
        // that type.
        javax.xml.namespace.QName qname831 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNamesToForwardResponse");
        // Non-fault types are built with false as the last constructor argument, while the five
        // fault types (ObjectNotFound, NeedMoreCredentials, AccessDenied, TokenExpired,
        // GeneralFailure) pass true.
        CombinedSerializer combinedSerializer831 = new GetCookieNamesToForwardResponse_LiteralSerializer(qname831, "", false);
        
        // The cast to Serializer is needed because registerSerializer takes the JAX-RPC interface
        // type rather than CombinedSerializer.
        registerSerializer(mapping38, com.sun.identity.idsvcs.GetCookieNamesToForwardResponse.class, qname831, (javax.xml.rpc.encoding.Serializer)combinedSerializer831);
        javax.xml.namespace.QName qname832 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "userDetails");
        CombinedSerializer combinedSerializer832 = new UserDetails_LiteralSerializer(qname832, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.UserDetails.class, qname832, (javax.xml.rpc.encoding.Serializer)combinedSerializer832);
        javax.xml.namespace.QName qname833 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "logResponse");
        CombinedSerializer combinedSerializer833 = new LogResponse_LiteralSerializer(qname833, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.LogResponse.class, qname833, (javax.xml.rpc.encoding.Serializer)combinedSerializer833);
        // Each operation's request and response wrappers are registered as separate types, such as
        // log with logResponse, read with readResponse and attributesRequest with
        // attributesResponse, so both directions of every interface call can be written and read.
        javax.xml.namespace.QName qname834 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "attributesResponse");
        CombinedSerializer combinedSerializer834 = new AttributesResponse_LiteralSerializer(qname834, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.AttributesResponse.class, qname834, (javax.xml.rpc.encoding.Serializer)combinedSerializer834);
        javax.xml.namespace.QName qname835 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "log");
        CombinedSerializer combinedSerializer835 = new Log_LiteralSerializer(qname835, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.Log.class, qname835, (javax.xml.rpc.encoding.Serializer)combinedSerializer835);
        javax.xml.namespace.QName qname836 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "ObjectNotFound");
        CombinedSerializer combinedSerializer836 = new ObjectNotFound_LiteralSerializer(qname836, "", true);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.ObjectNotFound.class, qname836, (javax.xml.rpc.encoding.Serializer)combinedSerializer836);
        javax.xml.namespace.QName qname837 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "listWrapper");
        CombinedSerializer combinedSerializer837 = new ListWrapper_LiteralSerializer(qname837, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.ListWrapper.class, qname837, (javax.xml.rpc.encoding.Serializer)combinedSerializer837);
        javax.xml.namespace.QName qname838 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "read");
        CombinedSerializer combinedSerializer838 = new Read_LiteralSerializer(qname838, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.Read.class, qname838, (javax.xml.rpc.encoding.Serializer)combinedSerializer838);
        javax.xml.namespace.QName qname839 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNameForToken");
        CombinedSerializer combinedSerializer839 = new GetCookieNameForToken_LiteralSerializer(qname839, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.GetCookieNameForToken.class, qname839, (javax.xml.rpc.encoding.Serializer)combinedSerializer839);
        javax.xml.namespace.QName qname840 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "IdServicesException");
        // IdServicesException gets an interface-style SOAP serializer held under its own type
        // instead of a literal CombinedSerializer, and it is built with false. It still goes
        // through registerSerializer, so it must also implement Deserializer for the cast inside
        // that helper to succeed.
        IdServicesException_InterfaceSOAPSerializer combinedSerializer840 = new IdServicesException_InterfaceSOAPSerializer(qname840, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.IdServicesException.class, qname840, (javax.xml.rpc.encoding.Serializer)combinedSerializer840);
        javax.xml.namespace.QName qname841 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "attributesRequest");
        CombinedSerializer combinedSerializer841 = new AttributesRequest_LiteralSerializer(qname841, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.AttributesRequest.class, qname841, (javax.xml.rpc.encoding.Serializer)combinedSerializer841);
        javax.xml.namespace.QName qname842 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "identityDetails");
        CombinedSerializer combinedSerializer842 = new IdentityDetails_LiteralSerializer(qname842, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.IdentityDetails.class, qname842, (javax.xml.rpc.encoding.Serializer)combinedSerializer842);
        javax.xml.namespace.QName qname843 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "NeedMoreCredentials");
        CombinedSerializer combinedSerializer843 = new NeedMoreCredentials_LiteralSerializer(qname843, "", true);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.NeedMoreCredentials.class, qname843, (javax.xml.rpc.encoding.Serializer)combinedSerializer843);
        javax.xml.namespace.QName qname844 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "AccessDenied");
        CombinedSerializer combinedSerializer844 = new AccessDenied_LiteralSerializer(qname844, "", true);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.AccessDenied.class, qname844, (javax.xml.rpc.encoding.Serializer)combinedSerializer844);
        javax.xml.namespace.QName qname845 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "TokenExpired");
        CombinedSerializer combinedSerializer845 = new TokenExpired_LiteralSerializer(qname845, "", true);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.TokenExpired.class, qname845, (javax.xml.rpc.encoding.Serializer)combinedSerializer845);
        javax.xml.namespace.QName qname846 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNamesToForward");
        CombinedSerializer combinedSerializer846 = new GetCookieNamesToForward_LiteralSerializer(qname846, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.GetCookieNamesToForward.class, qname846, (javax.xml.rpc.encoding.Serializer)combinedSerializer846);
        javax.xml.namespace.QName qname847 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNameForTokenResponse");
        CombinedSerializer combinedSerializer847 = new GetCookieNameForTokenResponse_LiteralSerializer(qname847, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.GetCookieNameForTokenResponse.class, qname847, (javax.xml.rpc.encoding.Serializer)combinedSerializer847);
        javax.xml.namespace.QName qname848 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
        CombinedSerializer combinedSerializer848 = new GeneralFailure_LiteralSerializer(qname848, "", true);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.GeneralFailure.class, qname848, (javax.xml.rpc.encoding.Serializer)combinedSerializer848);
        // Attribute and Token are registered as standalone types because they appear directly as
        // interface parameters, such as the Attribute array and Token passed to read.
        javax.xml.namespace.QName qname849 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "attribute");
        CombinedSerializer combinedSerializer849 = new Attribute_LiteralSerializer(qname849, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.Attribute.class, qname849, (javax.xml.rpc.encoding.Serializer)combinedSerializer849);
        javax.xml.namespace.QName qname850 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "readResponse");
        CombinedSerializer combinedSerializer850 = new ReadResponse_LiteralSerializer(qname850, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.ReadResponse.class, qname850, (javax.xml.rpc.encoding.Serializer)combinedSerializer850);
        javax.xml.namespace.QName qname851 = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "token");
        CombinedSerializer combinedSerializer851 = new Token_LiteralSerializer(qname851, "", false);
        
        registerSerializer(mapping38, com.sun.identity.idsvcs.Token.class, qname851, (javax.xml.rpc.encoding.Serializer)combinedSerializer851);
        // Each call hands back a newly built registry with freshly constructed serializers, so no
        // serializer state is shared between callers.
        return registry;
    }
    
    /**
     * Registers one object as both serializer and deserializer for the class and QName pair: the
     * singleton factories return that same instance every time. The cast to Deserializer throws
     * ClassCastException if the object does not implement it.
     */
    private static void registerSerializer(javax.xml.rpc.encoding.TypeMapping mapping, java.lang.Class cls, javax.xml.namespace.QName name, javax.xml.rpc.encoding.Serializer ser) {
        mapping.register(cls, name, new SingletonSerializerFactory(ser), new SingletonDeserializerFactory((javax.xml.rpc.encoding.Deserializer)ser));
    }
}
