/*
 * Unit tests for two static helpers of the API class: the mapping from server error code strings
 * to error constants, and reading claims from a token's middle part. Both tests call the helpers
 * directly, with no server involved.
 */
package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bo.ObjectError;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** The account server's error codes as the program reports them, and the token claims it reads. */
public class MySignApiTest {

    @Test
    void serverCodesMapOntoTheProgramsErrors() {
        // Each row pairs a server code with its expected constant; assertSame requires the very
        // same object, not an equal one, and the code doubles as the failure message.
        Object[][] table = {
            {"INPUT_EMPTY", ObjectError.MYSIGN_LOGIN_ERROR_INPUT_EMPTY}, {"USER_NOT_FOUND", ObjectError.MYSIGN_LOGIN_ERROR_USER_NOT_EXIST},
            {"WRONG_PASSWORD", ObjectError.MYSIGN_LOGIN_ERROR_USER_PASS_INVALID}, {"USER_DISABLED", ObjectError.MYSIGN_LOGIN_ERROR_USER_DISABLE},
            {"USER_LOCKED", ObjectError.MYSIGN_LOGIN_ERROR_USER_LOCKED}, {"DEVICE_LIMIT", ObjectError.MYSIGN_LOGIN_ERROR_LIMITED_DEVICE},
            {"TOKEN_EXPIRED", ObjectError.SESSION_EXPIRED}, {"TOKEN_INVALID", ObjectError.ACCESS_TOKEN_INVALID},
            {"REFRESH_TOKEN_INVALID", ObjectError.REFRESH_TOKEN_INVALID}, {"LOGGED_IN_ELSEWHERE", ObjectError.LOGINED_OTHER_DEVICE_ERROR},
            {"OLD_PASSWORD_WRONG", ObjectError.MYSIGN_ERROR_OLD_PASS_WRONG}, {"PASSWORD_REUSED", ObjectError.MYSIGN_ERROR_NEW_PASS_USED},
            {"OTP_WRONG", ObjectError.MYSIGN_ERROR_OTP_WRONG}, {"OTP_EXPIRED", ObjectError.MYSIGN_ERROR_OTP_EXPIRED},
            {"OTP_STILL_VALID", ObjectError.OTP_CURRENT_VALID}, {"SERVER_ERROR", ObjectError.MYSIGN_ERROR_SSO_EXCEPTION}};
        for (Object[] row : table) {
            // The message argument is fixed, so the result here depends on the code alone.
            assertSame(row[1], MySignApi.parseErrorCode((String) row[0], "any message"), (String) row[0]);
        }
        // Unknown and missing codes leave the caller's own error in place.
        assertNull(MySignApi.parseErrorCode("TRANSACTION_NOT_FOUND", "x"));
        assertNull(MySignApi.parseErrorCode(null, null));
    }

    @Test
    void tokenClaimsAreReadWithOrWithoutPadding() {
        // The claims JSON is 37 bytes, and 37 mod 3 is 1, so the URL encoder adds two '=' signs.
        // The next line therefore tests the padded form and the one after tests the stripped form.
        String payload = Base64.getUrlEncoder().encodeToString("{\"sub\":\"an\",\"exp\":1700000000,\"iat\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals("an", MySignApi.DecodeJwtToken("h." + payload + ".s").sub);
        assertEquals(1700000000L, MySignApi.DecodeJwtToken("h." + payload.replace("=", "") + ".s").exp);
        // Two bad tokens must throw a RuntimeException: one with no dot-separated parts, and one
        // whose middle part the helper must reject.
        assertThrows(RuntimeException.class, () -> MySignApi.DecodeJwtToken("not-a-token"));
        assertThrows(RuntimeException.class, () -> MySignApi.DecodeJwtToken("h.bm90IGpzb24.s"));
    }
}
