/*
 * Reads and writes the SOAP fault detail for the attributes operation, whose declared faults are
 * AccessDenied, GeneralFailure and TokenExpired. initialize fetches an outer and an innermost
 * serializer for each of the three; reading uses the outer ones and writing uses the innermost
 * ones. On reading, the first detail entry is matched by element name and type to one of the three
 * faults and returned as the fault object, and any further entries are skipped. An empty detail or
 * an unmatched entry goes to the inherited two-argument deserializeDetail. On writing, the class
 * of the detail object picks the serializer used inside a detail element.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.encoding.ArraySerializerBase;
import com.sun.xml.rpc.encoding.CombinedSerializer;
import com.sun.xml.rpc.encoding.InternalTypeMappingRegistry;
import com.sun.xml.rpc.encoding.SOAPDeserializationContext;
import com.sun.xml.rpc.encoding.SOAPDeserializationState;
import com.sun.xml.rpc.encoding.SOAPFaultInfoSerializer;
import com.sun.xml.rpc.encoding.SOAPInstanceBuilder;
import com.sun.xml.rpc.encoding.SOAPSerializationContext;
import com.sun.xml.rpc.encoding.SerializationException;
import com.sun.xml.rpc.encoding.soap.SOAPConstants;
import com.sun.xml.rpc.soap.message.SOAPFaultInfo;
import com.sun.xml.rpc.streaming.XMLReader;
import com.sun.xml.rpc.streaming.XMLReaderUtil;
import com.sun.xml.rpc.streaming.XMLWriter;

import javax.xml.namespace.QName;

/**
 * Overrides only how the detail part of the fault is read and written.
 */
public class IdentityServicesImpl_attributes_Fault_SOAPSerializer extends SOAPFaultInfoSerializer
{
    
