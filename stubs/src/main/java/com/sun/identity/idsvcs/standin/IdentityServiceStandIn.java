/*
 * Stand-in for the identity web service that the com.sun.identity.idsvcs client calls: a small
 * SOAP 1.1 document/literal endpoint on loopback (the JDK's HttpServer) that holds a few
 * identities and tokens in memory and answers the five operations of IdentityServicesImpl from
 * them. A service fault goes out as a SOAP fault whose detail names the fault type.
 */
package com.sun.identity.idsvcs.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class IdentityServiceStandIn {
    private static final String NS = "http://opensso.idsvcs.identity.sun.com/";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PATH = "/idsvcs";

    /** One identity: its type, realm, role, group and member lists, and its attributes. */
    private record Identity(String name, String type, String realm, List<String> roles, List<String> groups,
            List<String> members, Map<String, List<String>> attributes) {
    }

    /** A service fault: its type names the detail element, for example ObjectNotFound. */
    private static final class Fault extends Exception {
        private final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private final Map<String, Identity> identities = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final String cookieName;
    private final List<String> cookieNamesToForward;
    private final List<String> logRecords = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** The service with its sample identities, answering the cookie calls with the names given. */
    public IdentityServiceStandIn(String cookieName, List<String> cookieNamesToForward) {
        this.cookieName = cookieName;
        this.cookieNamesToForward = List.copyOf(cookieNamesToForward);
        add(new Identity("admin", "user", "/", List.of("administrators"), List.of(), List.of(),
                Map.of("uid", List.of("admin"), "cn", List.of("Administrator"))));
        add(new Identity("alice", "user", "/", List.of("helpdesk"), List.of("staff"), List.of(),
                attributes("uid", "alice", "cn", "Alice Martin", "mail", "alice@example.com")));
        add(new Identity("bob", "user", "/", List.of(), List.of("staff"), List.of(),
                attributes("uid", "bob", "cn", "Bob Lee", "mail", "bob@example.com")));
        add(new Identity("staff", "group", "/", List.of(), List.of(), List.of("alice", "bob"),
                attributes("cn", "staff")));
        // The token table is fixed, so no token expires and none is ever issued, whereas the real
        // service checks each token against a live session. Any id missing from this table is
        // answered with a TokenExpired fault, and that includes a well-formed token.
        tokens.put("admin-token", "admin");
        tokens.put("alice-token", "alice");
    }

    /** Starts listening on a free loopback port. */
    public IdentityServiceStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to set as the client stub's endpoint address. */
    public String getEndpointAddress() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + PATH;
    }

    /** The records written by log calls, oldest first. */
    public List<String> getLogRecords() {
        return List.copyOf(logRecords);
    }

    private void add(Identity identity) {
        identities.put(identity.name(), identity);
    }

    private static Map<String, List<String>> attributes(String... namesAndValues) {
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            attributes.put(namesAndValues[i], List.of(namesAndValues[i + 1]));
        }
        return attributes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            Element request = firstChild(parse(in), "Body");
            Element operation = request == null ? null : firstChild(request, null);
            try {
                body = answer(operation);
            } catch (Fault fault) {
                status = 500;
                body = "<S:Fault><faultcode>S:Server</faultcode><faultstring>" + escape(fault.getMessage())
                        + "</faultstring><detail><p:" + fault.type + " xmlns:p=\"" + NS + "\">"
                        + element("message", fault.getMessage()) + "</p:" + fault.type + "></detail></S:Fault>";
            }
        } catch (Exception e) {
            status = 500;
            body = "<S:Fault><faultcode>S:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></S:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + SOAP_NS + "\"><S:Body>"
                + body + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Element operation) throws Fault {
        String name = operation == null ? "" : operation.getLocalName();
        StringBuilder result = new StringBuilder();
        switch (name) {
        case "read":
            identityOf(operation, "admin");
            Identity identity = identities.get(text(operation, "name"));
            if (identity == null) {
                throw new Fault("ObjectNotFound", "No identity named " + text(operation, "name"));
            }
            result.append("<return>").append(element("name", identity.name())).append(element("type", identity.type()))
                    .append(element("realm", identity.realm())).append(list("roleList", identity.roles()))
                    .append(list("groupList", identity.groups())).append(list("memberList", identity.members()))
                    .append(attributes(identity, List.of())).append("</return>");
            break;
        case "attributes":
            Identity user = identityOf(operation, "subject");
            result.append("<return>").append(attributes(user, texts(operation, "attributeNames")));
            user.roles().forEach(role -> result.append(element("roles", role)));
            result.append("<token>").append(element("id", text(firstChild(operation, "subject"), "id")))
                    .append("</token></return>");
            break;
        case "log":
            Identity subject = identityOf(operation, "subject");
            logRecords.add(text(operation, "logName") + " " + subject.name() + ": " + text(operation, "message"));
            break;
        case "getCookieNameForToken":
            result.append(element("return", cookieName));
            break;
        case "getCookieNamesToForward":
            cookieNamesToForward.forEach(cookie -> result.append(element("return", cookie)));
            break;
        // Every other operation ends here in a GeneralFailure fault, including operations the real
        // service offers, such as authenticate.
        default:
            throw new Fault("GeneralFailure", "Unknown operation " + name);
        }
        return "<p:" + name + "Response xmlns:p=\"" + NS + "\">" + result + "</p:" + name + "Response>";
    }

    /** The identity that the token in the named child element belongs to. */
    private Identity identityOf(Element operation, String tokenElement) throws Fault {
        String id = text(firstChild(operation, tokenElement), "id");
        String name = tokens.get(id);
        if (name == null) {
            throw new Fault("TokenExpired", "Token " + id + " is not valid");
        }
        return identities.get(name);
    }

    /** The identity's attributes, all of them when no names are asked for. */
    private static String attributes(Identity identity, List<String> names) {
        StringBuilder xml = new StringBuilder();
        identity.attributes().forEach((name, values) -> {
            if (names.isEmpty() || names.contains(name)) {
                xml.append("<attributes>").append(element("name", name));
                values.forEach(value -> xml.append(element("values", value)));
                xml.append("</attributes>");
            }
        });
        return xml.toString();
    }

    private static String list(String name, List<String> elements) {
        StringBuilder xml = new StringBuilder("<").append(name).append(">");
        elements.forEach(e -> xml.append(element("elements", e)));
        return xml.append("</").append(name).append(">").toString();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in).getDocumentElement();
    }

    /** The first child element with the local name, or the first child element at all when null. */
    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<String> texts(Element parent, String localName) {
        List<String> texts = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                texts.add(n.getTextContent());
            }
        }
        return texts;
    }

    private static String text(Element parent, String localName) {
        Element child = firstChild(parent, localName);
        return child == null ? null : child.getTextContent();
    }
}
