/*
 * Certificate helpers that read subject attributes with BouncyCastle, parse certificates from
 * base64 or PEM, and build a chain offline by repeatedly picking, from the trust store's accepted
 * issuers, one whose subject matches the issuer name and whose key verifies the signature.
 * verifyCert takes such a chain (leaf first) and checks each signature link, then validity at one
 * instant, then the leaf's OCSP status fetched by HTTP POST from the URL in its authority
 * information access extension. getDisplayText turns a display template and a Cert into the lines
 * of a visible signature. The only shared state is the logger and two constants.
 */
package utils;

import bo.Cert;
import bo.ConfigDisplaySignTemplate;
import bo.InvalidReason;
import usb.CertInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Certificate helpers: subject attributes, chains built offline from the JVM's default trust store
 * (javax.net.ssl.trustStore), chain and OCSP checks, and the visible signature text.
 */
public final class CertUtils {
    private static final Logger logger = LogManager.getLogger(CertUtils.class);

    /**
     * The leaf counts toward this cap, so at most nine issuers are added; it also ends the walk
     * when issuers certify one another in a loop.
     */
    private static final int MAX_CHAIN_LENGTH = 10;
    /**
     * Used for both the connect and the read timeout of the OCSP request.
     */
    private static final int OCSP_TIMEOUT_MS = 10000;

    private CertUtils() {
    }

