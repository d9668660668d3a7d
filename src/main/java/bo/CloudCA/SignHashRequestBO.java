package bo.CloudCA;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignHashRequestBO {
    public String client_id;
    public String client_secret;
    public String credentialID;
    /** Base64 text shown to the user on the approval device. */
    public String description;
    public int numSignatures;
    public DocumentBO[] documents;
    /** Base64 digests. */
    public String[] hash;
    public String hashAlgo;
    public String signAlgo;
    public int async;
}
