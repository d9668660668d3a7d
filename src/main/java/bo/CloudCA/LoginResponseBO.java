package bo.CloudCA;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponseBO {
    public String access_token;
    /** Seconds. */
    public int expires_in;
    public String error;
    public String error_description;
}
