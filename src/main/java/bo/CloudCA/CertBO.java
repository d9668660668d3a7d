package bo.CloudCA;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CertBO {
    /** Element 0 is the signer certificate as base64 DER; the chain may follow. */
    public String[] certificates;
}