    /**
     * For each fault the element name and type QName are equal; the element name matches detail
     * entries, and the type QName keys the registry lookup.
     */
    private static final QName ACCESS_DENIED_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "AccessDenied");
    private static final QName ACCESS_DENIED_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/","AccessDenied");
    private CombinedSerializer accessDeniedSerializer;
    /**
     * The innermost form of the outer serializer, obtained in initialize and used only by
     * serializeDetail.
     */
    private CombinedSerializer accessDeniedInnermostSerializer;
    private static final QName GENERAL_FAILURE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "GeneralFailure");
    private static final QName GENERAL_FAILURE_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/","GeneralFailure");
    private CombinedSerializer generalFailureSerializer;
    private CombinedSerializer generalFailureInnermostSerializer;
    private static final QName TOKEN_EXPIRED_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/", "TokenExpired");
    private static final QName TOKEN_EXPIRED_TYPE_QNAME = new QName("http://opensso.idsvcs.identity.sun.com/","TokenExpired");
    private CombinedSerializer tokenExpiredSerializer;
    private CombinedSerializer tokenExpiredInnermostSerializer;
    private static final int COM_SUN_IDENTITY_IDSVCS_ACCESSDENIED_INDEX = 0;
    private static final int COM_SUN_IDENTITY_IDSVCS_GENERALFAILURE_INDEX = 1;
    private static final int COM_SUN_IDENTITY_IDSVCS_TOKENEXPIRED_INDEX = 2;
    
    
    public IdentityServicesImpl_attributes_Fault_SOAPSerializer(
        boolean encodeType,
        boolean isNullable) {
        super(encodeType, isNullable);
    }
    
    /**
     * After the base class's own setup, resolves each fault's serializer under encoding style ""
     * and the QName it is bound to in IdentityServicesImplService_SerializerRegistry, then unwraps
     * it to its innermost serializer. All six fields must be set before any detail is read or
     * written.
     */
    public void initialize(InternalTypeMappingRegistry registry) throws Exception {
        super.initialize(registry);
        
        this.accessDeniedSerializer = (CombinedSerializer) registry.getSerializer("", com.sun.identity.idsvcs.AccessDenied.class ,ACCESS_DENIED_TYPE_QNAME);
        this.accessDeniedInnermostSerializer = (CombinedSerializer) this.accessDeniedSerializer.getInnermostSerializer();
        
        this.generalFailureSerializer = (CombinedSerializer) registry.getSerializer("", com.sun.identity.idsvcs.GeneralFailure.class ,GENERAL_FAILURE_TYPE_QNAME);
        this.generalFailureInnermostSerializer = (CombinedSerializer) this.generalFailureSerializer.getInnermostSerializer();
        
        this.tokenExpiredSerializer = (CombinedSerializer) registry.getSerializer("", com.sun.identity.idsvcs.TokenExpired.class ,TOKEN_EXPIRED_TYPE_QNAME);
        this.tokenExpiredInnermostSerializer = (CombinedSerializer) this.tokenExpiredSerializer.getInnermostSerializer();
        
        
    }
    
    /**
     * Returns the deserialized fault object when the first detail entry is one of the three
     * faults. The state argument would be returned only if isComplete were false, and this method
     * never changes it from true.
     */
    protected Object deserializeDetail(SOAPDeserializationState state,
        XMLReader reader, SOAPDeserializationContext context, SOAPFaultInfo instance) throws Exception {
        boolean isComplete = true;
        QName elementName = null;
        QName elementType = null;
        SOAPInstanceBuilder builder = null;
        Object detail = null;
        Object obj = null;
        
            // Steps from the detail start tag to its first entry, or to its end tag when the
            // detail is empty.
            reader.nextElementContent();
        if (reader.getState() == XMLReader.END) {
            
            // An empty detail is passed, still at its end tag, to the inherited two-argument
            // reader.
            detail = deserializeDetail(reader, context);
            return detail;
        }
        // Anything other than a start tag at this point makes the reader check throw.
        XMLReaderUtil.verifyReaderState(reader, XMLReader.START);
            
        elementName = reader.getName();
        // Takes the entry's type through the inherited getType; a null result counts as a match in
        // the tests below.
        elementType = getType(reader);
        if (elementName.equals(ACCESS_DENIED_QNAME)) {
            // An entry is accepted when it has no type, when its type is the fault's registered
            // type, or when an array serializer reads a SOAP-encoded array. For example, an
            // AccessDenied element with some other type fails this test and falls through to the
            // generic reader.
            if (elementType == null || elementType.equals(
            this.accessDeniedSerializer.getXmlType()) ||
            (this.accessDeniedSerializer instanceof ArraySerializerBase &&
            elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY))) {
                obj = this.accessDeniedSerializer.deserialize(ACCESS_DENIED_QNAME, reader, context);
            //deserialize custom exception. not nullable. just return it.
                detail = obj;
                reader.nextElementContent();
                // Only the first recognised entry is kept; later entries are skipped so that the
                // reader ends on the detail end tag, which is then verified.
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return isComplete ? detail : state;
            
            }
        } else if (elementName.equals(GENERAL_FAILURE_QNAME)) {
            if (elementType == null || elementType.equals(
            this.generalFailureSerializer.getXmlType()) ||
            (this.generalFailureSerializer instanceof ArraySerializerBase &&
            elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY))) {
                obj = this.generalFailureSerializer.deserialize(GENERAL_FAILURE_QNAME, reader, context);
            //deserialize custom exception. not nullable. just return it.
                detail = obj;
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return isComplete ? detail : state;
            
            }
        } else if (elementName.equals(TOKEN_EXPIRED_QNAME)) {
            if (elementType == null || elementType.equals(
            this.tokenExpiredSerializer.getXmlType()) ||
            (this.tokenExpiredSerializer instanceof ArraySerializerBase &&
            elementType.equals(SOAPConstants.QNAME_ENCODING_ARRAY))) {
                obj = this.tokenExpiredSerializer.deserialize(TOKEN_EXPIRED_QNAME, reader, context);
            //deserialize custom exception. not nullable. just return it.
                detail = obj;
                reader.nextElementContent();
                skipRemainingDetailEntries(reader);
                XMLReaderUtil.verifyReaderState(reader, XMLReader.END);
                return isComplete ? detail : state;
            
            }
        }
        //none of the exceptions matches. so deserialize AS AnyType
        detail = deserializeDetail(reader,context);
        // Reached when the first entry's name is none of the three faults or its type failed the
        // check; the reader is still on that entry's start tag.
        return detail;
    }
    
    /**
     * Wraps one fault in a detail element, pushing the serializer's encodingStyle while writing. A
     * null detail throws SerializationException before anything is written.
     */
    protected void serializeDetail(Object detail, XMLWriter writer, SOAPSerializationContext context)throws Exception {
            boolean pushedEncodingStyle = false;
            if (detail == null) {
                throw new SerializationException("soap.unexpectedNull");
            }
            writer.startElement(DETAIL_QNAME);
            if (encodingStyle != null) {
                context.pushEncodingStyle(encodingStyle, writer);
                pushedEncodingStyle = true;
            }
                // serialize the custom exception
            if (detail instanceof com.sun.identity.idsvcs.AccessDenied) {
                    // Writes under the same element name that deserializeDetail matches on, so a
                    // detail written here is recognised when read back.
                    this.accessDeniedInnermostSerializer.serialize(detail, ACCESS_DENIED_QNAME, null, writer, context);
            } else if (detail instanceof com.sun.identity.idsvcs.GeneralFailure) {
                    this.generalFailureInnermostSerializer.serialize(detail, GENERAL_FAILURE_QNAME, null, writer, context);
            } else if (detail instanceof com.sun.identity.idsvcs.TokenExpired) {
                    this.tokenExpiredInnermostSerializer.serialize(detail, TOKEN_EXPIRED_QNAME, null, writer, context);
            
            }
            
            // Closes the detail element in every case, including a detail of any other class that
            // matched no branch and leaves the element empty. The encoding style is popped only
            // after the element closes, and only if it was pushed.
            writer.endElement();
            if (pushedEncodingStyle) {
                context.popEncodingStyle();
            }
    }
            
}
