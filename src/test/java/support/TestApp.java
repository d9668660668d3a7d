package support;

import app.Application;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import standin.RemoteStandIn;

/** Starts the remote-server stand-in and then the program itself (its own main), once per test JVM. */
public final class TestApp {
    /**
     * The port postRaw always targets on 127.0.0.1.
     */
    public static final int PORT = 16880;
    /**
     * A relative path, resolved against the working directory of the test JVM.
     */
    public static final Path STATE = Paths.get("target", "standin-state");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One shared client; the 5-second limit covers only connecting, and each request sets its own
     * overall timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private static RemoteStandIn standIn;

    private TestApp() {
    }

    public static synchronized void start() {
        // A non-null standIn marks the start as done. If RemoteStandIn.start throws, the field
        // stays null and the next call tries again; if Application.main throws after it, later
        // calls return here without retrying.
        if (standIn != null) {
            return;
        }
        try {
            standIn = RemoteStandIn.start(STATE);
            Application.main(new String[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static RemoteStandIn standIn() {
        start();
        return standIn;
    }

    /** A new session id from /getSession. */
    public static String session() {
        return post("/getSession").get("sessionId").asText();
    }

    /** The response's error code; null when it has none. */
    public static String error(JsonNode response) {
        // at() yields a missing node for an absent path, and asText(null) then returns null
        // instead of an empty string.
        return response.at("/error/errorCode").asText(null);
    }

    /** A login token shaped as the account server issues it (header.payload.signature, base64url); not signed here. */
    public static String jwt(String sub, long exp) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Example: sub "u" and exp 10 give the payload {"sub":"u","exp":10} in unpadded base64url;
        // the third segment is a fixed string, not a computed signature.
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(("{\"sub\":\"" + sub + "\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** Form-encoded POST to the program's HTTP port; returns the body as text ("" when empty). */
    public static String postRaw(String path, String... keyValuePairs) {
        start();
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time. A trailing key without a value is ignored, and a pair
        // whose value is null is left out, so ("a","1","b",null) sends "a=1".
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            if (keyValuePairs[i + 1] == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(keyValuePairs[i], StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(keyValuePairs[i + 1], StandardCharsets.UTF_8));
        }
        // The three-minute timeout covers the whole response, and signing requests wait on it.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path))
            .timeout(Duration.ofMinutes(3))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        try {
            // A non-2xx status still returns its body; only transport failures and interruptions
            // become IllegalStateException.
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As postRaw, parsed as JSON; a MissingNode for an empty body. */
    public static JsonNode post(String path, String... keyValuePairs) {
        String body = postRaw(path, keyValuePairs);
        if (body == null || body.isEmpty()) {
            // An empty body becomes MissingNode, so callers can chain at() or path() without null
            // checks.
            return MissingNode.getInstance();
        }
        try {
            return MAPPER.readTree(body);
        } catch (Exception e) {
            // The raw body is the exception message, so a reply that is not JSON shows up in the
            // failure.
            throw new IllegalStateException(body, e);
        }
    }
}
