package bo.CloudCA;

import bo.Cert;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialInfo {
    public String credential_id;
    public String description;
    public String status;
    public Cert cert;
}
