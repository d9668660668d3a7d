/*
 * Carries the result of checking one signature: the signer's certificate and names, the
 * certificate's validity window and key details, and whether the document was modified or the
 * certificate judged valid.
 */
package bo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Verifier {
    public X509Certificate x509Cert;
    public String signerName;
    public String signerSerialNumber;
    public String signerDN;
    public String isserDN;
    /**
     * Jackson writes these dates as day-month-year with seconds in the Etc/GMT-7 zone, which is
     * seven hours ahead of UTC. The +07:00 suffix is literal pattern text that matches that zone.
     */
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

    public Verifier() {}

    /**
     * Fills only some fields. Organization, unit and comment become empty strings, validOfCert
     * becomes false and keyLength becomes 1024. Serial number, DNs, validity dates and key
     * algorithm stay null until set.
     */
    public Verifier(X509Certificate x509Cert, String signerName, Date date, boolean modified, String signerLocation) {
        this.x509Cert = x509Cert;
        this.signerName = signerName;
        this.signerOrganization = "";
        this.signerOrganizationUnit = "";
        this.signerLocation = signerLocation;
        this.modified = modified;
        this.validOfCert = false;
        this.comment = "";
        this.date = date;
        this.keyLength = 1024;
    }

    /**
     * Initialized before either constructor body runs, even though it is declared after them.
     */
    public List<InvalidReason> invalidReasonList = new ArrayList<>();
    public String comment;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy HH:mm:ss +07:00", timezone = "Etc/GMT-7")
    public Date date;
}
