/*
 * Stand-in for the PKCS#11 wrapper vendor's X.509 certificate class (package iaik.x509), over the
 * JDK's CertificateFactory.
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * This class wraps the JDK certificate rather than extending it, unlike the library class, which
 * is itself a java.security.cert.X509Certificate.
 */
public class X509Certificate {
	private final java.security.cert.X509Certificate cert;

	public X509Certificate(byte[] encoded) throws CertificateException {
		cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(encoded));
	}

	public String toString(boolean detailed) {
		return detailed ? cert.toString() : cert.getSubjectX500Principal().getName();
	}
}
