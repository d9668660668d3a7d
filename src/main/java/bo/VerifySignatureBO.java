/*
 * Serializable copy of a Verifier without the X509Certificate, filled field by field in the
 * copying constructor.
 */
package bo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifySignatureBO {
    public String signerName;
    public String signerSerialNumber;
    public String signerDN;
    public String isserDN;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy HH:mm:ss +07:00", timezone = "Etc/GMT-7")
    public Date notAfter;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy HH:mm:ss +07:00", timezone = "Etc/GMT-7")
    public Date notBefore;
    public int keyLength;
    public String keyAlgorithm;
    public String signerOrganization;
    public String signerOrganizationUnit;
    public String signerLocation;
    public boolean modified;
    public boolean validOfCert;

    /**
     * Used when fields are bound afterwards, for example by Jackson. In that case
     * invalidReasonList keeps its empty initial list.
     */
    public VerifySignatureBO() {}

    /**
     * A null verifier throws NullPointerException. Fields are assigned by reference, so
     * invalidReasonList is the same list object as the verifier's, and a change made through
     * either is seen by both.
     */
    public VerifySignatureBO(Verifier verifier) {
        this.signerName = verifier.signerName;
        this.signerSerialNumber = verifier.signerSerialNumber;
        this.signerDN = verifier.signerDN;
        this.isserDN = verifier.isserDN;
        this.notAfter = verifier.notAfter;
        this.notBefore = verifier.notBefore;
        this.keyLength = verifier.keyLength;
        this.keyAlgorithm = verifier.keyAlgorithm;
        this.signerOrganization = verifier.signerOrganization;
        this.signerOrganizationUnit = verifier.signerOrganizationUnit;
        this.signerLocation = verifier.signerLocation;
        this.modified = verifier.modified;
        this.validOfCert = verifier.validOfCert;
        this.invalidReasonList = verifier.invalidReasonList;
        this.comment = verifier.comment;
        // Only this field changes name: Verifier.date becomes signingDate, which is the name that
        // appears in JSON.
        this.signingDate = verifier.date;
    }

    public List<InvalidReason> invalidReasonList = new ArrayList<>();
    public String comment;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy HH:mm:ss +07:00", timezone = "Etc/GMT-7")
    public Date signingDate;
}
