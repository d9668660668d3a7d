/*
 * Finds PKCS#11 driver libraries on the local machine, lists the tokens they expose, and reads
 * X.509 certificates from a chosen token. init loads or creates the properties file of driver
 * names and paths, builds the candidate list for the current OS, and fills the static token list
 * that getTokenMap and getTokenNameList read. Before each module is loaded, loadDriverWrap copies
 * the platform's native wrapper out of the classpath into a temp file. The usual call order is
 * initPKCS11, then connectUSBToken, then getCertificatesInUSBToken and getCertInfoListInUSBToken,
 * then disconnectUSBToken. All of these share the static module, token, session and initialized
 * flag, so one token is active at a time.
 */
package usb;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import os.OperatingSystem;
import os.OperatingSystemArch;
import os.OperatingSystemNames;
import os.OperatingSystemVersion;

import utils.Constants;
import constant.PluginConstant;

public class UsbToken {
	private static Logger logger = LogManager.getLogger(UsbToken.class);

	/**
	 * File names of the PKCS#11 wrapper library supplied as resource.
	 */
	public static final String WINDOWS32_LIB_NAME = "PKCS11Wrapper.dll";

	public static final String WINDOWS64_LIB_NAME = "PKCS11Wrapper.dll";

	public static final String LINUX_LIB_NAME = "libpkcs11wrapper.so";

	public static final String MACOS_LIB_NAME = "libpkcs11wrapper.jnilib";

	public static final String SOLARIS_LIB_NAME = "libpkcs11wrapper.so";

	public static final String OTHER_LIB_NAME = "libpkcs11wrapper.so";

	/**
	 * Resource paths of the PKCS#11 wrapper library for each platform.
	 */
	public static final String WINDOWS32_LIB_PATH = "libs/windows/32/"
			+ WINDOWS32_LIB_NAME;

	public static final String WINDOWS64_LIB_PATH = "libs/windows/64/"
			+ WINDOWS64_LIB_NAME;

	public static final String LINUX32_LIB_PATH = "libs/linux/32/"
			+ LINUX_LIB_NAME;

	public static final String LINUX64_LIB_PATH = "libs/linux/64/"
			+ LINUX_LIB_NAME;

	public static final String MACOS_LIB_PATH = "libs/macos/" + MACOS_LIB_NAME;

	public static final String SOLARIS_LIB_PATH = "libs/solaris/"
			+ SOLARIS_LIB_NAME;

	public static final String SOLARIS_V9_LIB_PATH = "libs/solaris/v9/"
			+ SOLARIS_LIB_NAME;

	public static final String OTHER32_LIB_PATH = "libs/linux/32/" + OTHER_LIB_NAME;

	public static final String OTHER64_LIB_PATH = "libs/linux/64/" + OTHER_LIB_NAME;
	
	/**
	 * Default PKCS#11 driver file names looked up in the Windows system32
	 * folder.
	 */
	private static final String PKCS11_DRIVER_NAME_LIST_WINDOWS = "st3ace.dll;eTPKCS11.dll;vdctdcsp11.dll;vnpt-ca_csp11.dll;BkavCA.dll;vnpt-ca_v34.dll;viettel-ca.dll;ShuttleCsp11_3003.dll;ngp11v211.dll;st3csp11.dll;gclib.dll;fpt-ca.dll;CA2_v34.dll;CA2_csp11.dll;psapkcs.dll;ostc1_csp11.dll;fpt-ca-stx.dll;"
																  + "viettel-ca_v1.dll;viettel-ca_v2.dll;viettel-ca_v3.dll;etpkcs11.dll;U1000AUTO.dll;safe-ca.dll;eToken.dll;Vina-CA.dll;Vina-CA_s.dll;vnpt-ca_cl_v1.dll;ostt1_csp11.dll;ostt2_csp11.dll;ostt3_csp11.dll;viettel-ca_v4.dll;viettel-ca_v5.dll;viettel-ca_v6.dll;viettel-ca_v7.dll;"
																  + "Vina-CAv3.dll;Vina-CAv4.dll;Vina-CAv5.dll;nca_eps2k2a.dll;nca_eps2k3a.dll;vnptca_p11_v6.dll;vnptca_p11_v7.dll;vnptca_p11_v8.dll;vnptca_p11_v9.dll;vnptca_p11_v10.dll;nca_v4.dll;nca_v5.dll;nca_v6.dll;nca_v7.dll;nca_v8.dll;nca_v9.dll;fptca_v3.dll;fptca_v4.dll;"
																  + "fptca_v5.dll;fptca_v6.dll;BkavCAv25.dll;BkavCAv2S.dll;BkavCAv2T.dll;Vina-Cav2.dll;Vina-Cav5.dll;Vina-Cav6.dll;Vina-Cav7.dll;Vina-Cav8.dll;Vina-Cav9.dll;Vina-Cav10.dll"
																  + ";NacenComm\\CA2\\wdpkcs.dll;Safe-ca_v2.dll";
	
