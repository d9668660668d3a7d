/*
 * Holds one credential entry of the certificate-list answer, filled from keys of the same names.
 */
package bo.MySign;

import java.util.List;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CertInfoBO {
    public String credentialID;
    public String status;
    /** Element 0 is the signer certificate as base64 DER; the chain may follow. */
    public List<String> certificates;
}
