/*
 * Tests the per-user system configuration endpoints (save, read, network reset and full reset)
 * over the running server, along with the token and user-id checks that guard them. USER is
 * random, so runs never share a config folder. The session is fetched once, and call adds it and a
 * login token to every request. cleanUp then removes the user's config folder and every backup
 * whose name starts with "config.<USER>.", and backups counts those same files so the test can see
 * each reset leave one.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestApp.error;
import static support.TestApp.jwt;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.TestApp;
import utils.Constants;

class ConfigSystemTest {
    /**
     * Adds the first eight characters of a random UUID, for example "cfg" followed by eight hex
     * digits, so backups() counts only this run's files.
     */
    static final String USER = "cfg" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Sets a default template id, TSA use with an address, and one display entry, so the full
     * reset can be seen clearing each of them.
     */
    static final String SAVED = "{\"idTemplateDefault\":\"t1\",\"configCA\":{\"useTsa\":true,\"addressTsa\":\"http://tsa.test\"},"
            + "\"configDisplaySignTemplateList\":[{\"idTemplate\":\"t1\",\"typeDisplay\":1}]}";
    static String session;

    @BeforeAll
    static void start() {
        TestApp.start();
        session = TestApp.session();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        delete(Paths.get(Constants.SYSTEM_CONFIG_PATH, USER));
        try (Stream<Path> backups = Files.list(Paths.get(Constants.SYSTEM_CONFIG_FOLDER_PATH_BACKUP))) {
            backups.filter(p -> p.getFileName().toString().startsWith("config." + USER + ".")).forEach(p -> p.toFile().delete());
        }
    }

    static void delete(Path path) throws Exception {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order puts children before their parents, so files go before the folders
                // holding them; File.delete cannot remove a non-empty folder.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static String token(String sub) {
        // Expiry is one hour from now, in epoch seconds.
        return jwt(sub, System.currentTimeMillis() / 1000 + 3600);
    }

    static JsonNode call(String path, String accessToken, String... more) {
        // Session and token fill the first four slots and the extra key/value pairs follow
        // unchanged, so more must have an even length. A null token is passed on as a null value.
        String[] pairs = new String[4 + more.length];
        pairs[0] = "objectRequest.sessionId";
        pairs[1] = session;
        pairs[2] = "objectRequest.loginAccessToken";
        pairs[3] = accessToken;
        System.arraycopy(more, 0, pairs, 4, more.length);
        return TestApp.post(path, pairs);
    }

    static long backups() throws Exception {
        File[] files = new File(Constants.SYSTEM_CONFIG_FOLDER_PATH_BACKUP).listFiles((d, n) -> n.startsWith("config." + USER + "."));
        // listFiles returns null when the backup folder does not exist, which counts as zero.
        return files == null ? 0 : files.length;
    }

    @Test
    void configIsSavedReadResetAndBackedUp() throws Exception {
        String token = token(USER);
        JsonNode saved = call("/saveConfigSystem", token, "objectRequest.configSystemJson", SAVED);
        assertEquals(null, error(saved));
        assertEquals("t1", saved.at("/configSystem/idTemplateDefault").asText());
        Path file = Paths.get(Constants.SYSTEM_CONFIG_PATH, USER, "config.json");
        // Reads the saved file on disk as raw text, proving that the save writes JSON to
        // config.json inside the user's folder.
        assertTrue(Files.readString(file).contains("\"addressTsa\":\"http://tsa.test\""));

        JsonNode read = call("/getConfigSystem", token);
        assertEquals("t1", read.at("/configSystem/idTemplateDefault").asText());
        assertEquals(1, read.at("/configSystem/configDisplaySignTemplateList").get(0).get("typeDisplay").asInt());
        assertTrue(read.at("/configSystem/configCA/useTsa").asBoolean());

        JsonNode network = call("/resetNetworkConfigSystem", token);
        assertEquals(null, error(network));
        assertEquals("t1", network.at("/configSystem/idTemplateDefault").asText());
        // The network reset keeps the template id but still writes a backup, so the count goes
        // from zero to one.
        assertEquals(1, backups());

        Thread.sleep(1100); // backups are named to the second
        JsonNode reset = call("/resetConfigSystem", token);
        assertEquals(null, error(reset));
        // The full reset clears the template id, empties the display list and turns TSA use off,
        // and it writes the second backup.
        assertTrue(reset.at("/configSystem/idTemplateDefault").isNull());
        assertEquals(0, reset.at("/configSystem/configDisplaySignTemplateList").size());
        assertFalse(reset.at("/configSystem/configCA/useTsa").asBoolean());
        assertEquals(2, backups());
        assertTrue(call("/getConfigSystem", token).at("/configSystem/idTemplateDefault").isNull());
    }

    @Test
    void expiredOrMissingTokenIsRefused() {
        String expired = jwt(USER, System.currentTimeMillis() / 1000 - 60);
        assertEquals("SESSION_EXPIRED", error(call("/getConfigSystem", expired)));
        assertEquals("SESSION_EXPIRED", error(call("/saveConfigSystem", expired, "objectRequest.configSystemJson", SAVED)));
        // A null token and a blank one both give ACCESS_TOKEN_INVALID, while an expired one gives
        // SESSION_EXPIRED, so expiry is judged only on a token that is present.
        assertEquals("ACCESS_TOKEN_INVALID", error(call("/getConfigSystem", null)));
        assertEquals("ACCESS_TOKEN_INVALID", error(call("/saveConfigSystem", "  ", "objectRequest.configSystemJson", SAVED)));
        // Without a session id the session check fails first, even though the token is valid.
        assertEquals("SESSION_ID_INVALID", error(TestApp.post("/getConfigSystem", "objectRequest.loginAccessToken", token(USER))));
    }

    @Test
    void userIdMustNameADirectConfigFolder() {
        // Each value would leave or nest inside the config folder: a parent step, a subfolder, or
        // the current folder.
        for (String bad : new String[] {"../" + USER, USER + "/sub", "."}) {
            assertEquals("SAVE_CONFIG_SYSTEM_ERROR", error(call("/saveConfigSystem", token(bad), "objectRequest.configSystemJson", SAVED)), bad);
            // This reset takes the user from objectRequest.userId with no token, and it must
            // refuse the same bad values.
            assertEquals("SAVE_CONFIG_SYSTEM_ERROR", error(call("/resetConfigSystem", null, "objectRequest.userId", bad)), bad);
        }
        // No folder named USER may appear beside the config root, which is where the "../" value
        // would have led.
        assertFalse(Files.exists(Paths.get(Constants.SYSTEM_CONFIG_PATH).getParent().resolve(USER)));
    }
}
