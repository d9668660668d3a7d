/*
 * End-to-end tests of the desktop program. The first test drives the running window's buttons by
 * label and checks what the program logs or shows. The second starts the program as a child
 * process with a temporary home and a hosts file that resolves only localhost. It checks that the
 * program reports the failed config download yet still answers on both local ports. Log lines
 * reach the tests through an appender on the Application logger, and dialogs are answered by their
 * text.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import constant.PluginConstant;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import support.ChildStart;
import support.Dialogs;
import support.TestApp;
import utils.Constants;

class StartAndWindowTest {
    /**
     * Fixed ports passed to the child process and used again to call it.
     */
    static final int CHILD_PORT = 16890;
    static final int CHILD_HTTPS_PORT = 16891;

    /** Collects what the program logs while a test runs. */
    static class LogCapture extends AbstractAppender {
        final List<String> lines = new CopyOnWriteArrayList<>();

        LogCapture() {
            // No filter or layout, and exceptions are ignored. start() is needed because Log4j
            // delivers only to started appenders, and only the Application logger's events are
            // captured.
            super("capture", null, null, true, Property.EMPTY_ARRAY);
            start();
            ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(Application.class)).addAppender(this);
        }

        @Override
        public void append(LogEvent event) {
            // Only the formatted message is kept, so tests search the message text, not the level
            // or logger.
            lines.add(event.getMessage().getFormattedMessage());
        }

        boolean waitFor(String text) throws InterruptedException {
            // Polls every 100 ms for up to 100 rounds, about 10 seconds, before giving up with
            // false.
            for (int i = 0; i < 100; i++) {
                if (lines.stream().anyMatch(l -> l.contains(text))) {
                    return true;
                }
                Thread.sleep(100);
            }
            return false;
        }
    }

    static AbstractButton button(Container c, String labelStart) {
        // Searches depth-first in component order, and the first button whose label starts with
        // the text wins, so a shorter prefix can hit an earlier button.
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && ((AbstractButton) child).getText().startsWith(labelStart)) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, labelStart);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(String labelStart) {
        AbstractButton b = button(Application.getApp(), labelStart);
        // The click is queued on the Swing event thread and this call returns at once; later steps
        // wait on logs or dialogs to see its effect.
        SwingUtilities.invokeLater(b::doClick);
    }

    @Test
    void windowIsShownAndItsButtonsWork() throws Exception {
        TestApp.start();
        Application app = Application.getApp();
        // The window must be visible, not iconified, and marked running before the buttons are
        // tried.
        assertTrue(app.isShowing() && app.getState() == Frame.NORMAL && app.isRun);
        // Attached after startup, so only lines logged from this point on are captured.
        LogCapture log = new LogCapture();

        // Open the signing page: the config's url_link, else the built-in address.
        JsonNode config = null;
        File configFile = new File(PluginConstant.MYSIGN_DESKTOP_CONFIG_PATH);
        if (configFile.exists() && configFile.length() > 0) {
            config = new ObjectMapper().readTree(configFile);
        }
        // A blank or missing url_link, or no config file, falls back to the built-in address; the
        // expected log line uses the same value.
        String link = config != null && config.path("url_link").asText("").trim().length() > 0
                ? config.get("url_link").asText().trim() : "https://signing.example/mysign/";
        click("Mở web ký số");
        assertTrue(log.waitFor("Open link " + link), log.lines.toString());

        // Shut down and window close both ask first; Cancel keeps the window.
        click("Tắt phần mềm");
        // Each prompt is answered with Cancel, first for the shut-down button and then for the
        // window-close event, which also asks.
        Dialogs.answer("Bạn muốn tắt", null, "Cancel", 10_000);
        SwingUtilities.invokeLater(() -> app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING)));
        Dialogs.answer("Bạn muốn tắt", null, "Cancel", 10_000);
        // A short pause lets any close that did happen take effect before the test checks that the
        // window is still shown.
        Thread.sleep(300);
        assertTrue(app.isShowing());

        // The two browser-trust buttons run their script; without it the failure is logged.
        click("Cấu hình tương thích");
        Dialogs.answer("nhập mật khẩu vào phần mềm Terminal", null, "OK", 10_000);
        // The log check accepts any outcome of the script and matches only the method-name prefix.
        assertTrue(log.waitFor("openTerminalAddTrustedSslMacOS: "), log.lines.toString());
        click("Kiểm tra tương thích");
        Dialogs.answer("nhấn OK để kiểm tra tương thích", null, "OK", 10_000);
        // The check step must bring up the not-compatible dialog within 20 seconds, and answer
        // must return a non-empty string.
        assertTrue(Dialogs.answer("chưa tương thích", null, "OK", 20_000).length() > 0);
        assertTrue(log.waitFor("validateSsl: "), log.lines.toString());
        ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(Application.class)).removeAppender(log);
    }

    @Test
    void offlineStartShowsTheDownloadErrorThenListens() throws Exception {
        // A fresh home directory per test keeps the child away from the user's real config.
        Path home = Files.createTempDirectory("offline-home");
        Path hosts = home.resolve("hosts");
        // With jdk.net.hosts.file pointing here, the child can resolve only localhost, so the
        // remote config download fails.
        Files.writeString(hosts, "127.0.0.1 localhost\n");
        try {
            // No desktop config yet, then one left by an earlier run with the current version.
            for (String kept : new String[] {null, "{\"mysign_desktop_version_macos\":\"1.4.3\"}"}) {
                if (kept != null) {
                    // The config path is moved from the app-data folder to .config inside the
                    // temporary home.
                    Path keptFile = Paths.get(PluginConstant.MYSIGN_DESKTOP_CONFIG_PATH.replace(Constants.APPDATA_FOLDER_PATH,
                            home.resolve(".config").toString()));
                    Files.createDirectories(keptFile.getParent());
                    Files.writeString(keptFile, kept);
                }
                Process child = ChildStart.launch(
                        Arrays.asList("-Duser.home=" + home.toAbsolutePath(), "-Djdk.net.hosts.file=" + hosts.toAbsolutePath()),
                        Arrays.asList("--portList=" + CHILD_PORT, "--portHttpsList=" + CHILD_HTTPS_PORT),
                        "không thành công=>OK");
                try {
                    // Waits up to two minutes for the server start line; on timeout, the child's
                    // output becomes the failure message.
                    assertTrue(ChildStart.waitForOutput(child, "Tomcat started on port", 120_000), ChildStart.output(child));
                    assertTrue(ChildStart.output(child).contains("DIALOG: MySign Desktop Hệ thống tải cấu hình sau không thành công"),
                            ChildStart.output(child));
                    // The same version must come back over plain HTTP and over HTTPS, using a
                    // client that trusts only the shipped certificate.
                    assertEquals("1.4.3", about("http://127.0.0.1:" + CHILD_PORT, HttpClient.newHttpClient()));
                    assertEquals("1.4.3", about("https://127.0.0.1:" + CHILD_HTTPS_PORT, trustingShippedCert()));
                } finally {
                    // Stopped in finally, so a failed round does not leave the child holding the
                    // ports for the next round.
                    ChildStart.stop(child);
                }
            }
        } finally {
            try (Stream<Path> walk = Files.walk(home)) {
                // Reverse order deletes files before their folders, since a folder must be empty
                // before it can be deleted.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    static String about(String base, HttpClient client) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/getAbout")).POST(HttpRequest.BodyPublishers.noBody()).build();
        // at() returns a missing node for an absent path, whose asText is empty, so a missing
        // version fails the equality check rather than throwing.
        return new ObjectMapper().readTree(client.send(request, HttpResponse.BodyHandlers.ofString()).body()).at("/about/version").asText();
    }

    /** A client that trusts only the shipped local certificate (CN=127.0.0.1). */
    static HttpClient trustingShippedCert() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store to receive the one certificate.
        trust.load(null, null);
        try (FileInputStream in = new FileInputStream(Constants.FILE_CERT_SSL_PATH)) {
            trust.setCertificateEntry("local", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers are given, since the client presents no certificate; the default trust
        // store is replaced, so no other certificate is trusted.
        ssl.init(null, tmf.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).build();
    }
}
