/*
 * Starts a local identity service, points the generated client port at its endpoint, then calls
 * the cookie, attributes, read and log operations in turn and prints each result. The endpoint
 * must be set on the stub before the first call. The service is stopped in a finally block, so it
 * shuts down even when a call throws. The last read is expected to throw an IdServicesException,
 * which is caught and printed instead of ending the run.
 */
package com.sun.identity.idsvcs.example;

import com.sun.identity.idsvcs.Attribute;
import com.sun.identity.idsvcs.IdServicesException;
import com.sun.identity.idsvcs.IdentityDetails;
import com.sun.identity.idsvcs.IdentityServicesImpl;
import com.sun.identity.idsvcs.IdentityServicesImplService_Impl;
import com.sun.identity.idsvcs.Token;
import com.sun.identity.idsvcs.UserDetails;
import com.sun.identity.idsvcs.standin.IdentityServiceStandIn;

import java.util.Arrays;
import java.util.List;

import javax.xml.rpc.Stub;

/**
 * Calls each operation of the identity service through the client, against the stand-in service
 * started on a free loopback port, and prints the answers and the faults.
 */
public final class IdentityServicesExample {
    private IdentityServicesExample() {
    }

    public static void main(String[] args) throws Exception {
        IdentityServiceStandIn service = new IdentityServiceStandIn("session", List.of("session", "route")).start();
        try {
            IdentityServicesImpl port = new IdentityServicesImplService_Impl().getIdentityServicesImplPort();
            ((Stub) port)._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, service.getEndpointAddress());
            System.out.println("Identity service stand-in at " + service.getEndpointAddress());

            System.out.println("getCookieNameForToken: " + port.getCookieNameForToken());
            System.out.println("getCookieNamesToForward: " + Arrays.toString(port.getCookieNamesToForward()));

            UserDetails user = port.attributes(new String[] {"cn", "mail"}, new Token("alice-token"), Boolean.TRUE);
            System.out.println("attributes of alice-token: token " + user.getToken().getId()
                    + ", roles " + Arrays.toString(user.getRoles()));
            print(user.getAttributes());

            IdentityDetails staff = port.read("staff", new Attribute[0], new Token("admin-token"));
            System.out.println("read staff: " + staff.getType() + " in realm " + staff.getRealm()
                    + ", members " + Arrays.toString(staff.getMemberList().getElements()));
            print(staff.getAttributes());

            port.log(new Token("admin-token"), new Token("alice-token"), "access", "alice signed in");
            // Reads back the records held on the service side, showing that the log call reached
            // it.
            System.out.println("log: the service recorded " + service.getLogRecords());

            try {
                port.read("nobody", new Attribute[0], new Token("admin-token"));
            } catch (IdServicesException e) {
                System.out.println("read nobody: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        } finally {
            service.stop();
        }
    }

    /**
     * Prints one indented line per attribute; a null array throws NullPointerException when the
     * loop starts.
     */
    private static void print(Attribute[] attributes) {
        for (Attribute attribute : attributes) {
            System.out.println("    " + attribute.getName() + ": " + Arrays.toString(attribute.getValues()));
        }
    }
}
