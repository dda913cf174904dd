/*
 * Builds the JAX-RPC type-mapping registry that tells the runtime how each message wrapper, data
 * bean and fault type of the identity service maps to and from XML. getRegistry starts from the
 * library's standard registry and takes its mapping for the empty encoding style, which is literal
 * use. It then binds each Java class to its QName in the service namespace through one serializer
 * object. registerSerializer wraps that single object in both a serializer factory and a
 * deserializer factory, so the same instance handles both directions. The names used here must
 * agree with the QNames that other serializers look up, such as listWrapper and attribute in
 * IdentityDetails_LiteralSerializer.
 */
package com.sun.identity.idsvcs;

/**
 * Holds no fields, so instances carry no state between getRegistry calls.
 */
public class IdentityServicesImplService_SerializerRegistry implements com.sun.xml.rpc.encoding.SerializerConstants {
    public IdentityServicesImplService_SerializerRegistry() {

    }

    /**
     * Returns the whole registry with twenty-one type bindings added to its literal mapping;
     * callers find these bindings only under encoding style "".
     */
    public javax.xml.rpc.encoding.TypeMappingRegistry getRegistry() {
        javax.xml.rpc.encoding.TypeMappingRegistry registry = com.sun.xml.rpc.client.BasicService.createStandardTypeMappingRegistry();
        registry.getTypeMapping("http://www.w3.org/2002/06/soap-encoding");
        registry.getTypeMapping("http://schemas.xmlsoap.org/soap/encoding/");
        // The empty URI selects the mapping for literal content, and every binding below is added
        // to this one mapping only.
        javax.xml.rpc.encoding.TypeMapping mapping = registry.getTypeMapping("");

        // begin type mapping for com.sun.identity.idsvcs.Read
        javax.xml.namespace.QName qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "read");
        // The third constructor argument is encodeType, as IdentityDetails_LiteralSerializer's
        // constructor shows; false means this wrapper is written without an explicit xsi:type.
        com.sun.xml.rpc.encoding.CombinedSerializer serializer = new com.sun.identity.idsvcs.Read_LiteralSerializer(qname, "", false);
        // Keys both reading and writing of Read by the read element QName in the service
        // namespace.
        registerSerializer(mapping, com.sun.identity.idsvcs.Read.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.LogResponse
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "logResponse");
        serializer = new com.sun.identity.idsvcs.LogResponse_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.LogResponse.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.IdServicesException
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "IdServicesException");
        // IdentityServicesException gets an interface serializer rather than a literal one, and
        // its encodeType flag is false like the message wrappers.
        serializer = new com.sun.identity.idsvcs.IdServicesException_InterfaceSOAPSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.IdServicesException.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.IdentityDetails
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "identityDetails");
        serializer = new com.sun.identity.idsvcs.IdentityDetails_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.IdentityDetails.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.ListWrapper
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "listWrapper");
        serializer = new com.sun.identity.idsvcs.ListWrapper_LiteralSerializer(qname, "", false);
        // IdentityDetails_LiteralSerializer fetches this serializer by the listWrapper QName for
        // its roleList, groupList and memberList elements, so this name must stay in step with it.
        registerSerializer(mapping, com.sun.identity.idsvcs.ListWrapper.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.GetCookieNameForTokenResponse
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNameForTokenResponse");
        serializer = new com.sun.identity.idsvcs.GetCookieNameForTokenResponse_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.GetCookieNameForTokenResponse.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.AccessDenied
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "AccessDenied");
        // The five concrete fault types pass true for encodeType, unlike the message wrappers. The
        // attributes fault serializer looks this binding up with the same AccessDenied QName, so
        // renaming it here would break that lookup.
        serializer = new com.sun.identity.idsvcs.AccessDenied_LiteralSerializer(qname, "", true);
        registerSerializer(mapping, com.sun.identity.idsvcs.AccessDenied.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.ObjectNotFound
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "ObjectNotFound");
        serializer = new com.sun.identity.idsvcs.ObjectNotFound_LiteralSerializer(qname, "", true);
        registerSerializer(mapping, com.sun.identity.idsvcs.ObjectNotFound.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.GetCookieNameForToken
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNameForToken");
        serializer = new com.sun.identity.idsvcs.GetCookieNameForToken_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.GetCookieNameForToken.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.Log
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "log");
        serializer = new com.sun.identity.idsvcs.Log_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.Log.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.TokenExpired
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "TokenExpired");
        serializer = new com.sun.identity.idsvcs.TokenExpired_LiteralSerializer(qname, "", true);
        registerSerializer(mapping, com.sun.identity.idsvcs.TokenExpired.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.GetCookieNamesToForward
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNamesToForward");
        serializer = new com.sun.identity.idsvcs.GetCookieNamesToForward_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.GetCookieNamesToForward.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.AttributesResponse
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "attributesResponse");
        serializer = new com.sun.identity.idsvcs.AttributesResponse_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.AttributesResponse.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.NeedMoreCredentials
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "NeedMoreCredentials");
        serializer = new com.sun.identity.idsvcs.NeedMoreCredentials_LiteralSerializer(qname, "", true);
        registerSerializer(mapping, com.sun.identity.idsvcs.NeedMoreCredentials.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.UserDetails
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "userDetails");
        serializer = new com.sun.identity.idsvcs.UserDetails_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.UserDetails.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.ReadResponse
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "readResponse");
        serializer = new com.sun.identity.idsvcs.ReadResponse_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.ReadResponse.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.GeneralFailure
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
        // GeneralFailure is the only fault that every method of the service interface declares.
        serializer = new com.sun.identity.idsvcs.GeneralFailure_LiteralSerializer(qname, "", true);
        registerSerializer(mapping, com.sun.identity.idsvcs.GeneralFailure.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.GetCookieNamesToForwardResponse
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "getCookieNamesToForwardResponse");
        serializer = new com.sun.identity.idsvcs.GetCookieNamesToForwardResponse_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.GetCookieNamesToForwardResponse.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.AttributesRequest
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "attributesRequest");
        serializer = new com.sun.identity.idsvcs.AttributesRequest_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.AttributesRequest.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.Token
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "token");
        // Token is the parameter type for the subject and resource tokens of log, attributes and
        // read.
        serializer = new com.sun.identity.idsvcs.Token_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.Token.class, qname, serializer);

        // begin type mapping for com.sun.identity.idsvcs.Attribute
        qname = new javax.xml.namespace.QName("http://opensso.idsvcs.identity.sun.com/", "attribute");
        // IdentityDetails_LiteralSerializer looks this binding up by the attribute QName and uses
        // it once for each repeated attributes element.
        serializer = new com.sun.identity.idsvcs.Attribute_LiteralSerializer(qname, "", false);
        registerSerializer(mapping, com.sun.identity.idsvcs.Attribute.class, qname, serializer);

        // The standard mappings the registry started with remain, because this method only adds to
        // it.
        return registry;
    }

    /**
     * Binds one Java class to one XML type in the given mapping and hands the same object to both
     * factories. Because of the cast on the deserializer side, every serializer passed in must
     * also implement Deserializer, or a ClassCastException aborts getRegistry.
     */
    private static void registerSerializer(javax.xml.rpc.encoding.TypeMapping mapping, java.lang.Class _javaType, javax.xml.namespace.QName _xmlType, javax.xml.rpc.encoding.Serializer ser) {
        // The singleton factories hand out the one instance they wrap, so that instance is shared
        // by every call that resolves this type and must not keep per-call state.
        mapping.register(_javaType, _xmlType, new com.sun.xml.rpc.encoding.SingletonSerializerFactory(ser), new com.sun.xml.rpc.encoding.SingletonDeserializerFactory((javax.xml.rpc.encoding.Deserializer) ser));
    }

}
