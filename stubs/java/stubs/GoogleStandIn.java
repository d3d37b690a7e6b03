package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google's part of the sign-in (arguments: port, JSON file): an HTTP server on
 * loopback that plays the OAuth authorization endpoint (/o/oauth2/auth: redirects to the
 * redirect_uri with a new code and the state), the token endpoint (/token: a code once, or a
 * refresh token, for an access token), the userinfo endpoint (/oauth2/v2/userinfo: the file's
 * "user") and the People API's connections of people/me (/v1/people/me/connections: the file's
 * "contacts" as display names, two a page, personFields must name names). The APIs want a
 * bearer token it issued.
 */
public final class GoogleStandIn {

  private static final int PAGE = 2;

  private final JsonObject user;
  private final JsonArray contacts;
  private final Set<String> codes = ConcurrentHashMap.newKeySet();
  private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
  private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

  private GoogleStandIn(final JsonObject data) {
    user = data.getAsJsonObject("user");
    contacts = data.getAsJsonArray("contacts");
  }

  public static void main(final String[] args) throws IOException {
    final HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Google stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** Starts serving the file's user and contacts on the port (0: any free one). */
  public static HttpServer start(final int port, final File file) throws IOException {
    final GoogleStandIn standIn = new GoogleStandIn(JsonParser.parseString(
        Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject());
    final HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", standIn::handle);
    server.start();
    return server;
  }

  private void handle(final HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    final Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
    params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(),
        StandardCharsets.UTF_8)));
    final String auth = exchange.getRequestHeaders().getFirst("Authorization");
    final boolean authorized =
        auth != null && accessTokens.contains(auth.replaceFirst("^Bearer ", ""));
    JsonObject answer = new JsonObject();
    int status = 200;
    if (path.equals("/o/oauth2/auth")) {
      final String redirect = params.get("redirect_uri");
      if (redirect == null || !"code".equals(params.get("response_type"))) {
        send(exchange, 400, "invalid_request");
        return;
      }
      final String code = UUID.randomUUID().toString();
      codes.add(code);
      final String state = params.get("state");
      exchange.getResponseHeaders().set("Location", redirect + "?code=" + code
          + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
      // Redirects at once with no sign-in or consent page, unlike Google's authorization endpoint,
      // which asks the user first.
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
      return;
    } else if (path.equals("/token")) {
      final String grant = params.get("grant_type");
      // Only grant_type and the code or refresh token are checked; client_id, client_secret and
      // redirect_uri are ignored here, whereas Google's token endpoint requires the client
      // credentials.
      if ("authorization_code".equals(grant) && codes.remove(params.get("code"))) {
        final String token = UUID.randomUUID().toString();
        refreshTokens.add(token);
        answer.addProperty("refresh_token", token);
      } else if (!"refresh_token".equals(grant)
          || !refreshTokens.contains(params.get("refresh_token"))) {
        status = 400;
        answer.addProperty("error", "invalid_grant");
      }
      if (status == 200) {
        final String token = UUID.randomUUID().toString();
        // expires_in says 3600 seconds, but the token is never removed from accessTokens, so it
        // works for as long as the server runs, unlike Google's access tokens, which stop working
        // once they expire.
        accessTokens.add(token);
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
      }
    } else if (!authorized && path.matches("/oauth2/v2/userinfo|/v1/people/me/connections")) {
      status = 401;
      answer.addProperty("error", "unauthenticated");
    } else if (path.equals("/oauth2/v2/userinfo")) {
      answer = user;
    } else if (path.equals("/v1/people/me/connections")) {
      if (!String.valueOf(params.get("personFields")).contains("names")) {
        send(exchange, 400, "personFields must name names");
        return;
      }
      final int first = Integer.parseInt(params.getOrDefault("pageToken", "0"));
      final JsonArray connections = new JsonArray();
      for (int i = first; i < Math.min(first + PAGE, contacts.size()); i++) {
        final JsonObject name = new JsonObject();
        name.add("displayName", contacts.get(i));
        final JsonArray names = new JsonArray();
        names.add(name);
        final JsonObject person = new JsonObject();
        person.addProperty("resourceName", "people/c" + i);
        person.add("names", names);
        connections.add(person);
      }
      answer.add("connections", connections);
      answer.addProperty("totalPeople", contacts.size());
      if (first + PAGE < contacts.size()) {
        answer.addProperty("nextPageToken", String.valueOf(first + PAGE));
      }
    } else {
      send(exchange, 404, "not found: " + path);
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    send(exchange, status, answer.toString());
  }

  private static Map<String, String> parse(final String text) {
    final Map<String, String> map = new HashMap<>();
    if (text != null && !text.isEmpty()) {
      for (final String pair : text.split("&")) {
        final int eq = pair.indexOf('=');
        map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return map;
  }

  private static void send(final HttpExchange exchange, final int status, final String body)
      throws IOException {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