	private static final String PKCS11_DRIVER_PATH_LIST_MAC = "/usr/local/lib/libst3ace.dylib;";
	private static final String PKCS11_DRIVER_PATH_LIST_LINUX = "/usr/lib/libst3ace.so";
	private static final String PKCS11_DRIVER_PATH_LIST_SOLARIS = "";
	private static final String PKCS11_DRIVER_PATH_LIST_WINDOWS = "";
	
	/**
	 * Driver lists held in memory. They are set by init and written back by saveConfigFile.
	 */
	private static Properties configApp;
	/**
	 * Tokens found by the last init call. Each entry has a unique name prefixed with a running
	 * number.
	 */
	private static List<USBTokenInfo> tokens;
	
	/**
	 * Returns "0" on success, an error message when the driver file is missing or loading fails,
	 * and null if error 0x05 still occurs after the second pass. Only on "0" is token_ set and
	 * hasInitialized true, which connectUSBToken needs.
	 */
	public static synchronized String initPKCS11(USBTokenInfo usbInfo) {
		logger.info(usbInfo.getLibPath());
		// Cleared first, so a failed call here also blocks connectUSBToken even if an earlier call
		// succeeded.
		hasInitialized = false;
		boolean isCheck = true;

		// Allows at most two passes. Only error code 0x05 sets isCheck and starts the second pass.
		// If it happens again, the loop ends with hasInitialized still false.
		int retryLoadPkcs11Wrapper = 2;
		while (isCheck && retryLoadPkcs11Wrapper > 0) {
			isCheck = false;
			retryLoadPkcs11Wrapper--;
			try {

				// Each pass extracts the wrapper into a new temp file.
				String dllwrapper = UsbToken.loadDriverWrap(LIBS_WRAPPER);
				File pkcs11LibraryFile = new File(usbInfo.getLibPath());
				if (!pkcs11LibraryFile.exists()) {
					return "Not found file PKCS11 Driver " + usbInfo.getLibPath();
				} else {
					module_ = Module.getInstance(usbInfo.getLibPath(), dllwrapper);
					module_.initialize(new DefaultInitializeArgs());
					hasInitialized = true;
					
					logger.info("initialize success");
				}

			} catch (PKCS11Exception e) {
				logger.error(e);
				if (e.getErrorCode() == 0x05) {
					// retry loading the wrapper once more
					isCheck = true;

				} else if (e.getErrorCode() != 0x191) {
					return e.toString();
				}
				// 0x191: module already initialized
				if (e.getErrorCode() != 0x05)
					hasInitialized = true;
			} catch (Exception e) {
				logger.error(e);
				return e.toString();
			}
		}

		if (!hasInitialized) {
			return null;
		}
		token_ = usbInfo.getToken_();
		return "0";
	}

