/*
 * Stand-in for the PKCS#11 wrapper library's X509PublicKeyCertificate. The no-argument form is the
 * search template for every X.509 certificate object; the other holds the DER value (CKA_VALUE)
 * read eagerly by Session.findObjects.
 */
package iaik.pkcs.pkcs11.objects;

public class X509PublicKeyCertificate extends Object {
	private final ByteArrayAttribute value;

	public X509PublicKeyCertificate() {
		this(null);
	}

	public X509PublicKeyCertificate(byte[] der) {
		this.value = new ByteArrayAttribute(der);
	}

	public ByteArrayAttribute getValue() {
		return value;
	}
}
