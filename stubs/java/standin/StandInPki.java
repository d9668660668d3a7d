/*
 * Stand-in for the PKI behind the remote signing server (a local test double, not the real
 * service): the test CA of stubs/pki/ca.p12 issues one key + certificate per credential (kept in
 * <state>/credentials.p12) and really signs with them; it also answers OCSP for those
 * certificates and stamps time (RFC 3161) with a TSA key of its own.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.function.Predicate;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Credentials are issued lazily by certificate() and written back to the keystore file (through a
 * temporary file that then replaces it) before it returns; signDigest, ocsp and timestamp all read
 * that same keystore under the object's lock. So signDigest has no key to use until certificate()
 * has run for that alias, and ocsp answers unknown for any serial the keystore does not hold.
 * timestamp issues its own "tsa" credential on its first call.
 */
class StandInPki {
    static final String PKI_URL = "http://remotesigning.example:8779";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final long DAY = 86_400_000L;

    final X509Certificate caCert;
    private final PrivateKey caKey;
    private final KeyStore store;
    private final Path storeFile;
    private final SecureRandom random = new SecureRandom();

    StandInPki(Path pkiDir, Path stateDir) throws Exception {
        KeyStore ca = load(pkiDir.resolve("ca.p12"));
        caKey = (PrivateKey) ca.getKey("ca", PASSWORD);
        caCert = (X509Certificate) ca.getCertificate("ca");
        storeFile = stateDir.resolve("credentials.p12");
        store = load(storeFile);
    }

    static KeyStore load(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, PASSWORD);
            }
        } else {
            ks.load(null, PASSWORD);
        }
        return ks;
    }

    /** The credential's certificate, issued by the test CA (with a new key) on first use. */
    synchronized X509Certificate certificate(String alias, String subject, boolean tsa) throws Exception {
        if (!store.containsAlias(alias)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, new BigInteger(63, random),
                    new Date(now - DAY), new Date(now + 730 * DAY), new X500Name(subject), kp.getPublic());
            JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
            b.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
            b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(kp.getPublic()));
            b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(caCert));
            if (tsa) {
                b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
                b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            } else {
                b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
                b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription[] {
                    new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, PKI_URL + "/ocsp"))}));
            }
            X509Certificate cert = new JcaX509CertificateConverter()
                    .getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
            store.setKeyEntry(alias, kp.getPrivate(), PASSWORD, new Certificate[] {cert, caCert});
            Path tmp = storeFile.resolveSibling(storeFile.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                store.store(out, PASSWORD);
            }
            Files.move(tmp, storeFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return (X509Certificate) store.getCertificate(alias);
    }

    /** Raw RSA PKCS#1 v1.5 signature over DigestInfo(hashAlgo, hash) with the credential's key. */
    synchronized byte[] signDigest(String alias, String hashAlgoOid, byte[] hash) throws Exception {
        Signature s = Signature.getInstance("NONEwithRSA");
        s.initSign((PrivateKey) store.getKey(alias, PASSWORD));
        s.update(new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgoOid), DERNull.INSTANCE), hash).getEncoded("DER"));
        return s.sign();
    }

    /** An OCSP answer signed by the CA: good, revoked (per the predicate on the alias) or unknown. */
    synchronized byte[] ocsp(byte[] request, Predicate<String> revoked) throws Exception {
        OCSPReq req = new OCSPReq(request);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        X509CertificateHolder caHolder = new JcaX509CertificateHolder(caCert);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        Date now = new Date();
        for (Req one : req.getRequestList()) {
            CertificateID id = one.getCertID();
            CertificateStatus status = new UnknownStatus();
            String alias = id.matchesIssuer(caHolder, digests) ? aliasOf(id.getSerialNumber()) : null;
            if (alias != null) {
                X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                status = revoked.test(alias) ? new RevokedStatus(new Date(cert.getNotBefore().getTime() + DAY), CRLReason.unspecified)
                        : CertificateStatus.GOOD;
            }
            builder.addResponse(id, status, now, new Date(now.getTime() + 3_600_000L));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
                new JcaContentSignerBuilder("SHA256withRSA").build(caKey), new X509CertificateHolder[] {caHolder}, now)).getEncoded();
    }

    private String aliasOf(BigInteger serial) throws Exception {
        for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            if (((X509Certificate) store.getCertificate(alias)).getSerialNumber().equals(serial)) return alias;
        }
        return null;
    }

    /** An RFC 3161 time-stamp response for the request. */
    synchronized byte[] timestamp(byte[] request) throws Exception {
        X509Certificate cert = certificate("tsa", "CN=Stand-in TSA,O=Stand-in,C=VN", true);
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) store.getKey("tsa", PASSWORD), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("2.999.1"));
        gen.addCertificates(new JcaCertStore(Arrays.asList(cert, caCert)));
        return new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED)
                .generate(new TimeStampRequest(request), new BigInteger(63, random), new Date()).getEncoded();
    }
}