	/**
	 * Picks the wrapper resource from the OS and, where it matters, the architecture. Solaris uses
	 * SPARC for the base path and otherwise the v9 path. Any OS not listed falls back to the Linux
	 * paths for its architecture.
	 */
	private static String getPKCS11WrapperClassPath() {
		OperatingSystemNames systemOS = OperatingSystem.getSystemOS();

		if (systemOS.equals(OperatingSystemNames.WINDOWS)) {
			OperatingSystemArch systemOSArch = OperatingSystem.getSystemOSArch();
			if (systemOSArch.equals(OperatingSystemArch._64BIT))
				return WINDOWS64_LIB_PATH;
			else
				return WINDOWS32_LIB_PATH;
		} else if (systemOS.equals(OperatingSystemNames.LINUX)) {
			OperatingSystemArch systemOSArch = OperatingSystem.getSystemOSArch();
			if (systemOSArch.equals(OperatingSystemArch._64BIT))
				return LINUX64_LIB_PATH;
			else
				return LINUX32_LIB_PATH;
		} else if (systemOS.equals(OperatingSystemNames.MACOS)) {
			return MACOS_LIB_PATH;
		} else if (systemOS.equals(OperatingSystemNames.SOLARIS)) {
			OperatingSystemVersion systemOSVersion = OperatingSystem.getSystemOSVersionForSolaris();
			if (systemOSVersion.equals(OperatingSystemVersion.SPARC))
				return SOLARIS_LIB_PATH;
			else
				return SOLARIS_V9_LIB_PATH;
		} else {
			OperatingSystemArch systemOSArch = OperatingSystem.getSystemOSArch();
			if (systemOSArch.equals(OperatingSystemArch._64BIT))
				return LINUX64_LIB_PATH;
			else
				return LINUX32_LIB_PATH;
		}
	}

	/**
	 * Writes configApp to config/pkcs11.properties under the working directory and returns false
	 * on an I/O error. configApp must already be set, or store throws an uncaught
	 * NullPointerException.
	 */
	public static Boolean saveConfigFile() {
		try {
			OutputStream os = new FileOutputStream("config/pkcs11.properties");
			configApp.store(os, "PKCS#11 Driver configuration");
			os.close();
			return true;
		} catch (FileNotFoundException ex) {
			logger.error(ex);
		} catch (IOException ex) {
			logger.error(ex);
		}
		return false;
	}
	
