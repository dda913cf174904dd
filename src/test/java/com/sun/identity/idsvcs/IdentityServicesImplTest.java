/*
 * Tests the IdentityServicesImpl JAX-RPC client port against a local service that is started once
 * for the class. Its endpoint address is set on the port's Stub, so every call reaches that
 * service. Each test calls one port operation and checks the values or the faults the service
 * returns for its fixed identities and tokens.
 */
package com.sun.identity.idsvcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.identity.idsvcs.standin.IdentityServiceStandIn;

import java.util.List;

import javax.xml.rpc.Stub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IdentityServicesImplTest {
    private static IdentityServiceStandIn service;
    private static IdentityServicesImpl port;

    @BeforeAll
    static void startService() throws Exception {
        // The first argument is what getCookieNameForToken returns, and the list is what
        // getCookieNamesToForward returns, in that order, as the last tests check.
        service = new IdentityServiceStandIn("session", List.of("session", "route")).start();
        // The generated service class hands out the port. ENDPOINT_ADDRESS_PROPERTY on its Stub
        // then sends the calls to the address the started service reports.
        port = new IdentityServicesImplService_Impl().getIdentityServicesImplPort();
        ((Stub) port)._setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, service.getEndpointAddress());
    }

    @AfterAll
    static void stopService() {
        // The service and the port are static and shared by all tests, so the service is stopped
        // once, after the last test.
        service.stop();
    }

    @Test
    void readReturnsTheIdentityWithItsListsAndAttributes() throws Exception {
        // Reads the group by name with the admin token. The type, realm, two members, empty role
        // list and single cn attribute are the service's fixed data for it.
        IdentityDetails staff = port.read("staff", new Attribute[0], new Token("admin-token"));
        assertEquals("group", staff.getType());
        assertEquals("/", staff.getRealm());
        assertArrayEquals(new String[] {"alice", "bob"}, staff.getMemberList().getElements());
        assertArrayEquals(new String[0], staff.getRoleList().getElements());
        assertEquals("cn", staff.getAttributes()[0].getName());
        assertArrayEquals(new String[] {"staff"}, staff.getAttributes()[0].getValues());
    }

    @Test
    void attributesReturnsTheTokenOwnersNamedAttributesAndRoles() throws Exception {
        // Asks for mail and cn of the token's owner. The attributes come back with cn at index 0
        // and the mail value at index 1, together with the owner's one role and the same token ID.
        UserDetails alice = port.attributes(new String[] {"mail", "cn"}, new Token("alice-token"), Boolean.FALSE);
        assertEquals("alice-token", alice.getToken().getId());
        assertArrayEquals(new String[] {"helpdesk"}, alice.getRoles());
        assertEquals(2, alice.getAttributes().length);
        assertEquals("cn", alice.getAttributes()[0].getName());
        assertArrayEquals(new String[] {"alice@example.com"}, alice.getAttributes()[1].getValues());
    }

    @Test
    void logIsRecordedForTheSubject() throws Exception {
        // The service keeps one string per log call, built from the log name, the owner of the
        // subject token and the message.
        port.log(new Token("admin-token"), new Token("alice-token"), "access", "signed in");
        assertEquals(List.of("access alice: signed in"), service.getLogRecords());
    }

    @Test
    void getCookieNameForTokenReturnsTheConfiguredName() throws Exception {
        assertEquals("session", port.getCookieNameForToken());
    }

    @Test
    void getCookieNamesToForwardReturnsTheConfiguredNames() throws Exception {
        assertArrayEquals(new String[] {"session", "route"}, port.getCookieNamesToForward());
    }

    @Test
    void serviceFaultsArriveAsTheDeclaredExceptions() {
        // An unknown identity and an invalid token must arrive as the declared exception types,
        // with the service's fault text as their message.
        ObjectNotFound notFound = assertThrows(ObjectNotFound.class,
                () -> port.read("nobody", new Attribute[0], new Token("admin-token")));
        assertEquals("No identity named nobody", notFound.getMessage());
        TokenExpired expired = assertThrows(TokenExpired.class,
                () -> port.attributes(new String[0], new Token("old-token"), Boolean.FALSE));
        assertEquals("Token old-token is not valid", expired.getMessage());
    }
}
