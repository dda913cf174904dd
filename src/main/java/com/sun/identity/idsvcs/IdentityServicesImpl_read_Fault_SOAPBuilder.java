/*
 * Collects a decoded fault detail for the read operation and attaches it to a SOAPFaultInfo once
 * deserialization is done. The caller supplies the fault through setInstance and records the
 * detail with setMember; initialize then copies the detail into the fault. Index values 0 to 5
 * stand for the six faults that read can raise.
 */
package com.sun.identity.idsvcs;

import com.sun.xml.rpc.encoding.SOAPInstanceBuilder;
import com.sun.xml.rpc.soap.message.SOAPFaultInfo;

public final class IdentityServicesImpl_read_Fault_SOAPBuilder implements SOAPInstanceBuilder {
    
    private SOAPFaultInfo instance = null;
    private Object detail;
    private int index = -1;
    private static final int COM_SUN_IDENTITY_IDSVCS_ACCESSDENIED_INDEX = 0;
    private static final int COM_SUN_IDENTITY_IDSVCS_GENERALFAILURE_INDEX = 1;
    private static final int COM_SUN_IDENTITY_IDSVCS_OBJECTNOTFOUND_INDEX = 2;
    private static final int COM_SUN_IDENTITY_IDSVCS_TOKENEXPIRED_INDEX = 3;
    private static final int COM_SUN_IDENTITY_IDSVCS_NEEDMORECREDENTIALS_INDEX = 4;
    private static final int COM_SUN_IDENTITY_IDSVCS_IDSERVICESEXCEPTION_INDEX = 5;
    
    public IdentityServicesImpl_read_Fault_SOAPBuilder() {
    }
    
    public int memberGateType(int index) {
        return 18;
    }
    
    public void construct() {
    }
    
    /**
     * Only the last member set is kept; a later call overwrites any earlier index and value.
     */
    public void setMember(int index, Object value) {
        this.index = index;
        detail = value;
    }
    
    public void initialize() {
        // Every known index attaches the detail in the same way. If setMember was never called,
        // index stays -1, no case matches and no detail is set. With a known index, setInstance
        // must have been called first, or setDetail throws NullPointerException.
        switch(index) {
            case COM_SUN_IDENTITY_IDSVCS_ACCESSDENIED_INDEX:
                instance.setDetail(detail);
                break;
            case COM_SUN_IDENTITY_IDSVCS_GENERALFAILURE_INDEX:
                instance.setDetail(detail);
                break;
            case COM_SUN_IDENTITY_IDSVCS_IDSERVICESEXCEPTION_INDEX:
                instance.setDetail(detail);
                break;
            case COM_SUN_IDENTITY_IDSVCS_NEEDMORECREDENTIALS_INDEX:
                instance.setDetail(detail);
                break;
            case COM_SUN_IDENTITY_IDSVCS_OBJECTNOTFOUND_INDEX:
                instance.setDetail(detail);
                break;
            case COM_SUN_IDENTITY_IDSVCS_TOKENEXPIRED_INDEX:
                instance.setDetail(detail);
                break;
        }
    }
    
    public void setInstance(Object instance) {
        // The cast throws ClassCastException for anything other than a SOAPFaultInfo.
        this.instance = (SOAPFaultInfo) instance;
    }
    
    public Object getInstance() {
        return instance;
    }
}
