/*
 * Signs a small invoice through the shared SignJobsTest helpers and checks the result with the
 * JDK's own XML-signature validator. Other tests can call validSigner too. Because it takes the
 * key from the certificate embedded in the signature, it shows that the document is unchanged and
 * was signed with that certificate's key. Whether that certificate is the expected one is left to
 * the caller's comparison.
 */
package xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.SignJobsTest;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignXmlFileTest {

    /** Validates the document's signature with the JDK's XML-signature validator; the signer's certificate. */
    public static X509Certificate validSigner(byte[] signedXml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required; without it getElementsByTagNameNS finds nothing.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signedXml));
        // Only the first signature element is checked.
        Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        String certText = signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certText)));
        DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
        // Without a schema the parser does not know that Id attributes are IDs, so each one is
        // registered, letting references such as "#data" resolve.
        NodeList all = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("Id")) {
                context.setIdAttributeNS(e, null, "Id");
            }
        }
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        return cert;
    }

    @Test
    void xmlFileGetsAnEnvelopedSignatureThatValidates() throws Exception {
        String invoice = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<HDon xmlns=\"urn:test:invoice\">\n"
            + "  <DLHDon Id=\"data\"><Ten>Hóa đơn điện tử</Ten><Tien>1000</Tien></DLHDon>\n</HDon>\n";
        byte[] signed = SignJobsTest.signOk(SignJobsTest.file("xml", "hoadon.xml",
            invoice.getBytes(StandardCharsets.UTF_8), SignJobsTest.credential(0))).get(0);

        assertEquals(SignJobsTest.certificate(0), validSigner(signed));
        String text = new String(signed, StandardCharsets.UTF_8);
        // Passing the text as the message prints the whole signed document when the check fails.
        assertTrue(text.contains("<Ten>Hóa đơn điện tử</Ten>") && text.contains("SigningTime"), text);
    }
}
