/*
 * Starts one server from an instance that adds only an HTTP port and sends real HTTP requests to
 * it through java.net.http. send, basic and authzId build the requests, build the Basic
 * credentials and parse the JSON answers for both tests. Both tests authenticate as uid=user.0
 * with the password secret, which are the user and password that ServerInstance.make adds.
 */
package org.evdevex.server.protocols.http.authz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.evdevex.server.core.DirectoryServer;
import org.evdevex.server.core.ServerInstance;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mechanisms of the template's HTTP endpoints, in the server started on the instance's HTTP port. */
class HttpAuthorizationMechanismsTest
{
  /**
   * The authorization identity expected for user.0, in the dn: form the endpoints return.
   */
  private static final String USER = "dn:uid=user.0,dc=example,dc=com";
  @TempDir
  static Path tmp;
  private static int httpPort;

  @BeforeAll
  static void startServer() throws Exception
  {
    Path config = ServerInstance.make(tmp, "", "--httpPort", String.valueOf(ServerInstance.freePort()));
    DirectoryServer.getInstance().startServer(new DirectoryServer.InitializationBuilder(config));
    List<Integer> ports = DirectoryServer.getInstance().getListenPorts();
    // The last listen port is taken as the HTTP one, so this depends on the order in which
    // getListenPorts lists the connectors.
    httpPort = ports.get(ports.size() - 1);
  }

  @AfterAll
  static void stopServer()
  {
    DirectoryServer.getInstance().stopServer();
  }

  private static HttpResponse<String> send(String method, String path, String authorization, String body)
      throws Exception
  {
    // A null body sends no body and a null authorization sends no Authorization header, so the
    // same helper also covers anonymous requests.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    if (authorization != null)
    {
      request.header("Authorization", authorization);
    }
    // Makes a new client on each call, and send blocks until the whole response body has been read
    // as a string.
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String basic(String user, String password)
  {
    // For example, user.0 and secret give the Base64 of "user.0:secret".
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  private static Object authzId(HttpResponse<String> response) throws Exception
  {
    // Reads the body as a JSON object and returns its authzId member, or null when there is none.
    return new ObjectMapper().readValue(response.body(), Map.class).get("authzId");
  }

  @Test
  void httpBasicAuthorizesTheUserOfTheRightPasswordOnlyAndNoCredentialsAsAnonymous() throws Exception
  {
    HttpResponse<String> response = send("GET", "/whoami", basic("user.0", "secret"), null);
    assertEquals(200, response.statusCode(), response.body());
    assertEquals(USER, authzId(response));

    // A wrong password and an unknown user both get 401 rather than falling back to anonymous.
    assertEquals(401, send("GET", "/whoami", basic("user.0", "wrong"), null).statusCode());
    assertEquals(401, send("GET", "/whoami", basic("nobody", "secret"), null).statusCode());

    response = send("GET", "/whoami", null, null);
    assertEquals(200, response.statusCode(), response.body());
    // Without credentials the request still succeeds, with an empty authzId for anonymous.
    assertEquals("", authzId(response));
  }

  @Test
  void hdapIssuesATokenForTheRightPasswordAndThenAcceptsIt() throws Exception
  {
    // The path gives the DN of user.0 from the root down, one RDN per segment, with the
    // authenticate action as a query parameter.
    String authenticate = "/hdap/dc=com/dc=example/uid=user.0?_action=authenticate";
    assertEquals(401, send("POST", authenticate, null, "{\"password\": \"wrong\"}").statusCode());
    HttpResponse<String> response = send("POST", authenticate, null, "{\"password\": \"secret\"}");
    assertEquals(200, response.statusCode(), response.body());
    String token = (String) new ObjectMapper().readValue(response.body(), Map.class).get("access_token");

    response = send("GET", "/hdap", "Bearer " + token, null);
    assertEquals(200, response.statusCode(), response.body());
    assertEquals(USER, authzId(response));
    // Changing the last two characters of the token to AA makes the server refuse it.
    assertEquals(401, send("GET", "/hdap", "Bearer " + token.substring(0, token.length() - 2) + "AA", null).statusCode());
  }
}
