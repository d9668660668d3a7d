/*
 * Contract for a source of an OCSP certificate status and its encoded bytes.
 */
package utils;

import org.bouncycastle.ocsp.CertificateStatus;

public interface OcspClient {
	public CertificateStatus checkOCSP();

	public byte[] getEncoded();
}
