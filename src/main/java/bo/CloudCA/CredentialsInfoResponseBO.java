package bo.CloudCA;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialsInfoResponseBO {
    public String credential_id;
    public CertBO cert;
}
