/*
 * Stand-in for the PKCS#11 wrapper library's TokenException (package iaik.pkcs.pkcs11), written from
 * its callers in usb/UsbToken.java. The whole stand-in hands on to the JDK's sun.security.pkcs11.wrapper.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {
	private static final long serialVersionUID = 1L;

	public TokenException(String message) {
		super(message);
	}

	public TokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
