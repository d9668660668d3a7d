/*
 * Stand-in for the PKCS#11 wrapper library's TokenInfo: the label of a JDK CK_TOKEN_INFO.
 */
package iaik.pkcs.pkcs11;

public class TokenInfo {
	private final String label;

	TokenInfo(char[] label) {
		// PKCS#11 labels are padded with blanks to 32 characters
		this.label = new String(label).trim();
	}

	public String getLabel() {
		return label;
	}
}
