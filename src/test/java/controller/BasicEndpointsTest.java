/*
 * Exercises the basic endpoints of the running application: the root path, the about data, issuing
 * and checking sessions, and the rule that only loopback callers get a body. TestApp.start runs
 * once before all tests. Each test that needs a session gets a fresh one through newSession, which
 * also checks its 36-character length, and posts it as objectRequest.sessionId.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import support.TestApp;
import utils.WebUtils;

class BasicEndpointsTest {

    @BeforeAll
    static void start() {
        TestApp.start();
    }

    /**
     * Fails the calling test unless the issued id has exactly 36 characters, so the later session
     * checks never run on a malformed id.
     */
    static String newSession() {
        String id = TestApp.session();
        assertEquals(36, id.length());
        return id;
    }

    @Test
    void blankRootAnswersWithEmptyBody() {
        // Posts with no pairs at all and expects an empty string back, not a JSON error object.
        assertEquals("", TestApp.postRaw("/"));
    }

    @Test
    void aboutGivesTheVersion() {
        JsonNode about = TestApp.post("/getAbout").get("about");
        assertEquals("1.4.3", about.get("version").asText());
        // Only the presence of these keys is checked, so their values can change without breaking
        // the test.
        assertTrue(about.has("author") && about.has("company") && about.has("email"));
    }

    @Test
    void sessionIsIssuedAndChecked() {
        String id = newSession();
        assertTrue(TestApp.post("/checkSessionID", "objectRequest.sessionId", id).get("isValid").asBoolean());
        // An unknown id is reported as invalid with a JSON null error, unlike /test, which answers
        // the same id with an error code.
        JsonNode unknown = TestApp.post("/checkSessionID", "objectRequest.sessionId", "no-such-session");
        assertFalse(unknown.get("isValid").asBoolean());
        assertTrue(unknown.get("error").isNull());
        // A missing sessionId and one made only of spaces must both count as invalid, so blank
        // input is treated like no input.
        assertFalse(TestApp.post("/checkSessionID").get("isValid").asBoolean());
        assertFalse(TestApp.post("/checkSessionID", "objectRequest.sessionId", "  ").get("isValid").asBoolean());
    }

    @Test
    void testEndpointAcceptsOnlyAKnownSession() {
        String id = newSession();
        assertTrue(TestApp.post("/test", "objectRequest.sessionId", id).get("error").isNull());
        // at walks a JSON pointer; if error were null, asText would give an empty string and the
        // assertion would fail.
        assertEquals("SESSION_ID_INVALID", TestApp.post("/test", "objectRequest.sessionId", "no-such-session").at("/error/errorCode").asText());
        assertEquals("SESSION_ID_INVALID", TestApp.post("/test").at("/error/errorCode").asText());
    }

    @Test
    void sessionIdIsMatchedTrimmedAndIgnoringCase() {
        // Example: an issued lowercase id is uppercased and padded with one space on each side,
        // and both endpoints must still accept it, so the match trims and ignores case.
        String id = " " + newSession().toUpperCase() + " ";
        assertTrue(TestApp.post("/checkSessionID", "objectRequest.sessionId", id).get("isValid").asBoolean());
        assertTrue(TestApp.post("/test", "objectRequest.sessionId", id).get("error").isNull());
    }

    @Test
    void nonLoopbackCallerGetsNoBody() throws Exception {
        // WebUtils.isLocalhostRemote is checked on a mock request before the network part: an
        // address from a documentation range is remote, while the fully expanded IPv6 loopback
        // form counts as local.
        MockHttpServletRequest remote = new MockHttpServletRequest();
        remote.setRemoteAddr("192.0.2.77");
        assertFalse(WebUtils.isLocalhostRemote(remote));
        remote.setRemoteAddr("0:0:0:0:0:0:0:1");
        assertTrue(WebUtils.isLocalhostRemote(remote));
        // Through the real listener, on this machine's own non-loopback address when it has one.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                // Takes the first IPv4 address that is up and not loopback, because a loopback
                // address would be answered normally and prove nothing.
                if (address instanceof Inet4Address && !address.isLoopbackAddress() && nif.isUp()) {
                    HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + address.getHostAddress() + ":" + TestApp.PORT + "/getAbout"))
                            .POST(HttpRequest.BodyPublishers.noBody()).build();
                    HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
                    // A remote caller still gets status 200, only with an empty body.
                    assertEquals(200, response.statusCode());
                    assertEquals("", response.body());
                    // One address is enough; on a machine with no such address the loop ends and
                    // only the mock checks have run.
                    return;
                }
            }
        }
    }
}
