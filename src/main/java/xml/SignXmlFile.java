/*
 * Builds an enveloped XML signature whose signature value is produced elsewhere. createHash parses
 * the input and adds a Signature element with a reference to the data, a SignatureProperties
 * object holding the signing time, and the first certificate. It then computes every reference
 * digest, saves the unsigned result and returns the hash of the canonical SignedInfo.
 * insertSignature reopens that saved file, finds the Signature by the id kept from createHash and
 * fills in its value. The two fields carry this state between calls, so createHash must run first
 * on the same object, and a second createHash replaces the pending one.
 */
package xml;

import java.io.File;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignatureProperties;
import org.apache.xml.security.signature.SignatureProperty;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Enveloped XML signature in two steps on the same instance: createHash writes the document with an
 * empty SignatureValue to a temp file and returns the digest of its canonical SignedInfo; the remote
 * RSA signature over that digest then goes in with insertSignature. No key is needed here.
 */
public class SignXmlFile {

	private static final Logger logger = LogManager.getLogger(SignXmlFile.class);

	/**
	 * Path of the unsigned copy written by createHash and read back by insertSignature.
	 */
	private String tempFile;
	/**
	 * Random id of the Signature element added by the latest createHash; insertSignature matches
	 * on it.
	 */
	private String signatureId;

	/*
	 * INPUT filePath - file xml, tempFile - file tam luu ban chua co chu ky, chain - cert ky dau tien,
	 * hashAlg - SHA1/SHA256/SHA384/SHA512, signingTime - ghi nguyen van, dataTag - the duoc ky (null:
	 * ca tai lieu), signatureTag - the chua chu ky (null: the goc) OUTPUT - Hash (Base64)
	 */
	public String createHash(String filePath, String tempFile, List<X509Certificate> chain, String hashAlg,
			String signingTime, String dataTag, String signatureTag) throws Exception {
		// Library setup must come before any XMLSignature object is built.
		Init.init();
		String[] alg = algorithms(hashAlg);
		Document doc = parse(filePath);
		// With no signatureTag, or one that matches nothing, the Signature goes at the end of the
		// root element.
		Element parent = find(doc, signatureTag);

		signatureId = "Signature-" + UUID.randomUUID();
		String propertiesId = "SignatureProperties-" + UUID.randomUUID();
		// The base URI is empty, and SignedInfo is canonicalized with inclusive C14N without
		// comments, the same form getCanonicalizedOctetStream produces below.
		XMLSignature sig = new XMLSignature(doc, "", alg[0], Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		sig.setId(signatureId);
		parent.appendChild(sig.getElement());

		Transforms transforms = new Transforms(doc);
		// The enveloped transform leaves the Signature itself out when digesting, so filling in
		// the value later does not change the data digest.
		transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
		Element data = dataTag == null ? null : find(doc, dataTag);
		// Signing the root uses the empty URI, which means the whole document.
		if (data == null || data == doc.getDocumentElement()) {
			sig.addDocument("", transforms, alg[1]);
		} else {
			// An element without an Id gets a random one so the reference has a target; an
			// existing Id is reused.
			if (data.getAttribute("Id").isEmpty()) {
				data.setAttributeNS(null, "Id", "Data-" + UUID.randomUUID());
			}
			// Marking Id as an ID attribute lets the library resolve the fragment reference;
			// without it, digesting could not find the element.
			data.setIdAttributeNS(null, "Id", true);
			sig.addDocument("#" + data.getAttribute("Id"), transforms, alg[1]);
		}

		// The property points back at this signature through its id.
		SignatureProperty property = new SignatureProperty(doc, "#" + signatureId);
		Element time = doc.createElementNS(null, "SigningTime");
		// An empty default namespace keeps SigningTime namespace-less instead of inheriting the
		// signature namespace when serialized.
		time.setAttributeNS(Constants.NamespaceSpecNS, "xmlns", "");
		// The time string is written exactly as given; its format is not checked.
		time.setTextContent(signingTime);
		property.appendChild(time);
		SignatureProperties properties = new SignatureProperties(doc);
		properties.setId(propertiesId);
		properties.addSignatureProperty(property);
		ObjectContainer object = new ObjectContainer(doc);
		object.appendChild(properties.getElement());
		sig.appendObject(object);
		// A second reference covers the properties object by its id, with no transforms, so the
		// signing time is signed too.
		sig.addDocument("#" + propertiesId, null, alg[1], null, Constants.SignatureSpecNS + "SignatureProperties");
		// Only the first chain entry goes into KeyInfo; an empty list throws here.
		sig.addKeyInfo(chain.get(0));

		// Reference digests must be filled in before SignedInfo is canonicalized, otherwise the
		// hash would cover empty DigestValue elements.
		sig.getSignedInfo().generateDigestValues();
		byte[] signedInfo = sig.getSignedInfo().getCanonicalizedOctetStream();
		// The document is saved only after the digests exist, so the temp file holds exactly the
		// SignedInfo that was hashed.
		write(doc, tempFile);
		this.tempFile = tempFile;
		// The remote RSA signing must use the same hash choice; SHA384, for example, gives a
		// 48-byte digest, which is 64 base64 characters.
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance(alg[2]).digest(signedInfo));
	}

