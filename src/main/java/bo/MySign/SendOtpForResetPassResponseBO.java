/*
 * Envelope whose data is a bare string rather than an object.
 */
package bo.MySign;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SendOtpForResetPassResponseBO extends MySignApiResponseBO {
    /** The OTP token. */
    public String data;
}
