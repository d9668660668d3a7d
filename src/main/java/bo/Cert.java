package bo;

/**
 * A certificate as the web page gets it: base64 of its DER encoding, and its serial number in
 * hex (the form the page sends back as serialNumber).
 */
public class Cert {
    public String certBase64;
    public String serialNumber;

    public String getCertBase64() {
        return certBase64;
    }

    public void setCertBase64(String certBase64) {
        this.certBase64 = certBase64;
    }
}
