/*
 * Drives the hardware-token endpoints against the token described below, answering the desktop
 * dialogs the program opens. Each HTTP call blocks until its dialog closes, so every test starts a
 * dialog helper (chooseLater or Dialogs.answerLater) on another thread before posting. It then
 * joins that future so dialog failures surface. Returned base64 signatures are checked with the
 * JDK Signature API against the signer's certificate, which is fetched by serial number.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestApp.error;
import static support.TestApp.session;

import com.fasterxml.jackson.databind.JsonNode;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import support.Dialogs;
import support.TestApp;

/**
 * The token jobs against the SoftHSM token of stubs/softhsm-setup.sh (label TestToken, PIN 123456):
 * "Test Signer" (key + certificate, serial 1a2b3c4d5e01) and "Test No Key" (certificate only, 1a2b3c4d5e02).
 */
class TokenJobsTest {
    /**
     * Serials are lowercase hex, the form BigInteger.toString(16) produces, which
     * getCertBySerialNumber compares against.
     */
    static final String SIGNER = "1a2b3c4d5e01";
    static final String NO_KEY = "1a2b3c4d5e02";
    static final String PIN_PROMPT = "Nhập mã PIN";
    /**
     * Milliseconds a helper waits for a dialog to appear.
     */
    static final long WAIT = 30000;

