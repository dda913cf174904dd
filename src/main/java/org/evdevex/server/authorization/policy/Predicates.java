/*
 * Provides two-argument predicates for choosing global access policies and classifying client
 * connections, plus helpers to combine and apply them. Policy predicates call GlobalPolicy checks,
 * connection predicates read properties of a ConnectionContext, and matchesAny, filter, and() and
 * not() run or combine any of them over collections. Factory methods capture their arguments in
 * lambdas by reference, so later changes to a passed collection change what the returned predicate
 * matches.
 */
package org.evdevex.server.authorization.policy;

import com.braledex.opendj.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.braledex.opendj.ldap.AddressMask;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.opendj.server.config.meta.GlobalAccessControlPolicyCfgDefn;
import org.braledex.opendj.server.core.ConnectionContext;
import org.braledex.services.context.Context;
import org.evdevex.server.authorization.dseecompat.PatternDN;

/**
 * A collection of predicates for matching policies and connections. A
 * predicate is a function which takes as input a value and a predicate
 * specific argument, and returns {@code true} if they match, otherwise
 * {@code false}.
 */
final class Predicates {

    /**
     * Ignores both arguments; and() returns it for an empty collection, so an empty set of
     * conditions matches everything.
     */
    static final Predicate ALWAYS_TRUE = (policy, v) -> true;
    static final Predicate ALWAYS_FALSE = (policy, v) -> false;

    static final Predicate<GlobalPolicy, Void> IS_ALLOW_ALL =
        new Predicate<GlobalPolicy, Void>() {
            @Override
            public boolean matches(GlobalPolicy theValue, Void v) {
                return theValue.isAllowAll();
            }
        };

    static final Predicate<GlobalPolicy, ConnectionContext> IS_CLIENT_ALLOWED =
            (policy, client) -> policy.isClientAllowed(client);

    static final Predicate<GlobalPolicy, String> IS_ALLOWED_CONTROL =
            (policy, control) -> policy.isControlAllowed(control);

    static final Predicate<GlobalPolicy, String> IS_ALLOWED_EXTOP =
            (policy, extendedOperation) -> policy.isExtendedOperationAllowed(extendedOperation);

    static final Predicate<GlobalPolicy, AttributeDescription> IS_ALLOWED_ATTRIBUTE =
            (policy, attr) -> policy.isAttributeAllowed(attr);

    /**
     * Stops at the first policy that matches; an empty collection gives false.
     */
    static <M, P> boolean matchesAny(Predicate<M, P> predicate,
            Collection<M> policies, P predicateValue) {
        for (M policy : policies) {
            if (predicate.matches(policy, predicateValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps matching policies in iteration order, sized to the input so it never needs to grow; no
     * matches gives an empty list.
     */
    static <M, P> List<M> filter(Predicate<M, P> predicate,
        Collection<M> policies, P predicateValue) {
        final List<M> result = new ArrayList<>(policies.size());
        for (M policy : policies) {
            if (predicate.matches(policy, predicateValue)) {
                result.add(policy);
            }
        }
        return result;
    }

    @SafeVarargs
    static <M, P> Predicate<M, P> and(Predicate<M, P>... predicates) {
        return and(Arrays.asList(predicates));
    }

    /**
     * The returned predicate checks in collection order and stops at the first failure, e.g.
     * and(userIsAuthenticated(), connectionHasMinimumSsf(128)) returns false for an
     * unauthenticated client without reading its SSF.
     */
    static <M, P> Predicate<M, P> and(
            final Collection<Predicate<M, P>> predicates) {
        if (predicates.isEmpty()) {
            return ALWAYS_TRUE;
        }
        return (m, p) -> {
            for (Predicate<M, P> pred : predicates) {
                if (!pred.matches(m, p)) {
                    return false;
                }
            }
            return true;
        };
    }

    static <M, P> Predicate<M, P> not(final Predicate<M, P> predicate) {
        return (m, p) -> !predicate.matches(m, p);
    }

    /**
     * Both the target DN and the permission must hold; the target check runs first, so
     * hasPermission is not consulted when the target does not match.
     */
    static Predicate<GlobalPolicy, Void> hasTargetAndPermission(Dn targetDn,
            GlobalAccessControlPolicyCfgDefn.Permission permission, final Dn userDn) {
        return (policy, v) -> {
            return policy.matchesTargetDn(targetDn, userDn) && policy.hasPermission(permission);
        };
    }

    static Predicate<ConnectionContext, Void> connectionHasMinimumSsf(
            final int minimumSsf) {
        // Inclusive bound: a connection with SSF 128 passes a minimum of 128, one with 64 does
        // not.
        return (client, v) -> client.getSsf() >= minimumSsf;
    }

    static Predicate<ConnectionContext, Void> connectionPortEqualTo(
            Collection<Integer> ports) {
        return (client, v) -> ports.contains(client.getServerPort());
    }

    static Predicate<ConnectionContext, Void> connectionProtocolEqualTo(
            Collection<String> protocols) {
        return (client, v) -> protocols.contains(client.getProtocol());
    }

    static Predicate<ConnectionContext, Void> connectionClientAddressEqualTo(
            Collection<AddressMask> addressMasks) {
        // Delegates to AddressMask.matchesAny, so the client matches when any mask covers its
        // remote address.
        return (client, v) -> AddressMask.matchesAny(addressMasks, client.getRemoteAddress());
    }

    static Predicate<ConnectionContext, Void> userIsAuthenticated() {
        return (client, v) -> client.getAuthenticationInfo().isAuthenticated();
    }

    static Predicate<ConnectionContext, Void> userDnEqualTo(
            final Collection<PatternDN> patterns, final Schema schema) {
        return (client, v) -> {
            // A null authorization DN never matches, and the check comes before pattern matching
            // so no pattern sees a null DN.
            final Dn userDn = userDn(client);
            return userDn != null && matchesPatternDns(patterns, userDn, schema);
        };
    }

    /**
     * Returns true on the first pattern that matches; an empty pattern collection gives false.
     */
    static boolean matchesPatternDns(final Collection<PatternDN> patterns,
            final Dn userDN, final Schema schema) {
        for (PatternDN patternDN : patterns) {
            if (patternDN.matchesDN(userDN, schema)) {
                return true;
            }
        }
        return false;
    }

    static Dn userDn(Context client) {
        // Looks up the ConnectionContext through asContext and returns its authorization DN, which
        // userDnEqualTo treats as unmatched when null.
        return client.asContext(ConnectionContext.class).getAuthenticationInfo().getAuthorizationDN();
    }

    private Predicates() {
        // Prevent instantiation.
    }
}
