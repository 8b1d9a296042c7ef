/*
 * Test-side client for TestHost. It builds JWTs whose default claims name a user, licence LIC-100
 * and an ACCESS token type, which callers can extend or override. It sends body-less requests to
 * localhost on the port it was built with. get wraps call, Answer holds the status and any JSON
 * object body, and text reads single fields from it.
 */
package com.bramelia.testhost;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.MacAlgorithm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Signs tokens with the test host's secret and calls it over HTTP. */
public final class HostClient {

    /**
     * signWith with HS512 rejects keys shorter than 64 bytes, so this value must stay at least
     * that long in UTF-8.
     */
    public static final String SECRET = "test-secret-for-hs512-signing-that-is-at-least-sixty-four-bytes-long!!";

    /**
     * One HttpClient and one ObjectMapper are shared by every instance and reused across calls.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    private final int port;

    public HostClient(int port) {
        this.port = port;
    }

    /** An HS512 access token for alice at LIC-100, with {@code extra} claims added or replaced. */
    public static String token(Map<String, Object> extra) {
        return token(extra, SECRET, Jwts.SIG.HS512, 600);
    }

    /**
     * The defaults go into a HashMap because Map.of is immutable, and putAll then lets extra
     * replace any default claim. Expiry is the current time plus expiresInSeconds, so a negative
     * value yields a token that is already expired when built.
     */
    public static String token(Map<String, Object> extra, String secret, MacAlgorithm alg, long expiresInSeconds) {
        Map<String, Object> claims = new HashMap<>(Map.of("username", "alice", "licenseNumber", "LIC-100",
                "tokenType", "ACCESS"));
        claims.putAll(extra);
        return Jwts.builder().claims(claims)
                .expiration(new Date(System.currentTimeMillis() + expiresInSeconds * 1000))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)), alg).compact();
    }

    /** Sends {@code method path} with header name/value pairs; a "token" header becomes a bearer token. */
    public HttpResponse<String> call(String method, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // Headers are read in name–value pairs, so an odd count throws on the last name. A pair
        // named "token" becomes an Authorization header carrying "Bearer " plus the value.
        for (int i = 0; i < headers.length; i += 2) {
            boolean token = headers[i].equals("token");
            request.header(token ? "Authorization" : headers[i], token ? "Bearer " + headers[i + 1] : headers[i + 1]);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** GET, asserting nothing: the status and the parsed JSON body. */
    public Answer get(String path, String... headers) throws Exception {
        HttpResponse<String> response = call("GET", path, headers);
        String body = response.body();
        // Only a body starting with "{" is parsed. Empty or non-object bodies, such as many error
        // responses, leave json null.
        return new Answer(response.statusCode(), body.startsWith("{") ? JSON.readTree(body) : null);
    }

    public record Answer(int status, JsonNode json) {
        public String text(String field) {
            // Returns null when there is no JSON body, the field is absent, or it is JSON null.
            // Otherwise asText is used, so numbers and booleans come back as text.
            return json == null || json.get(field) == null || json.get(field).isNull() ? null : json.get(field).asText();
        }
    }
}
