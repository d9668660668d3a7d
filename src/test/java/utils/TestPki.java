/*
 * Builds the PKI material that tests share. The static block loads the CA key and certificate from
 * a PKCS#12 file and creates one RSA key pair. cert and issued make certificates for that pair,
 * pdf writes plain test documents, and sign appends a CMS signature to one. After class loading,
 * the static state does not change except for the serial counter, which is atomic, so cert can be
 * called from parallel tests.
 */
package utils;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test certificates issued by the test CA (stubs/pki/ca.p12, in the test JVM's trust store), and test PDFs. */
public final class TestPki {
    /**
     * Milliseconds in one day, used for certificate validity dates.
     */
    public static final long DAY = 86_400_000L;
    /**
     * Every certificate made here carries this same public key, so tests tell certificates apart
     * by subject, dates or issuer, not by key.
     */
    public static final KeyPair KEYS;
    public static final PrivateKey CA_KEY;
    public static final X509Certificate CA;
    /**
     * Seeded with the start time so that serials differ between runs. incrementAndGet keeps them
     * unique within a run, even across threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        try {
            // Registers Bouncy Castle so that the "BC" provider named in sign can be found.
            Security.addProvider(new BouncyCastleProvider());
            KeyStore store = KeyStore.getInstance("PKCS12");
            // The path is relative and is resolved against the working directory, so tests must
            // run from the project root.
            try (FileInputStream in = new FileInputStream("stubs/pki/ca.p12")) {
                store.load(in, "changeit".toCharArray());
            }
            CA_KEY = (PrivateKey) store.getKey("ca", "changeit".toCharArray());
            CA = (X509Certificate) store.getCertificate("ca");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            // Any failure here makes the class unusable: this error is thrown on first use, and
            // later uses get NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestPki() {
    }

    /** A certificate for KEYS issued by issuerKey/issuer (null: self-signed), with an OCSP URL when given. */
    public static X509Certificate cert(String cn, Date from, Date to, String ocspUrl, PrivateKey issuerKey, X509Certificate issuer)
            throws Exception {
        X500Name subject = new X500Name("CN=" + cn + ",OU=Test Unit,O=Test Org,L=Ha Noi,C=VN");
        // With no issuer, the issuer name equals the subject and the certificate is self-signed.
        // Otherwise the issuer's subject is copied from its encoded form, so the names match byte
        // for byte when a chain is built.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(SERIAL.incrementAndGet()), from, to, subject, KEYS.getPublic());
        if (ocspUrl != null) {
            // Adds a non-critical Authority Information Access entry that holds the OCSP responder
            // URL, where verifiers look for revocation status.
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
        }
        // Signs with issuerKey, or with the KEYS private key when issuerKey is null.
        return new JcaX509CertificateConverter().getCertificate(builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey == null ? KEYS.getPrivate() : issuerKey)));
    }

    /** Valid from yesterday for a year, issued by the test CA. */
    public static X509Certificate issued(String cn, String ocspUrl) throws Exception {
        // Starting one day back keeps the certificate valid at once, even if a verifier's clock is
        // slightly behind. DAY is a long, so 365 * DAY is computed in long and does not overflow.
        return cert(cn, new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY), ocspUrl, CA_KEY, CA);
    }

    /** An A4 PDF titled ORIGINAL-TITLE, with one page per text. */
    public static byte[] pdf(String... pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        // Compression level 0 leaves the page content streams uncompressed, so the page text can
        // be found in the raw bytes.
        PdfWriter.getInstance(document, out).setCompressionLevel(0);
        document.addTitle("ORIGINAL-TITLE");
        document.open();
        // Uses a fixed Linux font path, and createFont throws where that file is missing.
        // Identity-H with embedding lets non-Latin text such as Vietnamese print.
        BaseFont font = BaseFont.createFont("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        for (int i = 0; i < pages.length; i++) {
            // Starts a new page before every text but the first, so n texts give n pages.
            if (i > 0) {
                document.newPage();
            }
            // Each line becomes its own paragraph, so line breaks in a text show as separate
            // lines.
            for (String line : pages[i].split("\n")) {
                document.add(new Paragraph(line, new com.itextpdf.text.Font(font, 12)));
            }
        }
        document.close();
        return out.toByteArray();
    }

    /** The PDF with one more (invisible) signature made with KEYS for the given certificate. */
    public static byte[] sign(byte[] pdf, X509Certificate cert) throws Exception {
        return sign(pdf, KEYS.getPrivate(), cert);
    }

    /**
     * Takes the key separately, so a test can sign with a key that does not match the certificate.
     */
    public static byte[] sign(byte[] pdf, PrivateKey key, X509Certificate cert) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Append mode (true) writes the signature as a new revision after the existing bytes, so
        // signatures already in the PDF stay valid. '\0' keeps the PDF version.
        PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
        stamper.getSignatureAppearance().setReason("test");
        // No CRL, OCSP or time-stamp client is passed, and an estimated size of 0 lets iText
        // choose how much space to reserve for the signature.
        MakeSignature.signDetached(stamper.getSignatureAppearance(), new BouncyCastleDigest(),
                new PrivateKeySignature(key, "SHA-256", "BC"), new Certificate[] {cert}, null, null, null, 0,
                MakeSignature.CryptoStandard.CMS);
        return out.toByteArray();
    }
}
