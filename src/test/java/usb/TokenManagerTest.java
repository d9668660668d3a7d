/*
 * Logs in to certificates on the test token through TokenManager and checks the single entry each
 * login returns: a private key entry, or null, together with a result code. The cases are the
 * correct PIN, a wrong PIN after a success, the second certificate, and a certificate whose
 * library path does not exist. A final login shows the token still works after those failures.
 */
package usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import utils.CertUtils;

/** The result codes of login that the PIN dialog loop in controller.Functions branches on. */
class TokenManagerTest {

    /**
     * Every login must return exactly one entry, key and code together; unwrapping it here lets
     * each case read both.
     */
    static Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> login(TokenManager tm, CertInfo certInfo, String pin) {
        Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result = tm.login(certInfo, pin);
        assertEquals(1, result.size());
        return result.entrySet().iterator().next();
    }

    @Test
    void loginResultCodes() {
        TokenManager tm = new TokenManager();
        List<CertInfo> certs = tm.getCertInfoListInAllToken();
        // Both serials are looked up among the certificates enumerated from all tokens;
        // GetBySerial returns null when a serial is absent.
        CertInfo signer = CertUtils.GetBySerial("1a2b3c4d5e01", certs);
        CertInfo noKey = CertUtils.GetBySerial("1a2b3c4d5e02", certs);

        Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> ok = login(tm, signer, "123456");
        assertNotNull(ok.getKey());
        // The returned key entry must carry the same certificate that was asked for.
        assertEquals(signer.getCert(), ok.getKey().getCertificate());
        // a wrong PIN after a successful login is still refused (8: not one of 4, 5, 6, 7, 9)
        Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> wrong = login(tm, signer, "000000");
        assertNull(wrong.getKey());
        assertEquals(8, wrong.getValue().getResultCode());

        // The second certificate gives code 6 even with the PIN that worked for the first.
        assertEquals(6, login(tm, noKey, "123456").getValue().getResultCode());

        // Same certificate and token as the signer, but the library path points nowhere; login
        // then returns no key and code 4.
        CertInfo gone = new CertInfo(signer.getCert(), new USBTokenInfo("libnone.so", "/nonexistent/libnone.so",
                signer.getUsbInfo().getToken_(), "1 - TestToken"), 3);
        Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> missing = login(tm, gone, "123456");
        assertNull(missing.getKey());
        assertEquals(4, missing.getValue().getResultCode());
        // After the failed library load, a login on the real token with the right PIN still
        // returns a key.
        assertTrue(login(tm, signer, "123456").getKey() != null);
    }
}
