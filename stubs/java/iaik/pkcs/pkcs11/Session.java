/*
 * Stand-in for the PKCS#11 wrapper library's Session, handing on to the JDK's
 * sun.security.pkcs11.wrapper.PKCS11. Only the X.509 certificate search the program uses is supported.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Only the DER value (CKA_VALUE) of each certificate found is read, whereas the library's Session
 * reads all attributes of each object it finds.
 */
public class Session {
	private final Token token;
	private final long handle;

	Session(Token token, long handle) {
		this.token = token;
		this.handle = handle;
	}

	public long getSessionHandle() {
		return handle;
	}

	private PKCS11 pkcs11() {
		return token.getSlot().getPkcs11();
	}

	/**
	 * The template's own attributes are ignored, so every X.509 certificate on the token matches;
	 * the library instead builds the search from the attributes set on the template.
	 */
	public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		if (!(template instanceof X509PublicKeyCertificate)) {
			throw new TokenException("Only X509PublicKeyCertificate templates are supported");
		}
		CK_ATTRIBUTE[] attributes = {
				new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509) };
		try {
			pkcs11().C_FindObjectsInit(handle, attributes);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
		try {
			long[] objects = pkcs11().C_FindObjects(handle, maxObjectCount);
			iaik.pkcs.pkcs11.objects.Object[] result = new iaik.pkcs.pkcs11.objects.Object[objects.length];
			for (int i = 0; i < objects.length; i++) {
				CK_ATTRIBUTE[] value = { new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE) };
				pkcs11().C_GetAttributeValue(handle, objects[i], value);
				result[i] = new X509PublicKeyCertificate(value[0].getByteArray());
			}
			return result;
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public void findObjectsFinal() throws TokenException {
		try {
			pkcs11().C_FindObjectsFinal(handle);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public void closeSession() throws TokenException {
		token.forget(this);
		try {
			pkcs11().C_CloseSession(handle);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}
}
