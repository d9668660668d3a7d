/*
 * Keeps everything between the two signing steps in instance fields: the open package, the POI
 * signature object and its DOM sign context. createHash must run first on an instance, and each
 * instance handles one document at a time. The digest algorithm and signing time chosen in
 * createHash shape the hash, so the external signature must be made over exactly that returned
 * value.
 */
package ooxml;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.apache.jcp.xml.dsig.internal.dom.DOMSignedInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ooxml.util.DocumentHelper;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;

/**
 * OOXML (docx, xlsx, pptx) signature in two steps on the same instance: createHash prepares the
 * package signature and returns the digest of its canonical SignedInfo; the remote RSA signature over
 * that digest then goes in with insertSignature, which writes the signed package.
 */
public class SignOOXmlFile {

	private static final Logger logger = LogManager.getLogger(SignOOXmlFile.class);

	/** POI's preparation signs once with a key of its own; this throwaway key serves and is overwritten. */
	private static PrivateKey throwawayKey;

	/**
	 * Set by createHash and read by insertSignature; calling createHash again before inserting
	 * replaces them, and the earlier document's state is lost.
	 */
	private SignatureInfo signatureInfo;
	private DOMSignContext signContext;
	private OPCPackage opcPackage;

	/*
	 * INPUT filePath - file docx/xlsx/pptx, chain - cert ky dau tien, hashAlg - SHA1/SHA256/SHA384/SHA512,
	 * signingTime - thoi gian ky OUTPUT - Hash (Base64)
	 */
	public String createHash(String filePath, List<X509Certificate> chain, String hashAlg, Date signingTime)
			throws Exception {
		HashAlgorithm digest = digest(hashAlg);
		SignatureConfig config = new SignatureConfig();
		config.setSigningCertificateChain(chain);
		config.setDigestAlgo(digest);
		// The signing time is written into the signed XML, so a different time produces a
		// different hash.
		config.setExecutionTime(signingTime);
		config.setKey(throwawayKey());

		// OPCPackage.open reads the whole stream, so the file is closed here while the package
		// stays in memory in opcPackage.
		try (InputStream in = new FileInputStream(filePath)) {
			opcPackage = OPCPackage.open(in);
		}
		signatureInfo = new SignatureInfo();
		signatureInfo.setSignatureConfig(config);
		signatureInfo.setOpcPackage(opcPackage);
		signContext = signatureInfo.createXMLSignContext(DocumentHelper.createDocument());
		DOMSignedInfo signedInfo = signatureInfo.preSign(signContext);
		// Hashes the canonical SignedInfo with the same algorithm given to the config; for SHA256
		// that is 32 bytes, returned as 44 Base64 characters.
		MessageDigest md = MessageDigest.getInstance(digest.jceId);
		try (InputStream canonical = signedInfo.getCanonicalizedData()) {
			return Base64.getEncoder().encodeToString(md.digest(canonical.readAllBytes()));
		}
	}

	/*
	 * INPUT signatureBase64 - chu ky RSA tren hash cua createHash, outputFile - file da ky. Loi thi
	 * khong ghi outputFile.
	 */
	public boolean insertSignature(String signatureBase64, String outputFile) {
		try {
			signatureInfo.postSign(signContext, signatureBase64);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Serialising into memory before Files.write keeps outputFile from being created when
			// save throws.
			opcPackage.save(out);
			Files.write(Paths.get(outputFile), out.toByteArray());
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			// revert closes the package without writing back, on success and failure alike, so
			// another insertSignature needs a fresh createHash.
			opcPackage.revert();
		}
	}

	private static HashAlgorithm digest(String hashAlg) {
		// Case and surrounding blanks are ignored: " sha384 " gives sha384; null, SHA256, SHA-1 or
		// any other text gives sha256.
		String name = hashAlg == null ? "" : hashAlg.trim().toUpperCase();
		switch (name) {
		case "SHA1":
			return HashAlgorithm.sha1;
		case "SHA384":
			return HashAlgorithm.sha384;
		case "SHA512":
			return HashAlgorithm.sha512;
		default:
			return HashAlgorithm.sha256;
		}
	}

	private static synchronized PrivateKey throwawayKey() throws Exception {
		// Generated once per JVM and shared by every instance; synchronized keeps two first
		// callers from making two keys.
		if (throwawayKey == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			throwawayKey = generator.generateKeyPair().getPrivate();
		}
		return throwawayKey;
	}
}
