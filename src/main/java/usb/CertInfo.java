/*
 * Pairs a token certificate with the token it was read from and its provider kind, and builds the
 * bo.Cert form once at construction so every caller gets the same object. The static getCertBO
 * methods are the only conversion path, and toString gives a one-line summary for logs.
 */
package usb;

import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import bo.Cert;
import utils.CertUtils;

/**
 * A certificate read from a token, the token it came from and its bo.Cert form.
 */
public class CertInfo {
	private static Logger logger = LogManager.getLogger(CertInfo.class);

	private final X509Certificate cert;
	private final USBTokenInfo usbInfo;
	// One of PluginConstant.TYPE_PROVIDER_*.
	private final int typeProvider;
	// Null when the certificate could not be mapped; callers then treat it as unusable.
	private final Cert certBO;

	public CertInfo(X509Certificate cert, USBTokenInfo usbInfo, int typeProvider) {
		this.cert = cert;
		this.usbInfo = usbInfo;
		this.typeProvider = typeProvider;
		// Computed eagerly; a certificate that fails to encode leaves certBO null for the whole
		// life of the object.
		this.certBO = getCertBO(cert);
	}

	public X509Certificate getCert() {
		return cert;
	}

	public Cert getCertBO() {
		return certBO;
	}

	public USBTokenInfo getUsbInfo() {
		return usbInfo;
	}

	/**
	 * Base64 of the DER encoding and the serial number in hex (CertUtils.getSerialNumber, the form the
	 * web page sends back). Null input or any error gives null.
	 */
	public static Cert getCertBO(X509Certificate cert) {
		if (cert == null) {
			return null;
		}
		try {
			Cert result = new Cert();
			// getEncoded can throw CertificateEncodingException; the catch below turns that into
			// null after logging it.
			result.setCertBase64(Base64.getEncoder().encodeToString(cert.getEncoded()));
			result.serialNumber = CertUtils.getSerialNumber(cert);
			return result;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * bo.Cert has no field for the certificate's status, so the flag has nowhere to record an OCSP
	 * outcome: the result is that of getCertBO(cert).
	 */
	public static Cert getCertBO(X509Certificate cert, boolean useOcspVerifyCert) {
		return getCertBO(cert);
	}

	@Override
	public String toString() {
		if (cert == null) {
			return "CertInfo[null]";
		}
		// Prints the serial in lowercase hex without leading zeros, so 255 prints as ff; a null
		// usbInfo prints as null.
		return "CertInfo[" + cert.getSubjectX500Principal().getName() + ", serial "
				+ cert.getSerialNumber().toString(16) + ", token "
				+ (usbInfo == null ? null : usbInfo.getTokenName()) + ", provider " + typeProvider + "]";
	}
}