	/**
	 * The returned instance has no fields of its own. Results are left in the static tokens list.
	 * Calling it again rebuilds the list and renumbers the tokens.
	 */
	public synchronized static UsbToken init() throws Exception {
		UsbToken st = new UsbToken();

		File configAppfile = new File("config/pkcs11.properties");
		// On first run, creates the config folder and saves the built-in defaults so the load
		// below always finds a file.
		if (!configAppfile.exists()) {

			File configAppfolder = new File("config");
			if (!configAppfolder.exists()) {
				configAppfolder.mkdirs();
			}

			configApp = new Properties();
			configApp.put("name_windows", PKCS11_DRIVER_NAME_LIST_WINDOWS);
			configApp.put("path_mac", PKCS11_DRIVER_PATH_LIST_MAC);
			configApp.put("path_linux", PKCS11_DRIVER_PATH_LIST_LINUX);
			configApp.put("path_solaris", PKCS11_DRIVER_PATH_LIST_SOLARIS);
			configApp.put("path_windows", PKCS11_DRIVER_PATH_LIST_WINDOWS);

			UsbToken.saveConfigFile();

		}

		InputStream configAppIS = new FileInputStream("config/pkcs11.properties");
		configApp = new Properties();
		try {
			configApp.load(configAppIS);
			// Each missing key gets its default and the file is saved again. This upgrades an
			// older file without touching keys the user has already set.
			if (configApp.get("name_windows") == null) {
				configApp.put("name_windows", PKCS11_DRIVER_NAME_LIST_WINDOWS);
				saveConfigFile();
			}
			if (configApp.get("path_mac") == null) {
				configApp.put("path_mac", PKCS11_DRIVER_PATH_LIST_MAC);
				saveConfigFile();
			}
			if (configApp.get("path_linux") == null) {
				configApp.put("path_linux", PKCS11_DRIVER_PATH_LIST_LINUX);
				saveConfigFile();
			}
			if (configApp.get("path_solaris") == null) {
				configApp.put("path_solaris", PKCS11_DRIVER_PATH_LIST_SOLARIS);
				saveConfigFile();
			}
			if (configApp.get("path_windows") == null) {
				configApp.put("path_windows", PKCS11_DRIVER_PATH_LIST_WINDOWS);
				saveConfigFile();
			}
		} catch (FileNotFoundException ex) {
			logger.error(ex);
		} catch (IOException ex) {
			logger.error(ex);
		} finally {
			configAppIS.close();
		}

		String name_window = (String) configApp.get("name_windows");
		String path_mac = (String) configApp.get("path_mac");
		String path_linux = (String) configApp.get("path_linux");
		String path_solaris = (String) configApp.get("path_solaris");
		String path_windows = (String) configApp.get("path_windows");
		
		tokens = new ArrayList<USBTokenInfo>();

		// Entries are separated by semicolons. String.split drops trailing empty entries, so the
		// final ";" in the Mac default adds no extra path.
		String[] pkcs11LibraryNames_Windows = name_window.split(";");

		String[] pkcs11LibraryPaths_Mac = path_mac.split(";");
		String[] pkcs11LibraryPaths_Linux = path_linux.split(";");
		String[] pkcs11LibraryPaths_Solaris = path_solaris.split(";");
		String[] pkcs11LibraryPaths_Windows = path_windows.split(";");

		List<String> pkcs11LibraryPaths = new ArrayList<String>();

		OperatingSystemNames systemOS = OperatingSystem.getSystemOS();

		// On Windows, each driver name becomes a path under the folder given by the windir
		// environment variable plus system32. The extra full paths from path_windows are added
		// after those names. For any OS outside the four listed, the candidate list stays empty
		// and no tokens are found.
		if (systemOS.equals(OperatingSystemNames.WINDOWS)) {
			for (int i = 0; i < pkcs11LibraryNames_Windows.length; i++) {
				// c:/windows/system32/
				String file_path = System.getenv("windir") + Constants.FILE_SEPARATOR + "system32" + Constants.FILE_SEPARATOR
								   + pkcs11LibraryNames_Windows[i];
				pkcs11LibraryPaths.add(file_path);
			}

			for (int i = 0; i < pkcs11LibraryPaths_Windows.length; i++) {
				pkcs11LibraryPaths.add(pkcs11LibraryPaths_Windows[i]);
			}
		} else if (systemOS.equals(OperatingSystemNames.LINUX)) {
			for (int i = 0; i < pkcs11LibraryPaths_Linux.length; i++) {
				pkcs11LibraryPaths.add(pkcs11LibraryPaths_Linux[i]);
			}
		} else if (systemOS.equals(OperatingSystemNames.MACOS)) {
			for (int i = 0; i < pkcs11LibraryPaths_Mac.length; i++) {
				pkcs11LibraryPaths.add(pkcs11LibraryPaths_Mac[i]);
			}
		} else if (systemOS.equals(OperatingSystemNames.SOLARIS)) {
			for (int i = 0; i < pkcs11LibraryPaths_Solaris.length; i++) {
				pkcs11LibraryPaths.add(pkcs11LibraryPaths_Solaris[i]);
			}
		}

		// One wrapper copy is shared by every module loaded in this scan.
		String dllwrapper = UsbToken.loadDriverWrap(UsbToken.LIBS_WRAPPER);

		tokens = new ArrayList<USBTokenInfo>();
		int index = 0;

		for (int i = 0; i < pkcs11LibraryPaths.size(); i++) {
			try {
				File pkcs11LibraryFile = new File(pkcs11LibraryPaths.get(i));
				// Paths that do not exist are skipped without logging anything.
				if (pkcs11LibraryFile.exists()) {
					Module module = Module.getInstance(pkcs11LibraryFile.getPath(), dllwrapper);
					try {
						module.initialize(new DefaultInitializeArgs());

					} catch (PKCS11Exception e) {
						// An already-initialized module (0x191) is still queried. Any other
						// initialize error skips this library.
						if (e.getErrorCode() != 0x191) {
							logger.error(session_, e);
							continue;
						}
					}

					// Passing true asks only for slots that have a token present.
					Slot[] slots = module.getSlotList(true);
					if (slots.length > 0) {
						for (Slot slot : slots) {
							Token token = slot.getToken();
							TokenInfo tokenInfo = token.getTokenInfo();
							// The counter runs across all libraries, so names stay unique. For
							// example, two tokens on the first driver and one on the second give
							// "1 - label", "2 - label" and "3 - label".
							final String nameToken = "" + ++index + " - " + tokenInfo.getLabel();
							tokens.add(new USBTokenInfo(pkcs11LibraryFile.getName(), pkcs11LibraryFile.getPath(), token, nameToken));
						}
					}
				}
			} catch (Exception e) {
				logger.error(e);
			} catch (Throwable e) {
				logger.error(e);
			}
		}
		
		return st;
	}