    /**
     * Returns the first value of the first subject RDN that holds the given type. It returns null
     * when the type is absent or the subject cannot be parsed.
     */
    private static String getAttribute(X509Certificate cert, ASN1ObjectIdentifier type) {
        try {
            RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(type);
            return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public static String getCN(X509Certificate cert) {
        return getAttribute(cert, BCStyle.CN);
    }

    public static String getOrganization(X509Certificate cert) {
        return getAttribute(cert, BCStyle.O);
    }

    public static String getOrganizationUnit(X509Certificate cert) {
        return getAttribute(cert, BCStyle.OU);
    }

    /** Subject L, else ST. */
    public static String getLocation(X509Certificate cert) {
        String location = getAttribute(cert, BCStyle.L);
        return location != null ? location : getAttribute(cert, BCStyle.ST);
    }

    /** Subject E, else the first rfc822 name of the subject alternative names. */
    private static String getEmail(X509Certificate cert) {
        String email = getAttribute(cert, BCStyle.E);
        try {
            // The alternative names are read even when E is present, but they are used only when E
            // is missing. In each JDK entry, element 0 is the Integer name type and element 1 is
            // the value.
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if (email == null && names != null) {
                for (List<?> name : names) {
                    if (Integer.valueOf(GeneralName.rfc822Name).equals(name.get(0))) {
                        return String.valueOf(name.get(1));
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return email;
    }

    /** The serial number in hex. */
    public static String getSerialNumber(X509Certificate cert) {
        // BigInteger.toString(16) gives lowercase hex with no leading zeros, for example serial
        // 255 gives "ff". GetBySerial ignores case, so "FF" also matches.
        return cert == null ? null : cert.getSerialNumber().toString(16);
    }

    public static String getDN(X509Certificate cert) {
        return cert == null ? null : X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString();
    }

    public static String getIssuerDN(X509Certificate cert) {
        return cert == null ? null : X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString();
    }

    /** RSA modulus length in bits; 0 for other keys. */
    public static int getKeyLength(X509Certificate cert) {
        // For example, a 2048-bit RSA key gives 2048. EC and other key types give 0.
        if (cert != null && cert.getPublicKey() instanceof RSAPublicKey) {
            return ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength();
        }
        return 0;
    }

    /** A certificate from base64 DER (line breaks allowed) or PEM text. */
    public static X509Certificate getX509Cert(String certBase64) throws CertificateException {
        if (certBase64 == null || certBase64.trim().isEmpty()) {
            throw new CertificateException("Certificate base64 is empty");
        }
        byte[] data;
        try {
            // PEM text goes to CertificateFactory unchanged, since it reads PEM itself. The MIME
            // decoder skips line breaks and other characters outside the base64 alphabet.
            data = certBase64.contains("-----BEGIN") ? certBase64.getBytes(StandardCharsets.US_ASCII)
                    : Base64.getMimeDecoder().decode(certBase64);
        } catch (IllegalArgumentException e) {
            // Bad base64 is rethrown as CertificateException, so callers handle a single exception
            // type.
            throw new CertificateException(e);
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
    }

    /**
     * The name comparison is a cheap filter before the signature check. Any verify failure, such
     * as a wrong key or an unsupported algorithm, simply means "not issued by". Called with the
     * same certificate twice, it detects a self-signed root.
     */
    private static boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The certificates of the JVM's default trust store. */
    private static X509Certificate[] getTrustedCerts() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return ((X509TrustManager) manager).getAcceptedIssuers();
            }
        }
        return new X509Certificate[0];
    }

    /**
     * The certificate followed by its issuers as found in the trusted store. A list of one means no
     * trusted issuer was found.
     */
    public static List<X509Certificate> getX509CertChainOfCert(X509Certificate cert) {
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(cert);
        try {
            X509Certificate[] trusted = getTrustedCerts();
            X509Certificate current = cert;
            // Stops at a self-signed certificate, when no trusted issuer is found, or at the
            // length cap. For example, leaf → intermediate → self-signed root yields three
            // entries.
            while (chain.size() < MAX_CHAIN_LENGTH && !isIssuedBy(current, current)) {
                X509Certificate issuer = null;
                for (X509Certificate candidate : trusted) {
                    // Skipping the current certificate keeps it from being added as its own
                    // issuer.
                    if (!candidate.equals(current) && isIssuedBy(current, candidate)) {
                        issuer = candidate;
                        break;
                    }
                }
                if (issuer == null) {
                    break;
                }
                chain.add(issuer);
                current = issuer;
            }
        } catch (Exception e) {
            // If the store cannot be read, the chain built so far is returned; it holds at least
            // the leaf.
            logger.error("Cannot read the trusted CA store: " + e.getMessage(), e);
        }
        return chain;
    }

    public static List<Cert> getCertChainOfCert(X509Certificate cert) {
        List<Cert> result = new ArrayList<>();
        for (X509Certificate item : getX509CertChainOfCert(cert)) {
            // Keeps the leaf-first order of the X509 chain.
            result.add(CertInfo.getCertBO(item));
        }
        return result;
    }

    /** The first certificate whose hex serial equals the given one, ignoring case and spaces around. */
    public static CertInfo GetBySerial(String serial, List<CertInfo> list) {
        if (serial == null || list == null) {
            return null;
        }
        for (CertInfo certInfo : list) {
            // Only the given serial is trimmed. The certificate's serial comes from
            // getSerialNumber in lowercase hex.
            if (certInfo != null && serial.trim().equalsIgnoreCase(getSerialNumber(certInfo.getCert()))) {
                return certInfo;
            }
        }
        return null;
    }

    public static String exportToPEM(X509Certificate cert) throws CertificateException {
        // Base64 lines are 64 characters long and separated by "\n".
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * Checks the chain (leaf first) at checkTime (null = now) and, unless skipRevocation, the
     * leaf's OCSP status. Returns null when valid, else the first reason found.
     */
    public static InvalidReason verifyCert(List<X509Certificate> chain, boolean skipRevocation, Calendar checkTime) {
        if (chain == null || chain.isEmpty() || chain.get(0) == null) {
            return InvalidReason.CERT_NULL;
        }
        // A lone certificate, which is what getX509CertChainOfCert returns when no trusted issuer
        // is found, fails here before any signature is checked.
        if (chain.size() < 2) {
            return InvalidReason.CERT_CHAIN_INVALID;
        }
        try {
            X509Certificate leaf = chain.get(0);
            // A broken leaf-to-issuer link is reported separately from a broken link higher up.
            if (!isIssuedBy(leaf, chain.get(1))) {
                return InvalidReason.CA_NOT_VERIFY_CERT;
            }
            for (int i = 1; i + 1 < chain.size(); i++) {
                if (!isIssuedBy(chain.get(i), chain.get(i + 1))) {
                    return InvalidReason.CERT_CHAIN_INVALID;
                }
            }
            // Every certificate is checked against the same instant. An expired leaf gives
            // CERT_EXPIRATION_INVALID, while an expired intermediate under a valid leaf gives
            // CERT_CHAIN_INVALID.
            Date date = checkTime == null ? new Date() : checkTime.getTime();
            try {
                leaf.checkValidity(date);
            } catch (CertificateException e) {
                return InvalidReason.CERT_EXPIRATION_INVALID;
            }
            for (int i = 1; i < chain.size(); i++) {
                try {
                    chain.get(i).checkValidity(date);
                } catch (CertificateException e) {
                    return InvalidReason.CERT_CHAIN_INVALID;
                }
            }
            // Only the leaf is checked for revocation, with chain.get(1) as its issuer. An
            // exception thrown by checkOcsp before the network step lands in the catch below as
            // CERT_VERITY_ERROR.
            return skipRevocation ? null : checkOcsp(leaf, chain.get(1));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return InvalidReason.CERT_VERITY_ERROR;
        }
    }

    private static String getOcspUrl(X509Certificate cert) {
        // The returned bytes are a DER OCTET STRING that wraps the extension value, which is why
        // it is unwrapped before parsing.
        byte[] value = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (value == null) {
            return null;
        }
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(value).getOctets());
        for (AccessDescription description : aia.getAccessDescriptions()) {
            GeneralName location = description.getAccessLocation();
            // Takes the first OCSP entry whose location is a URI; caIssuers entries are passed
            // over.
            if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod())
                    && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                return location.getName().toString();
            }
        }
        return null;
    }

    private static InvalidReason checkOcsp(X509Certificate cert, X509Certificate issuer) throws Exception {
        String url = getOcspUrl(cert);
        if (url == null) {
            return InvalidReason.CERT_NOT_OCSP_INFO;
        }
        // The ID holds SHA-1 hashes of the issuer's name and key plus the serial. A response entry
        // must carry an equal ID to be matched below; if none does, the result is CERT_UNKNOWN_2.
        CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
        OCSPResp response;
        try {
            byte[] request = new OCSPReqBuilder().addRequest(id).build().getEncoded();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(OCSP_TIMEOUT_MS);
            connection.setReadTimeout(OCSP_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/ocsp-request");
            connection.setRequestProperty("Accept", "application/ocsp-response");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            // HTTP errors, network errors and unparseable bodies all give CHECK_OCSP_ERROR. A
            // responder that answers but reports failure gives CERT_UNKNOWN_2 instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logger.error("OCSP " + url + " answered HTTP " + connection.getResponseCode());
                return InvalidReason.CHECK_OCSP_ERROR;
            }
            try (InputStream in = connection.getInputStream()) {
                response = new OCSPResp(in.readAllBytes());
            }
        } catch (Exception e) {
            logger.error("OCSP " + url + " failed: " + e);
            return InvalidReason.CHECK_OCSP_ERROR;
        }
        // Any responder status other than SUCCESSFUL, such as tryLater or unauthorized, and any
        // non-basic response body count as unknown.
        if (response.getStatus() != OCSPResp.SUCCESSFUL || !(response.getResponseObject() instanceof BasicOCSPResp)) {
            return InvalidReason.CERT_UNKNOWN_2;
        }
        for (SingleResp single : ((BasicOCSPResp) response.getResponseObject()).getResponses()) {
            if (id.equals(single.getCertID())) {
                CertificateStatus status = single.getCertStatus();
                // BouncyCastle represents GOOD as null, so an identity comparison is enough.
                if (status == CertificateStatus.GOOD) {
                    return null;
                }
                // Revoked entries, including those on certificate hold, give
                // CERT_REVOKED_OR_SUSPENDED. Any other status, such as unknown, gives
                // CERT_UNKNOWN.
                return status instanceof RevokedStatus ? InvalidReason.CERT_REVOKED_OR_SUSPENDED : InvalidReason.CERT_UNKNOWN;
            }
        }
        return InvalidReason.CERT_UNKNOWN_2;
    }

    /** The visible signature text the template asks for, lines joined by "\r\n"; null without template or cert. */
    public static String getDisplayText(ConfigDisplaySignTemplate t, Cert cert) {
        if (t == null || cert == null) {
            return null;
        }
        X509Certificate x509;
        try {
            // The certificate is parsed again from the Cert's base64; if parsing fails, the result
            // is null, the same as having no template.
            x509 = getX509Cert(cert.getCertBase64());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        // This flag chooses Vietnamese or English labels for every line.
        boolean vn = t.isSignatureLanguageVn;
        List<String> lines = new ArrayList<>();
        // The signer line is always attempted, but addLine drops it when the subject has no CN.
        addLine(lines, t, vn ? "Người ký" : "Signer", getCN(x509));
        if (t.isShowEmail) {
            addLine(lines, t, "Email", getEmail(x509));
        }
        if (t.isShowOrgLevel1) {
            addLine(lines, t, vn ? "Cơ quan" : "Organization", getOrganization(x509));
        }
        if (t.isShowOrgLevel2) {
            addLine(lines, t, vn ? "Đơn vị" : "Unit", getOrganizationUnit(x509));
        }
        if (t.isShowOrgLevel3) {
            // Reads the subject's L only, without getLocation's fallback to ST.
            addLine(lines, t, vn ? "Địa chỉ" : "Location", getAttribute(x509, BCStyle.L));
        }
        if (t.isShowTitle) {
            // Title and department come from the template, not from the certificate.
            addLine(lines, t, vn ? "Chức vụ" : "Title", t.title);
        }
        if (t.isShowDepartment) {
            addLine(lines, t, vn ? "Phòng ban" : "Department", t.department);
        }
        if (t.isShowSigningTime) {
            // The time is taken when the text is built, not from the signature.
            addLine(lines, t, vn ? "Thời gian ký" : "Signing time", DateTimeUtils.getDateString(new Date(), "dd/MM/yyyy HH:mm:ss"));
        }
        // For example, a Vietnamese template with labels and email shown gives "Người ký:
        // <CN>\r\nEmail: <email>". If every value is missing, the result is an empty string, not
        // null.
        return String.join("\r\n", lines);
    }

    /**
     * Null or blank values drop the whole line, label included. Values are trimmed, so " Unit A "
     * becomes "Đơn vị: Unit A" with labels shown, or "Unit A" without them.
     */
    private static void addLine(List<String> lines, ConfigDisplaySignTemplate t, String label, String value) {
        if (value != null && !value.trim().isEmpty()) {
            lines.add(t.isShowLable ? label + ": " + value.trim() : value.trim());
        }
    }
}
