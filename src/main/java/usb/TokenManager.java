package usb;

import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * The controller's way to the tokens: lists their certificates (through UsbToken) and logs in to get
 * a certificate's private key (through the JDK's SunPKCS11 provider, one per library and slot).
 *
 * Result codes of login (PKCS11MessageCode):
 * 0 success; 4 signing device not found (library missing, slot invalid, token removed or not
 * recognised); 5 device busy or transient error, worth one more try; 6 the certificate has no private
 * key; 7 device present but the key cannot be had (any other failure); 8 wrong PIN; 9 device locked.
 */
public class TokenManager {
	private static Logger logger = LogManager.getLogger(TokenManager.class);

	// Provider names must be unique in the JVM: Security.addProvider ignores a second one of a name.
	private static final AtomicInteger providerCount = new AtomicInteger();

	// SunPKCS11 providers keyed "libPath#slotId".
	private final Map<String, Provider> providers = new HashMap<String, Provider>();

	public TokenManager() {
	}

	/**
	 * Scans every token again. Never null: empty when there is no driver, token or certificate.
	 */
	public synchronized List<CertInfo> getCertInfoListInAllToken() {
		List<CertInfo> result = new ArrayList<CertInfo>();
		try {
			UsbToken usbToken = UsbToken.init();
			Map tokenMap = usbToken.getTokenMap();
			if (tokenMap == null) {
				return result;
			}
			for (Object value : tokenMap.values()) {
				USBTokenInfo info = (USBTokenInfo) value;
				try {
					if (!"0".equals(UsbToken.initPKCS11(info)) || UsbToken.connectUSBToken() == -1L) {
						logger.warn("Cannot open token " + info.getTokenName());
						continue;
					}
					try {
						List<CertInfo> certs = usbToken.getCertInfoListInUSBToken(UsbToken.getCertificatesInUSBToken(), info);
						if (certs != null) {
							result.addAll(certs);
						}
					} finally {
						UsbToken.disconnectUSBToken();
					}
				} catch (Exception e) {
					logger.error("Read token " + info.getTokenName() + " error: " + e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Logs in to the token holding certInfo. The map has one entry: the certificate's key with code 0,
	 * or null with the failure code (see the class comment).
	 */
	public synchronized Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> login(CertInfo certInfo, String pin) {
		Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result = new HashMap<KeyStore.PrivateKeyEntry, PKCS11MessageCode>();
		USBTokenInfo info = certInfo == null ? null : certInfo.getUsbInfo();
		if (info == null || info.getLibPath() == null || !new File(info.getLibPath()).exists()) {
			result.put(null, new PKCS11MessageCode(4));
			return result;
		}
		String providerKey = null;
		try {
			providerKey = info.getLibPath() + "#" + info.getToken_().getSlot().getSlotID();
			Provider provider = providers.get(providerKey);
			if (provider == null) {
				String config = "--name=Token" + providerCount.incrementAndGet() + "\nlibrary=\"" + info.getLibPath()
						+ "\"\nslot=" + info.getToken_().getSlot().getSlotID() + "\n";
				provider = Security.getProvider("SunPKCS11").configure(config);
				// Registered so that Cipher/Signature.getInstance without a provider accept its keys.
				Security.addProvider(provider);
				providers.put(providerKey, provider);
			}
			// Without a logout SunPKCS11 skips C_Login while logged in, and any PIN would pass.
			((AuthProvider) provider).logout();
			KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
			keyStore.load(null, pin.toCharArray());
			// SunPKCS11 pairs keys and certificates by CKA_ID; a certificate without a key is no key entry.
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate cert = keyStore.getCertificate(alias);
				if (cert != null && cert.equals(certInfo.getCert()) && keyStore.isKeyEntry(alias)) {
					try {
						result.put((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null), new PKCS11MessageCode(0));
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						result.put(null, new PKCS11MessageCode(7));
					}
					return result;
				}
			}
			result.put(null, new PKCS11MessageCode(6));
		} catch (Exception e) {
			int code = resultCode(e);
			if (code == 7) {
				logger.error("Login error: " + e.getMessage(), e);
			} else {
				logger.warn("Login failed, code " + code + ": " + e);
			}
			if (hasCause(e, ProviderException.class) && providers.containsKey(providerKey)) {
				// The provider is broken (e.g. the device went away): the next try builds a fresh one.
				Security.removeProvider(providers.remove(providerKey).getName());
				if (code == 7) {
					code = 4;
				}
			}
			result.put(null, new PKCS11MessageCode(code));
		}
		return result;
	}

	private static boolean hasCause(Throwable e, Class<? extends Throwable> type) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps the PKCS#11 error (CKR_) found in the cause chain to a login result code; 7 when there is none.
	 */
	private static int resultCode(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof PKCS11Exception) {
				switch ((int) ((PKCS11Exception) t).getErrorCode()) {
				case 0x03: // CKR_SLOT_ID_INVALID
				case 0x32: // CKR_DEVICE_REMOVED
				case 0xE0: // CKR_TOKEN_NOT_PRESENT
				case 0xE1: // CKR_TOKEN_NOT_RECOGNIZED
					return 4;
				case 0x05: // CKR_GENERAL_ERROR
				case 0x06: // CKR_FUNCTION_FAILED
				case 0x30: // CKR_DEVICE_ERROR
					return 5;
				case 0xA0: // CKR_PIN_INCORRECT
				case 0xA1: // CKR_PIN_INVALID
				case 0xA2: // CKR_PIN_LEN_RANGE
					return 8;
				case 0xA4: // CKR_PIN_LOCKED
					return 9;
				default:
					return 7;
				}
			}
		}
		return 7;
	}
}
