/*
 * Stand-in for the PKCS#11 wrapper library's PKCS11Exception: carries the CKR_ code and name of a JDK
 * sun.security.pkcs11.wrapper.PKCS11Exception.
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {
	private static final long serialVersionUID = 1L;

	private final long errorCode;

	public PKCS11Exception(sun.security.pkcs11.wrapper.PKCS11Exception cause) {
		super(cause.getMessage(), cause);
		this.errorCode = cause.getErrorCode();
	}

	public long getErrorCode() {
		return errorCode;
	}
}
