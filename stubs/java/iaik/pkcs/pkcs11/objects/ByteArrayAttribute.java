/*
 * Stand-in for the PKCS#11 wrapper library's byte-array attribute: a value read from the token.
 */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute {
	private final byte[] value;

	public ByteArrayAttribute(byte[] value) {
		this.value = value;
	}

	public byte[] getByteArrayValue() {
		return value;
	}
}
