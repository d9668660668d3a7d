/*
 * Stand-in for the PKCS#11 wrapper library's Module, handing on to the JDK's
 * sun.security.pkcs11.wrapper.PKCS11 (module jdk.crypto.cryptoki; needs
 * --add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED).
 * The wrapper path argument is ignored: the JDK's own native library plays the wrapper.
 * The JDK keeps one initialised PKCS11 object per library path for the whole process and shares it
 * with the SunPKCS11 provider, so finalize does not call C_Finalize (after it the library could not
 * be initialised again in this process); the library stays initialised until the process ends.
 */
package iaik.pkcs.pkcs11;

import java.io.IOException;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.PKCS11;

public class Module {
	private final String path;
	private PKCS11 pkcs11;

	private Module(String path) {
		this.path = path;
	}

	public static Module getInstance(String pkcs11ModulePath, String pkcs11WrapperPath) {
		return new Module(pkcs11ModulePath);
	}

	public void initialize(DefaultInitializeArgs args) throws TokenException {
		try {
			pkcs11 = PKCS11.getInstance(path, "C_GetFunctionList", null, false);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		} catch (IOException e) {
			throw new TokenException(e.getMessage(), e);
		}
	}

	public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
		// Before initialize, this stub throws a plain TokenException naming the path. The IAIK
		// wrapper instead passes the call to the module, which reports
		// CKR_CRYPTOKI_NOT_INITIALIZED as a PKCS11Exception.
		if (pkcs11 == null) {
			throw new TokenException("Module not initialized: " + path);
		}
		try {
			long[] ids = pkcs11.C_GetSlotList(tokenPresent);
			Slot[] slots = new Slot[ids.length];
			for (int i = 0; i < ids.length; i++) {
				slots[i] = new Slot(pkcs11, ids[i]);
			}
			return slots;
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public void finalize(Object reserved) {
		// nothing native: see the header
	}
}