	/**
	 * Static method used to save the PKCS#11 wrapper library of the current
	 * platform, supplied as resource, into a temp file of the installation
	 * system.
	 * 
	 * @param name
	 *            The prefix of the temporary file name.
	 * @return The path to the temporary file where the library has been
	 *         extracted, or null if the resource is missing or an error
	 *         occurred.
	 * @throws IOException
	 *             Declared for callers; errors are logged.
	 */
	public static String loadDriverWrap(String name) throws IOException {
		try (InputStream in = UsbToken.class.getClassLoader().getResourceAsStream(UsbToken.getPKCS11WrapperClassPath())) {
			if (in != null) {
				// always write to different location
				byte[] buffer = new byte[63];
				// createTempFile adds a random part to the name, so repeated calls never overwrite
				// an earlier copy. A failed copy is only logged, and the path is still returned.
				File temp = File.createTempFile(name, ".temp", new File(System.getProperty("java.io.tmpdir")));
				try (FileOutputStream fos = new FileOutputStream(temp);) {
					int read;
					while ((read = in.read(buffer)) != -1) {
						fos.write(buffer, 0, read);
					}
				} catch (Exception ex) {
					logger.error(ex);
				}
				return temp.getAbsolutePath();
			}
		} catch (Exception e) {
			logger.error(e);
		}

		return null;
	}

	/**
	 * Keys the map by token name. Null names are skipped because ConcurrentHashMap rejects null
	 * keys. Returns null, not an empty map, when init has found no tokens.
	 */
	public Map getTokenMap() throws Exception {
		Map map = new ConcurrentHashMap();
		if (tokens != null && tokens.size() > 0) {
			for (int i = 0; i < tokens.size(); i++) {
				USBTokenInfo token = tokens.get(i);
				if (token != null && token.getTokenName() != null) {
					map.put(token.getTokenName(), token);
				}
			}

			return map;

		} else {
			return null;
		}
	}

	/**
	 * Collects the token names of the USBTokenInfo values in the map.
	 * 
	 * @param mapToken
	 * @return the token names
	 */
	public String[] getTokenNameList(Map mapToken) {
		// Every value must be a USBTokenInfo, or the cast throws ClassCastException.
		// ConcurrentHashMap has no insertion order, so the names are not in scan order. This local
		// variable hides the static tokens field.
		Collection<USBTokenInfo> tokens = mapToken.values();
		String[] tokenNames = new String[tokens.size()];
		int i = 0;
		for (Iterator it = tokens.iterator(); it.hasNext();) {
			USBTokenInfo element = (USBTokenInfo) it.next();
			tokenNames[i++] = element.getTokenName();
		}
		return tokenNames;
	}
	


	/**
	 * Prefix of the temp file name used for the extracted wrapper.
	 */
	private static String LIBS_WRAPPER = "PKCS11Wrapper";

	/**
	 * Module loaded by initPKCS11. finalizePKCS11 releases it but does not clear this field.
	 */
	private static Module module_;


	private static boolean hasInitialized;


	/**
	 * Token chosen in initPKCS11. connectUSBToken opens its session on this token.
	 */
	private static Token token_;


	/**
	 * Session opened by connectUSBToken. The certificate search uses it and disconnectUSBToken
	 * clears it.
	 */
	protected static Session session_;

