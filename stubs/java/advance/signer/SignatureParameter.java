/*
 * Stand-in for the outside PDF-signer library (the input of a signer); written from the calls in
 * pdf/SignPdfFileAdvance.java, see README.
 */
package advance.signer;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/** The document bytes and the signer certificate as PEM text (BEGIN/END lines optional). */
public class SignatureParameter {

    final byte[] content;
    final String certPem;

    public SignatureParameter(byte[] content, String certPem) {
        this.content = content;
        this.certPem = certPem;
    }

    X509Certificate certificate() throws Exception {
        String b64 = certPem.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }
}