    static X509Certificate cert(JsonNode certBO) throws Exception {
        byte[] der = Base64.getDecoder().decode(certBO.get("certBase64").asText());
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    static X509Certificate signerCert() throws Exception {
        JsonNode r = TestApp.post("/getCertBySerialNumber", "objectRequest.sessionId", session(),
                "objectRequest.serialNumber", SIGNER);
        // The first element of certChain is the leaf certificate.
        return cert(r.get("certChain").get(0));
    }

    /**
     * alg is a JCA name such as SHA256withRSA, so the data is hashed here; a signHash result over
     * a precomputed digest verifies only if it signs that same digest.
     */
    static boolean verify(String alg, X509Certificate cert, byte[] data, String signatureBase64) throws Exception {
        Signature v = Signature.getInstance(alg);
        v.initVerify(cert);
        v.update(data);
        return v.verify(Base64.getDecoder().decode(signatureBase64));
    }

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** In the certificate dialog, selects the row containing {@code row} (null: none) and presses the button. */
    static Future<String> chooseLater(String row, String button) {
        // Runs on the common pool so the dialog can be handled while the test thread is blocked
        // inside TestApp.post.
        return CompletableFuture.supplyAsync(() -> {
            Window w = Dialogs.waitFor("Chọn chứng thư số", WAIT);
            JList<?> list = Dialogs.find(w, JList.class, null);
            try {
                // Swing components may only be touched on the event thread; invokeAndWait makes
                // the selection take effect before the texts are read and the button pressed.
                SwingUtilities.invokeAndWait(() -> {
                    // Clearing first means a null row leaves nothing selected; if several rows
                    // match, the last match stays selected.
                    list.clearSelection();
                    for (int i = 0; row != null && i < list.getModel().getSize(); i++) {
                        if (String.valueOf(list.getModel().getElementAt(i)).contains(row)) {
                            list.setSelectedIndex(i);
                        }
                    }
                });
            } catch (Exception e) {
                // The supplier cannot throw checked exceptions, so the failure is wrapped and
                // reaches the test as an ExecutionException from get().
                throw new IllegalStateException(e);
            }
            // The texts are captured before pressing, as the press closes the window.
            String seen = Dialogs.texts(w);
            Dialogs.press(w, button);
            return seen;
        });
    }


    @Test
    void selectCertListsTheTokenAndReturnsTheChosenChain() throws Exception {
        String s = session();
        Future<String> dialog = chooseLater("Test Signer", "Select");
        JsonNode r = TestApp.post("/selectCert", "objectRequest.sessionId", s);
        // Joining the dialog future rethrows any failure in finding or pressing the dialog.
        String seen = dialog.get();
        assertTrue(seen.contains("Test Signer") && seen.contains("Test No Key") && seen.contains(SIGNER), seen);
        assertNull(error(r), r.toString());
        X509Certificate leaf = cert(r.get("certChain").get(0));
        assertTrue(leaf.getSubjectX500Principal().getName().contains("CN=Test Signer"));
        // the stand-in CA from the trust store completes the chain
        assertEquals(2, r.get("certChain").size(), r.toString());
        // Throws unless the leaf was signed by the second certificate's key.
        leaf.verify(cert(r.get("certChain").get(1)).getPublicKey());

        // The same session asks again; Cancel yields NON_SELECT_CERT instead of a chain.
        dialog = chooseLater("Test Signer", "Cancel");
        assertEquals("NON_SELECT_CERT", error(TestApp.post("/selectCert", "objectRequest.sessionId", s)));
        dialog.get();
    }

    @Test
    void getCertBySerialNumber() throws Exception {
        String s = session();
        JsonNode r = TestApp.post("/getCertBySerialNumber", "objectRequest.sessionId", s,
                "objectRequest.serialNumber", NO_KEY.toUpperCase());
        assertNull(error(r), r.toString());
        assertEquals(NO_KEY, cert(r.get("certChain").get(0)).getSerialNumber().toString(16));
        assertEquals(NO_KEY, r.get("certChain").get(0).get("serialNumber").asText());
        // An unknown serial gives NON_SELECT_CERT, while an absent one gives
        // SERIAL_NUMBER_CERT_NULL.
        assertEquals("NON_SELECT_CERT", error(TestApp.post("/getCertBySerialNumber",
                "objectRequest.sessionId", s, "objectRequest.serialNumber", "abcdef")));
        assertEquals("SERIAL_NUMBER_CERT_NULL", error(TestApp.post("/getCertBySerialNumber",
                "objectRequest.sessionId", s)));
    }

    @Test
    void signHashAsksThePinOnceAndSignsEachHashAlgorithm() throws Exception {
        X509Certificate cert = signerCert();
        byte[] data = "hash me".getBytes(StandardCharsets.UTF_8);
        String s = session();
        // MD5 is refused before any dialog opens, with the error code FILE_BASE64_INVALID.
        assertEquals("FILE_BASE64_INVALID", error(TestApp.post("/signHash", "objectRequest.sessionId", s,
                "objectRequest.hashBase64", b64(new byte[32]), "objectRequest.hashAlg", "MD5")));

        // no serial: the certificate dialog, then the PIN dialog
        Future<String> picked = chooseLater("Test Signer", "Select");
        // Both helpers start before the post, as the PIN dialog opens only after the certificate
        // dialog closes.
        Future<String> pin = Dialogs.answerLater(PIN_PROMPT, "123456", "Xác nhận", WAIT);
        JsonNode r = TestApp.post("/signHash", "objectRequest.sessionId", s, "objectRequest.hashAlg", "SHA256",
                "objectRequest.hashBase64", b64(MessageDigest.getInstance("SHA-256").digest(data)));
        picked.get();
        pin.get();
        assertNull(error(r), r.toString());
        // Passes only if the server produced an RSA PKCS#1 v1.5 signature over exactly this
        // SHA-256 digest.
        assertTrue(verify("SHA256withRSA", cert, data, r.get("signatureBase64").asText()));

        // the same session signs again without a PIN dialog
        for (String alg : new String[] { "SHA1", "SHA384", "SHA512" }) {
            // Maps names to MessageDigest form, e.g. SHA1 to SHA-1 and SHA384 to SHA-384.
            byte[] hash = MessageDigest.getInstance(alg.replace("SHA", "SHA-")).digest(data);
            // The post runs asynchronously so the test thread can watch for an unexpected PIN
            // prompt.
            CompletableFuture<JsonNode> call = CompletableFuture.supplyAsync(() -> TestApp.post("/signHash",
                    "objectRequest.sessionId", s, "objectRequest.serialNumber", SIGNER,
                    "objectRequest.hashAlg", alg, "objectRequest.hashBase64", b64(hash)));
            // Waits up to 1.5 s; a prompt that appears is cancelled so the pending call returns
            // before the assertion fails.
            Window prompt = Dialogs.waitFor(PIN_PROMPT, 1500);
            if (prompt != null) {
                Dialogs.press(prompt, "Hủy");
            }
            assertNull(prompt, "PIN asked again for " + alg);
            r = call.get();
            assertTrue(verify(alg + "withRSA", cert, data, r.get("signatureBase64").asText()), alg);
        }
    }

    @Test
    void signHashEmptyWrongAndCancelledPin() throws Exception {
        String[] hash = { "objectRequest.serialNumber", SIGNER, "objectRequest.hashAlg", "SHA256",
                "objectRequest.hashBase64", b64(new byte[32]) };
        CompletableFuture<String> answers = CompletableFuture.supplyAsync(() -> {
            StringBuilder seen = new StringBuilder();
            // An empty PIN first raises a warning answered Yes. Then five wrong PINs follow, each
            // answered with a message except after the fifth, when the call returns PIN_INVALID.
            Dialogs.answer(PIN_PROMPT, "", "Xác nhận", WAIT);
            seen.append(Dialogs.answer("Vui lòng nhập PIN", null, "Yes", WAIT));
            for (int i = 1; i <= 5; i++) {
                // PINs 654321 to 654325, none of them the token's 123456.
                Dialogs.answer(PIN_PROMPT, "65432" + i, "Xác nhận", WAIT);
                if (i < 5) {
                    seen.append(Dialogs.answer("Mã PIN sai", null, "OK", WAIT));
                }
            }
            return seen.toString();
        });
        JsonNode r = TestApp.post("/signHash", concat("objectRequest.sessionId", session(), hash));
        assertEquals("PIN_INVALID", error(r), r.toString());
        String seen = answers.get();
        // seen must include the counts shown after the first and the fourth wrong PIN.
        assertTrue(seen.contains("Số lần xác nhận PIN sai là 1 lần") && seen.contains("là 4 lần"), seen);

        Future<String> cancel = Dialogs.answerLater(PIN_PROMPT, null, "Hủy", WAIT);
        // Cancelling the PIN dialog ends the call with USER_CANCLE_SIGN, spelled as the program
        // reports it.
        assertEquals("USER_CANCLE_SIGN", error(TestApp.post("/signHash", concat("objectRequest.sessionId", session(), hash))));
        cancel.get();
    }

    /**
     * Prepends one key/value pair, e.g. a six-element rest becomes eight elements with the session
     * first.
     */
    static String[] concat(String key, String value, String[] rest) {
        String[] all = new String[rest.length + 2];
        all[0] = key;
        all[1] = value;
        System.arraycopy(rest, 0, all, 2, rest.length);
        return all;
    }

    @Test
    void signDataWithTheNamedAlgorithmAndRefusesACertificateWithoutKey() throws Exception {
        X509Certificate cert = signerCert();
        byte[] data = "sign these bytes".getBytes(StandardCharsets.UTF_8);
        // A serial number is given, so no certificate dialog is expected, only the PIN dialog.
        Future<String> pin = Dialogs.answerLater(PIN_PROMPT, "123456", "Xác nhận", WAIT);
        JsonNode r = TestApp.post("/signData", "objectRequest.sessionId", session(), "objectRequest.hashAlg", "SHA512",
                "objectRequest.serialNumber", SIGNER, "objectRequest.dataBase64", b64(data));
        pin.get();
        assertNull(error(r), r.toString());
        assertTrue(verify("SHA512withRSA", cert, data, r.get("signatureBase64").asText()));

        // The PIN is still asked for the certificate without a key; refusal comes only after it,
        // as CERT_NOT_KEY_PAIR.
        pin = Dialogs.answerLater(PIN_PROMPT, "123456", "Xác nhận", WAIT);
        r = TestApp.post("/signData", "objectRequest.sessionId", session(), "objectRequest.hashAlg", "SHA256",
                "objectRequest.serialNumber", NO_KEY, "objectRequest.dataBase64", b64(data));
        pin.get();
        assertEquals("CERT_NOT_KEY_PAIR", error(r), r.toString());
    }

    @Test
    void noDriverGivesAnEmptyCertificateList() throws Exception {
        TestApp.start();
        Path config = Paths.get("config", "pkcs11.properties");
        // The original driver config is saved and written back in finally, so later tests see the
        // real library path.
        byte[] saved = Files.readAllBytes(config);
        try {
            // Replaces the whole file with a single Linux library path that cannot be loaded.
            Files.writeString(config, "path_linux=/nonexistent/libnone.so\n");
            Future<String> dialog = chooseLater(null, "Select");
            JsonNode r = TestApp.post("/selectCert", "objectRequest.sessionId", session());
            // With no certificates listed, pressing Select with nothing chosen yields
            // NON_SELECT_CERT.
            assertFalse(dialog.get().contains("Test Signer"));
            assertEquals("NON_SELECT_CERT", error(r), r.toString());
        } finally {
            Files.write(config, saved);
        }
    }
}
