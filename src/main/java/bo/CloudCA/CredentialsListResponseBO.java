package bo.CloudCA;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialsListResponseBO {
    public CredentialsInfoResponseBO[] credentialInfos;
    public String error;
    public String error_description;
}
