package bo.CloudCA;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignHashResponseBO {
    /** Base64 raw RSA PKCS#1 v1.5 signatures, one per hash. */
    public String[] signatures;
    public String transactionId;
}