	/*
	 * INPUT signatureBase64 - chu ky RSA tren hash cua createHash, outputFile - file xml da ky. Loi thi
	 * khong ghi outputFile.
	 */
	public boolean insertSignature(String signatureBase64, String outputFile) {
		try {
			// Parsing the saved file, instead of keeping the DOM, puts the value into the same
			// content whose SignedInfo was hashed.
			Document doc = parse(tempFile);
			NodeList signatures = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE);
			for (int i = 0; i < signatures.getLength(); i++) {
				Element signature = (Element) signatures.item(i);
				// Other Signature elements already in the file are skipped; only the one from
				// createHash is filled.
				if (signatureId.equals(signature.getAttribute("Id"))) {
					// The first SignatureValue inside that Signature takes the base64 text as
					// given, with no check against the hash.
					signature.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATUREVALUE).item(0)
							.setTextContent(signatureBase64);
					write(doc, outputFile);
					return true;
				}
			}
			logger.error("Signature " + signatureId + " not found in " + tempFile);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// Reached when the id is not found or anything throws, including a call made before
		// createHash; outputFile is then not written.
		return false;
	}

	/** SignatureMethod, DigestMethod and JCA digest names; null or unknown gives SHA256. */
	private static String[] algorithms(String hashAlg) {
		// Case and surrounding spaces are ignored, so " sha512 " picks SHA-512; names with a dash,
		// such as SHA-256, fall to the default.
		String name = hashAlg == null ? "" : hashAlg.trim().toUpperCase();
		switch (name) {
		case "SHA1":
			return new String[] {XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1, "SHA-1"};
		case "SHA384":
			return new String[] {XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA384, "SHA-384"};
		case "SHA512":
			return new String[] {XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512, "SHA-512"};
		default:
			return new String[] {XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, "SHA-256"};
		}
	}

	/** The first element with that local name, else the document element. */
	private static Element find(Document doc, String tag) {
		// Matching is by local name in any namespace, and the first match in document order wins.
		NodeList list = tag == null ? null : doc.getElementsByTagNameNS("*", tag);
		return list != null && list.getLength() > 0 ? (Element) list.item(0) : doc.getDocumentElement();
	}

	private static Document parse(String path) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the NS lookups used on the parsed tree.
		dbf.setNamespaceAware(true);
		// Rejecting any DOCTYPE and not expanding entities stops the parser from pulling in entity
		// content.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder().parse(new File(path));
	}

	private static void write(Document doc, String path) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// No indentation is added, because extra whitespace in signed content would change the
		// canonical bytes.
		transformer.setOutputProperty(OutputKeys.INDENT, "no");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}
}