	/**
	 * Method used to open a session on the initialized token, closing all
	 * earlier sessions first.
	 * 
	 * @return the session handle if successful, -1 otherwise.
	 */
	public synchronized static long connectUSBToken() {
		try {
			if (!hasInitialized || token_ == null) {
				return -1L;
			}
			// Closes every open session on the token, including any from earlier calls, before
			// opening a new one.
			token_.closeAllSessions();
			// Open session
			session_ = token_.openSession(true, true, null, null);
			return session_.getSessionHandle();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return -1L;
	}

	/**
	 * Method used to close the session and finalize the PKCS#11 module.
	 * 
	 * @return true, if successful, false otherwise.
	 */
	public static boolean disconnectUSBToken() {
		try {
			// Cleared before closing, so connectUSBToken refuses to run even if closeSession
			// throws. The module is finalized only when a session existed. With no session, the
			// method returns true and leaves the module initialized.
			hasInitialized = false;
			if (session_ != null) {
				session_.closeSession();
				session_ = null;
				finalizePKCS11();
			}

		} catch (TokenException e) {
			logger.error(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * finalize PKCS11 module
	 * @return true if successful, false otherwise
	 */
	public static boolean finalizePKCS11() {
		// Catches Throwable so that any failure from the native finalize call becomes a false
		// result.
		try {
			if (module_ != null) {
				module_.finalize(null);
			}
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Method used to get all X509PublicKeyCertificate's in the USB Token.
	 * 
	 * @return A list of X509PublicKeyCertificate objects.
	 * @throws TokenException
	 *             If there is a problem with PKCS#11 communication.
	 * @throws IOException
	 *             If there is a problem reading the certificate's data.
	 */
	public static List<X509PublicKeyCertificate> getCertificatesInUSBToken() throws TokenException, IOException {
		// Needs an open session_ from connectUSBToken, or this throws NullPointerException. The
		// empty template matches every X.509 public key certificate object on the token.
		List<X509PublicKeyCertificate> certList = new ArrayList<X509PublicKeyCertificate>();
		X509PublicKeyCertificate certificateTemplate = new X509PublicKeyCertificate();
		session_.findObjectsInit(certificateTemplate);
		// Takes one object at a time until an empty array signals the end of the search.
		// findObjectsFinal then closes the search so the session can start another.
		iaik.pkcs.pkcs11.objects.Object[] correspondingCertificates = session_.findObjects(1);
		if (correspondingCertificates.length > 0) {
			while (correspondingCertificates.length > 0) {
				certList.add((X509PublicKeyCertificate) correspondingCertificates[0]);
				correspondingCertificates = session_.findObjects(1);
			}
		}

		session_.findObjectsFinal();

		return certList;
	}

	/**
	 * Returns null for a null or empty input list. Otherwise returns a list that may be shorter
	 * than the input, because certificates that cannot be read are logged and skipped. Each
	 * CertInfo is tied to selectedToken.
	 */
	public List<CertInfo> getCertInfoListInUSBToken(List<X509PublicKeyCertificate> certList, USBTokenInfo selectedToken) throws Exception {
		List list = new ArrayList();
		if (certList == null || certList.size() <= 0) {
			return null;
		}
		for (int i = 0; i < certList.size(); i++) {

			try {

				X509PublicKeyCertificate cert = certList.get(i);
				byte[] raw_cert = cert.getValue().getByteArrayValue();

				ByteArrayInputStream targetStream = new ByteArrayInputStream(raw_cert);
				CertificateFactory certificateFactory = null;
				try {

					certificateFactory = CertificateFactory.getInstance("X.509");
				} catch (CertificateException ex) {
					logger.error(ex.getMessage(), ex);
					continue;
				}
				Collection certificateChain = null;
				try {
					// generateCertificates can decode several certificates from one value. Only
					// the first becomes the CertInfo.
					certificateChain = certificateFactory.generateCertificates(targetStream);
				} catch (CertificateException ex) {
					logger.error(ex.getMessage(), ex);
					continue;
				}
				if (certificateChain != null && certificateChain.size() != 0) {

					X509Certificate userCert = (X509Certificate) certificateChain.toArray()[0];
					list.add(new CertInfo(userCert, selectedToken, PluginConstant.TYPE_PROVIDER_IAIK));
				} else {
					logger.error("ERROR read CERT");
				}
			} catch (Exception e) {
				logger.error("ERROR read CERT", e);
			}
		}
		return list;
	}

	/**
	 * Method used to get a X509Certificate of a PKCS#11 based token as human
	 * readable string.
	 * 
	 * @param certificate
	 *            X509PublicKeyCertificate which will be printed.
	 * @return A String of human readable data describing the certificate.
	 */
	public static String toString(X509PublicKeyCertificate certificate) {
		String certificateString = null;
		if (certificate != null) {
			try {
				iaik.x509.X509Certificate correspondingCertificate = new iaik.x509.X509Certificate(
						certificate.getValue().getByteArrayValue());

				// Passing true asks for the detailed form of the certificate text.
				certificateString = correspondingCertificate.toString(true);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				certificateString = certificate.toString();
			}
		}
		return certificateString;
	}

}
