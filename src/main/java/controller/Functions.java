package controller;

import app.Application;

import bo.About;
import bo.Cert;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;
import bo.Pkcs11Secure;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import usb.CertInfo;
import usb.CheckPinPanel;
import usb.DIGEST_INFO_PREFIX;
import usb.PKCS11MessageCode;
import usb.SelectCertPanel;
import usb.USBTokenInfo;
import utils.CommonUtils;
import utils.WebUtils;
import bo.ConfigSystem;
import bo.PageSize;
import bo.Position;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import java.io.File;
import java.security.Signature;
import java.util.ArrayList;
import javax.crypto.Cipher;
import org.apache.commons.lang.ArrayUtils;
import utils.CertUtils;
import utils.Constants;
import utils.FileUtils;
import utils.PdfUtils;
import utils.TextLocation;
import api.MySignApi;
import bo.CloudCA.CredentialInfo;
import bo.CloudCA.CustomerInfo;
import bo.ConfigConnectNetwork;
import bo.InvalidReason;
import bo.MySign.AccesTokenBO;
import bo.MySign.CertInfoBO;
import bo.MySign.GetCertListResponseBO;
import bo.MySign.GetUserInfoResponseBO;
import bo.MySign.LoginMySignApiResponseBO;
import bo.MySign.MySignApiResponseBO;
import bo.MySign.SendOtpForResetPassResponseBO;
import bo.Verifier;
import bo.VerifyFileResult;
import bo.VerifySignatureBO;
import java.util.Date;
import utils.Utils;
import bo.CloudCA.SystemConfig;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import utils.DateTimeUtils;
import utils.JsonUtil;
import com.itextpdf.text.Image;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.commons.codec.binary.Base64;
import api.CloudCAApi;
import bo.CloudCA.CertBO;
import bo.CloudCA.CredentialsInfoResponseBO;
import bo.CloudCA.CredentialsListResponseBO;
import bo.CloudCA.DocumentBO;
import bo.CloudCA.LoginResponseBO;
import bo.CloudCA.SignHashRequestBO;
import bo.CloudCA.SignHashResponseBO;
import bo.ConfigDisplaySignTemplate;
import bo.DisplayConfig;
import bo.FileInfo;
import bo.InfoFile;
import bo.TimestampConfig;
import com.fasterxml.jackson.core.type.TypeReference;
import java.io.IOException;
import java.security.cert.X509Certificate;
import ooxml.SignOOXmlFile;
import org.apache.commons.io.FilenameUtils;
import pdf.SignPdfFileAdvance;
import pdf.SignPdfSynchronous;
import utils.EncryptionUtils;
import xml.SignXmlFile;
import bo.MySign.ExportReportResponseBO;
import bo.MySign.FileInfoBO;
import bo.MySign.GetAgencyListResponseBO;
import bo.MySign.LinkBO;
import bo.MySign.SearchTransResponseBO;
import bo.MySign.TranInfoBO;
import bo.MySign.TranInfoExportBO;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Nearly all request handlers here are static methods, and the state they share lives in static
 * fields. That state is therefore common to every request and every session in the process, not
 * held per controller instance, and concurrent requests can read and replace it at the same time.
 */
@RestController
public class Functions {
    /**
     * Registers the BouncyCastle provider each time an instance is built. Security.addProvider
     * leaves an already installed provider in place and returns -1, so building the controller
     * more than once does not stack copies of the provider.
     */
    public Functions() {
		Security.addProvider(new BouncyCastleProvider());
    }
    
    private static final Logger logger = LogManager.getLogger(Functions.class);
    
    /**
     * Maps a session id, stored as getSession issued it and looked up trimmed and lower-cased, to
     * that session's PIN cache. The cache is keyed by hashCertInfo of a certificate plus its
     * token, so one session can hold PINs for several tokens. Both levels are ConcurrentHashMaps
     * because concurrent requests may touch them.
     */
    private static Map<String, Map<String, Pkcs11Secure>> sessionMap = new ConcurrentHashMap<>();
    /**
     * Most recent listing of certificates from all tokens. selectCert overwrites it every time it
     * runs, and getCertBySerial searches it first and refreshes it only when the serial is not
     * found or the list is empty.
     */
    private static List<CertInfo> certList = null;
    /**
     * Holds the last code issued by getCaptcha for the whole process, not per session.
     * changeMySignPassword compares the submitted captcha against it, so a newer getCaptcha call
     * from any page replaces the code an earlier page is showing.
     */
    private static String captchaCode = null;
    
    /**
     * Gate run first by every endpoint: the request must pass WebUtils.isLocalhostRemote and the
     * application's isRun flag must be set. Callers return a null body when it fails, so a
     * rejected request gets no ObjectError, only an empty reply.
     */
    private static boolean isValidRequest(HttpServletRequest request) {
    	if(!WebUtils.isLocalhostRemote(request)) {
    		return false;
    	}
    	if(!Application.getApp().isRun)
    		return false;
    	
    	return true;
    }

    /**
     * Returns null to accept a null hash algorithm or one of SHA1, SHA256, SHA384 and SHA512,
     * trimmed and in any letter case. A null request gives REQUEST_NULL and any other name gives
     * FILE_BASE64_INVALID. A thrown exception is logged and also yields null, so callers treat
     * that case as accepted too.
     */
    public static ObjectError validateHashAlg(ObjectRequest objectRequest) {
        try {
            if(objectRequest == null)
                return ObjectError.REQUEST_NULL;

            if(objectRequest.getHashAlg() == null ||
                    "SHA1".equalsIgnoreCase(objectRequest.getHashAlg().trim()) ||
                    "SHA256".equalsIgnoreCase(objectRequest.getHashAlg().trim()) ||
                    "SHA384".equalsIgnoreCase(objectRequest.getHashAlg().trim()) ||
                    "SHA512".equalsIgnoreCase(objectRequest.getHashAlg().trim()))
                return  null;

            return ObjectError.FILE_BASE64_INVALID;
        }
        catch (Exception ex) {
            logger.error("ValidateHashAlg error: "+ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Normalises an accepted name to its upper-case form, with null defaulting to SHA256; a name
     * outside the four falls through to null, which signfileListMySign reports as
     * HASH_ALG_INVALID. Example: " sha384 " is trimmed, matched ignoring case and returned as
     * "SHA384".
     */
    public static String getDigestAlg (String hashAlg) {
        try {
            if(hashAlg == null)
                return "SHA256";
            if("SHA1".equalsIgnoreCase(hashAlg.trim()))
                return "SHA1";
            if("SHA256".equalsIgnoreCase(hashAlg.trim()))
                return "SHA256";
            if("SHA384".equalsIgnoreCase(hashAlg.trim()))
                return "SHA384";
            if("SHA512".equalsIgnoreCase(hashAlg.trim()))
                return "SHA512";
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Chooses the DigestInfo prefix that signHash puts in front of the caller's raw hash before
     * the RSA operation. A null name maps to the SHA-1 prefix here, whereas getDigestAlg maps null
     * to SHA256; an unknown name returns null, which signHash reports as HASH_ALG_INVALID.
     */
    public static byte[] getDigestInfoPrefix (String hashAlg) {
        try {
            if(hashAlg == null)
                return DIGEST_INFO_PREFIX.SHA1_DIGEST_INFO_PREFIX;
            if("SHA1".equalsIgnoreCase(hashAlg.trim()))
                return DIGEST_INFO_PREFIX.SHA1_DIGEST_INFO_PREFIX;
            if("SHA256".equalsIgnoreCase(hashAlg.trim()))
                return DIGEST_INFO_PREFIX.SHA256_DIGEST_INFO_PREFIX;
            if("SHA384".equalsIgnoreCase(hashAlg.trim()))
                return DIGEST_INFO_PREFIX.SHA384_DIGEST_INFO_PREFIX;
            if("SHA512".equalsIgnoreCase(hashAlg.trim()))
                return DIGEST_INFO_PREFIX.SHA512_DIGEST_INFO_PREFIX;
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Builds a JCA signature name for signData by exact, case-sensitive comparison. "SHA256" gives
     * "SHA256withRSA", while any other spelling, such as "sha256", and null fall to the else
     * branch and give "SHA1withRSA". The method returns null only if string building throws.
     */
    public static String getAlgorithmSignHash(String hashAlg) {
        try {
            String cryptAlgorithm = "RSA";
            if("SHA1".equals(hashAlg)) {
                return "SHA1with"+cryptAlgorithm;
            }
            else if("SHA256".equals(hashAlg)) {
                return "SHA256with"+cryptAlgorithm;
            }
            else if("SHA384".equals(hashAlg)) {
                return "SHA384with"+cryptAlgorithm;
            }
            else if("SHA512".equals(hashAlg)) {
                return "SHA512with"+cryptAlgorithm;
            }
            else {
                return "SHA1with"+cryptAlgorithm;
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns the PIN cache of the request's session, or null when the id is missing, blank or
     * unknown. The id is trimmed and lower-cased before lookup, which is the same key form
     * checkSessionIDValid uses, so a session that passed that check finds its cache here.
     */
    private static Map<String, Pkcs11Secure> GetPkcs11Secure (ObjectRequest objectRequest) {
        try {
            if(objectRequest == null
                    || objectRequest.getSessionId() == null
                    || objectRequest.getSessionId().trim().length() == 0
                    || sessionMap == null
                    || sessionMap.size() == 0
                    || !sessionMap.containsKey(objectRequest.getSessionId().trim().toLowerCase())) {
                return  null;
            }

            return sessionMap.get(objectRequest.getSessionId().trim().toLowerCase());
        }
        catch (Exception e){
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Derives the PIN cache key by concatenating the certificate's Base64 text with the token
     * library name, library path and token name and hashing the result with CommonUtils.hash256.
     * The same certificate seen through another library or on another token therefore gets its own
     * cached PIN. Missing certificate data or token info yields null.
     */
    private static String hashCertInfo (CertInfo certInfo) {
        if(certInfo == null
                || certInfo.getCertBO() == null
                || certInfo.getUsbInfo() == null) {
            return null;
        }
        try {
            Cert certBO = certInfo.getCertBO();
            USBTokenInfo usbInfo = certInfo.getUsbInfo();
            if(usbInfo != null) {
                String data = certBO.getCertBase64()
                                        + usbInfo.getLibName()
                                        + usbInfo.getLibPath()
                                        + usbInfo.getTokenName();
                logger.info(data);
                return CommonUtils.hash256(data);
            }
            else {
                logger.info(certBO.getCertBase64());
                return CommonUtils.hash256(certBO.getCertBase64());
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Returns an unlocked private key for certInfo, or null with the reason set on response. It
     * first tries a PIN cached for this certificate in pkcs11SecureDict; failing that it prompts
     * with CheckPinPanel until a login succeeds, the user cancels, a terminal token code arrives
     * or five counted attempts are used. A PIN that works from the prompt is stored in the cache
     * so later calls in the same session skip the dialog.
     */
    private static KeyStore.PrivateKeyEntry GetPrivateKeyEntry(ObjectResponse response, CertInfo certInfo, Map<String, Pkcs11Secure> pkcs11SecureDict) {
        try {
            if(certInfo == null || certInfo.getCert() == null) {
                return null;
            }

            // countCheckPin counts PIN attempts across both the cached and the prompted phase, so
            // a cached PIN that no longer works uses up one of the five attempts.
            String securePwd = null;
            int countCheckPin = 0;
            String hashCertInfo = hashCertInfo(certInfo);
            logger.info("hashCertInfo: "+hashCertInfo);
            // The cached path runs only when the certificate hashes to a key already present in
            // the session cache and a password is stored for it; otherwise control goes straight
            // to the prompt loop below.
            if (hashCertInfo != null && pkcs11SecureDict.containsKey(hashCertInfo)) {
                logger.info("pkcs11SecureDict contains hashCertInfo: "+hashCertInfo);

                Pkcs11Secure pkcs11Secure = pkcs11SecureDict.get(hashCertInfo);
                if(pkcs11Secure != null && pkcs11Secure.getKeyPassword() != null) {
                    securePwd = pkcs11Secure.getKeyPassword();
                    try {
                        countCheckPin++;
                        Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result = null;
                        if(Application.getApp() != null && Application.getTokenManager() != null) {
                            boolean isCheck = true;
                            // Each PIN gets at most two login calls. The second call happens only
                            // when the first returns result code 5 or code 4, and each of those
                            // waits 2 seconds before retrying.
                            int retryLoginCount = 2;

                            while (isCheck && retryLoginCount > 0) {
                                isCheck = false;
                                retryLoginCount--;
                                result = Application.getTokenManager().login(certInfo, securePwd);
                                // A login result is expected to hold exactly one entry. A null or
                                // differently sized map ends this attempt, because isCheck is
                                // still false and the while condition fails, leaving no key.
                                if (result == null || result.size() != 1) {
                                    continue;
                                }

                                for (Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> entry : result.entrySet()) {
                                    if (entry != null) {
                                        if(entry.getKey() != null) {
                                            // A key means the cached PIN still works, so it is
                                            // returned at once and the cache is left as it is.
                                            return entry.getKey();
                                        }
                                        else if(entry.getValue() != null && entry.getValue().getResultCode() == 5) {
                                            isCheck = true;
                                            Thread.sleep(2000);
                                        } else if(entry.getValue() != null && entry.getValue().getResultCode() == 4) {
                                            // retryLoginCount was already decremented for this
                                            // call, so code 4 on the second call shows the
                                            // device-not-found dialog and returns
                                            // TOKEN_HAS_BEEN_REMOVED, while code 4 on the first
                                            // call waits 2 seconds and retries.
                                            if (retryLoginCount <= 0) {
                                                JOptionPane.showMessageDialog(new JFrame(), "Không tìm thấy thiết bị ký, vui lòng kiểm tra kết nối đến thiết bị!", "MySign Desktop", JOptionPane.ERROR_MESSAGE);
                                                response.setError(ObjectError.TOKEN_HAS_BEEN_REMOVED);
                                                return null;
                                            }
                                            isCheck = true;
                                            Thread.sleep(2000);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Any exception while trying the cached PIN, including an interrupted
                        // sleep, ends the whole call with SIGN_HASH_BASE64_ERROR instead of
                        // falling back to the prompt.
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                        return null;
                    }
                }
            }
            // Reached both when no PIN was cached and when the cached PIN produced no key; the
            // same message is logged in either case.
            logger.info("pkcs11SecureDict not contains hashCertInfo: "+hashCertInfo);
            KeyStore.PrivateKeyEntry privateKeyEntry;
            // One panel is reused across all prompts of this call, which is why resetForm clears
            // the previous entry before each display.
            CheckPinPanel checkPinPanel = new CheckPinPanel();
            boolean hasCheckPin = true;
            // The loop ends only through a return: each non-empty PIN raises countCheckPin, and
            // the fifth counted failure reaches the PIN_INVALID branch at the bottom.
            while (hasCheckPin && countCheckPin < 5) {
                checkPinPanel.resetForm();
                
                Object[] options = { "Xác nhận", "Hủy"};
                
                // showFocus and hideFocus bracket the modal dialog shown over the application
                // frame; JOptionPane.showOptionDialog blocks this request thread until the user
                // answers, so the HTTP call stays open while the PIN is typed.
                Application.getFrame().showFocus();
                int result = JOptionPane.showOptionDialog(Application.getFrame(), checkPinPanel,"MySign Desktop", JOptionPane.OK_CANCEL_OPTION,	JOptionPane.PLAIN_MESSAGE
                		, null, options, options[0]);
                Application.getFrame().hideFocus();
                
                
                // The first custom option returns index 0, which equals YES_OPTION; the second
                // option or closing the window gives another value and returns USER_CANCLE_SIGN.
                if(result != JOptionPane.YES_OPTION) { 
                	response.setError(ObjectError.USER_CANCLE_SIGN);
                	return null;
                }
                
                //Check PIN
                securePwd = checkPinPanel.getPIN();
                // An empty PIN shows a warning and re-prompts without counting against the five
                // attempts.
                if(securePwd == null || securePwd.isEmpty()) {
                    JOptionPane.showConfirmDialog(null, "Vui lòng nhập PIN của thiết bị!", "MySign Desktop",
                            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    continue;
                }

                // The count rises before the login, so the wrong-PIN dialog below reports the
                // number of attempts including the current one.
                countCheckPin++;
                Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> loginResult = null;
                // Without an application or token manager there is nothing to log in to, which is
                // reported as SIGN_ERROR.
                if(Application.getApp() == null || Application.getTokenManager() == null) {
                    response.setError(ObjectError.SIGN_ERROR);
                    return null;
                }

                // Reset for each prompt so a key from an earlier iteration cannot be mistaken for
                // this attempt's result.
                privateKeyEntry = null;
                boolean isCheck = true;
                // Same two-call budget as the cached path: codes 5 and 4 each trigger one 2-second
                // wait and one more login with the same PIN.
                int retryLoginCount = 2;

                while (isCheck && retryLoginCount > 0) {
                    isCheck = false;
                    retryLoginCount--;
                    loginResult = Application.getTokenManager().login(certInfo, securePwd);
                    
                    if (loginResult == null || loginResult.size() != 1) { 
                    	continue; 
                    }

                    for (Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> entry : loginResult.entrySet()) {
                        if (entry != null) {
                            // The key is kept and the for loop moves on; isCheck stays false, so
                            // the while loop ends after this entry and the key is returned below.
                            if (entry.getKey() != null) {
                                privateKeyEntry = entry.getKey();
                                continue;
                            }
                            // Result code handling: 5 retries, 4 retries once and then reports the
                            // token as removed, and 6, 7 and 9 are terminal errors. Any other code
                            // leaves privateKeyEntry null, so the attempt is treated as a wrong
                            // PIN.
                            if(entry.getValue() != null) {
                                if(entry.getValue().getResultCode() == 5) {
                                    isCheck = true;
                                    Thread.sleep(2000);
                                }
                                else if(entry.getValue().getResultCode() == 4) {
                                    if (retryLoginCount <= 0) {
                                        JOptionPane.showMessageDialog(new JFrame(), "Không tìm thấy thiết bị ký, vui lòng kiểm tra kết nối đến thiết bị!", "MySign Desktop", JOptionPane.ERROR_MESSAGE);
                                        response.setError(ObjectError.TOKEN_HAS_BEEN_REMOVED);
                                        return null;
                                    }
                                    isCheck = true;
                                    Thread.sleep(2000);
                                }
                                else if(entry.getValue().getResultCode() == 6) {
                                    response.setError(ObjectError.CERT_NOT_KEY_PAIR);
                                    return null;
                                }
                                else if(entry.getValue().getResultCode() == 7) {
                                    response.setError(ObjectError.GET_KEY_TOKEN_ERROR);
                                    return null;
                                }
                                else if(entry.getValue().getResultCode() == 9) {
                                    // The locked-device dialog is shown before returning
                                    // USB_LOCKED, because no further PIN prompt follows in this
                                    // case.
                                    JOptionPane.showMessageDialog(new JFrame(), "Thiết bị đã bị KHÓA do nhập sai mã PIN nhiều lần, liên hệ nhà cung cấp để mở khóa thiết bị", "MySign Desktop", JOptionPane.ERROR_MESSAGE);
                                    response.setError(ObjectError.USB_LOCKED);
                                    return null;
                                }
                            }
                        }
                    }
                }

                // Only a PIN that produced a key is cached, under the hashCertInfo key, so the
                // next request in this session using the same certificate and token skips the
                // prompt.
                if (privateKeyEntry != null) {
                    pkcs11SecureDict.put(hashCertInfo, new Pkcs11Secure(securePwd));
                    return privateKeyEntry;
                }else if(countCheckPin<5){
                    JOptionPane.showMessageDialog(new JFrame(), "Mã PIN sai! Số lần xác nhận PIN sai là "+countCheckPin+" lần!"+"\nChú ý: Thiết bị sẽ bị KHÓA khi nhập sai mã PIN quá nhiều lần!", "MySign Desktop", JOptionPane.ERROR_MESSAGE);
                }else{
                    response.setError(ObjectError.PIN_INVALID);
                    return null;
                }
            }
        }
        catch (Exception e){
            // Exceptions from the prompt path, such as an interrupted sleep or a failing token
            // manager call, become SIGN_ERROR.
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.SIGN_ERROR);
            return null;
        }
        return null;
    }

    /**
     * Lists certificates on every connected token, shows them in SelectCertPanel and returns the
     * one chosen. It returns null on cancel, when nothing is selected (index -1), or when the
     * index lies past the end of the list. The listing also replaces the shared certList so later
     * serial lookups can reuse it.
     */
    private static CertInfo selectCert () {
        if(Application.getApp() == null || Application.getTokenManager() == null) {
            return null;
        }
        // the dialog's index is applied to this call's own list, whatever another call does to certList meanwhile
        List<CertInfo> certInfoList = Application.getTokenManager().getCertInfoListInAllToken();
        certList = certInfoList;
        
        SelectCertPanel selectCertWindow = new SelectCertPanel(certInfoList);
        
        Object[] options = { "Select", "Cancel"};
        
        Application.getFrame().showFocus();
        int result = JOptionPane.showOptionDialog(Application.getFrame(), selectCertWindow,"MySign Desktop", JOptionPane.OK_CANCEL_OPTION,	JOptionPane.PLAIN_MESSAGE
        		, null, options, options[0]);
        Application.getFrame().hideFocus();
        if(result == JOptionPane.YES_OPTION) { 
        	int index = selectCertWindow.getSelectedCertIndex();
            if(index != -1)
            	if(certInfoList.size() > index) {
            		return certInfoList.get(index);
            	}
        }
        	
        return null;
    }

    /**
     * Refreshes certList from all tokens, then searches it by serial number without any dialog;
     * getCertBySerial may list the tokens a second time if the serial is still missing.
     */
    private static CertInfo selectCert (String serialNumber) {
        if(Application.getApp() == null || Application.getTokenManager() == null) {
            return null;
        }
        certList = Application.getTokenManager().getCertInfoListInAllToken();
        return getCertBySerial(serialNumber);
    }

    /**
     * The root path answers with a null body and performs no checks.
     */
    @RequestMapping(value = "/", method = {RequestMethod.GET, RequestMethod.POST})
    public ObjectResponse getBlank(HttpServletRequest request) {
        return null;
    }
    
    /**
     * Returns fixed product details for an about screen after the localhost and running checks; it
     * needs no session id.
     */
    @RequestMapping(value = "/getAbout", method = {RequestMethod.GET, RequestMethod.POST})
    public ObjectResponse getAbout(HttpServletRequest request) {
    	if(!isValidRequest(request))
    		return null;
        ObjectResponse response = new ObjectResponse();
        String version = "1.4.3";
        String author = "Example-CA";
        String company = "Example Company";
        String email = "support@vendor.example";
        About about = new About(version, author, company, email);
        response.setAbout(about);
        return response;
    }

    /**
     * Issues a new session by storing a random id from CommonUtils.randomString together with an
     * empty PIN cache. Other endpoints accept the id while it is present in sessionMap and is at
     * most 40 characters after trimming.
     */
    @RequestMapping(value = "/getSession", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse getSession (HttpServletRequest request) {
    	if(!isValidRequest(request))
    		return null;
        ObjectResponse response = new ObjectResponse();
        try {
            String sessionId = CommonUtils.randomString();
            sessionMap.put(sessionId, new ConcurrentHashMap<>());
            response.setSessionId(sessionId);
        }
        catch (Exception ex) {
            logger.error("Get Session error: "+ex.getMessage(), ex);
            response.setError(ObjectError.GET_SESSION_ID_FAILER);
        }
        return response;
    }

    /**
     * Reports in isValid whether the posted session id is known, trimmed and lower-cased as
     * elsewhere. Unlike checkSessionIDValid it applies no 40-character limit, and an unknown id is
     * an ordinary reply with isValid false, not an error.
     */
    @RequestMapping(value = "/checkSessionID", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse checkSessionID (ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
    	if(!isValidRequest(request))
    		return null;
        if(objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();

        ObjectResponse response = new ObjectResponse();
        response.setIsValid(false);
        try {
            if(objectRequest == null
                    || objectRequest.getSessionId() == null
                    || objectRequest.getSessionId().trim().length() == 0
                    || sessionMap == null
                    || sessionMap.size() == 0
                    || !sessionMap.containsKey(objectRequest.getSessionId().trim().toLowerCase())) {
                return  response;
            }
            response.setIsValid(true);
        }
        catch (Exception ex) {
            logger.error("Check Session ID error: "+ex.getMessage(), ex);
            response.setError(ObjectError.CHECK_SESSION_ID_FAILER);
        }
        return response;
    }

    /**
     * Central session check used by most endpoints: the id must be non-blank, at most 40
     * characters after trimming, and present in sessionMap in trimmed, lower-case form. Any
     * exception counts as invalid.
     */
    private static boolean checkSessionIDValid(ObjectRequest objectRequest) {
        try {
            return objectRequest != null
                    && objectRequest.getSessionId() != null
                    && objectRequest.getSessionId().trim().length() != 0
                    && objectRequest.getSessionId().trim().length() <= 40
                    && sessionMap != null
                    && sessionMap.size() != 0
                    && sessionMap.containsKey(objectRequest.getSessionId().trim().toLowerCase());
        }
        catch (Exception ex) {
            logger.error("Check Session ID Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The user id must be non-blank and at most 20 characters after trimming; the trimmed form is
     * used only for the check, and most callers pass the field on as received.
     */
    private static boolean checkUserIdValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.userId != null
                    && objectRequest.userId.trim().length() != 0
                    && objectRequest.userId.trim().length() <= 20;
        }
        catch (Exception ex) {
            logger.error("Check User ID Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The display text for a signing request must be non-blank and at most 40 characters after
     * trimming; signfileListMySign later Base64-encodes it and shortens it until the encoded form
     * fits in 100 characters.
     */
    private static boolean checkDataDisplayValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.dataDisplay != null
                    && objectRequest.dataDisplay.trim().length() != 0
                    && objectRequest.dataDisplay.trim().length() <= 40;
        }
        catch (Exception ex) {
            logger.error("Check dataDisplay Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The password must be 1 to 20 characters after trimming; the untrimmed value is what the
     * login call sends.
     */
    private static boolean checkPasswordValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.password != null
                    && objectRequest.password.trim().length() != 0
                    && objectRequest.password.trim().length() <= 20;
        }
        catch (Exception ex) {
            logger.error("Check password Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Same 1 to 20 character rule for the new password used by the reset and change endpoints.
     */
    private static boolean checkPasswordNewValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.passNew != null
                    && objectRequest.passNew.trim().length() != 0
                    && objectRequest.passNew.trim().length() <= 20;
        }
        catch (Exception ex) {
            logger.error("Check passNew Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Same 1 to 20 character rule for the old password required by changeMySignPassword.
     */
    private static boolean checkPasswordOldValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.passOld != null
                    && objectRequest.passOld.trim().length() != 0
                    && objectRequest.passOld.trim().length() <= 20;
        }
        catch (Exception ex) {
            logger.error("Check passOld Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The OTP must be 1 to 10 characters after trimming; resetMySignPassword sends the trimmed
     * value.
     */
    private static boolean checkOtpValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.otp != null
                    && objectRequest.otp.trim().length() != 0
                    && objectRequest.otp.trim().length() <= 10;
        }
        catch (Exception ex) {
            logger.error("Check otp Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The captcha must be 1 to 10 characters after trimming; changeMySignPassword then compares
     * the trimmed text exactly with captchaCode.
     */
    private static boolean checkCaptchaValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.captcha != null
                    && objectRequest.captcha.trim().length() != 0
                    && objectRequest.captcha.trim().length() <= 10;
        }
        catch (Exception ex) {
            logger.error("Check captcha Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * The agency filter is optional: null or empty passes, and otherwise the trimmed text may be
     * at most 40 characters. A null request fails.
     */
    private static boolean checkSearchAgencyValid(ObjectRequest objectRequest){
        try {
            if(objectRequest == null)
                return false;
            if(objectRequest.searchAgency == null)
                return true;
            else if(objectRequest.searchAgency.isEmpty())
                return true;
            else if(objectRequest.searchAgency.trim().length() <= 40)
                return true;
            return false;
        }
        catch (Exception ex) {
            logger.error("Check searchAgency Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Only presence is checked here; the JSON is parsed later in saveConfigSystem, where a parse
     * error lands in its inner catch.
     */
    private static boolean checkConfigSystemJsonValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.configSystemJson != null
                    && objectRequest.configSystemJson.trim().length() != 0;
        }
        catch (Exception ex) {
            logger.error("Check configSystemJson Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Requires non-blank fileList JSON; getSignedFileInTrans parses it afterwards and rejects an
     * empty list.
     */
    private static boolean checkFileListValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.fileList != null
                    && objectRequest.fileList.trim().length() != 0;
        }
        catch (Exception ex) {
            logger.error("Check fileList Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Requires non-blank JSON for the batch file list; signfileListMySign parses it and rejects a
     * list with no entries.
     */
    private static boolean checkInfoFileListJsonValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.infoFileListJson != null
                    && objectRequest.infoFileListJson.trim().length() != 0;
        }
        catch (Exception ex) {
            logger.error("Check infoFileListJson Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Checks only that an access token string is present. Expiry is checked separately by each
     * caller after DecodeJwtToken, by comparing the token's exp with the current time in seconds.
     */
    private static boolean checkLoginAccessTokenValid(ObjectRequest objectRequest){
        try {
            return objectRequest != null
                    && objectRequest.loginAccessToken != null
                    && objectRequest.loginAccessToken.trim().length() != 0;
        }
        catch (Exception ex) {
            logger.error("Check loginAccessToken Valid error: "+ex.getMessage(), ex);
            return false;
        }
    }


    /**
     * Requires a non-blank refresh token; refreshLoginToken checks it before it checks the access
     * token.
     */
    private static boolean checkLoginRefreshTokenValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null
                    || objectRequest.loginRefreshToken == null
                    || objectRequest.loginRefreshToken.trim().length() == 0)
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check loginRefreshToken Valid error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Requires non-blank Base64 file content; decoding, and whether the decoded bytes are empty,
     * are checked by each caller.
     */
    private  static boolean checkFileBase64Valid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null
                    || objectRequest.getFileBase64() == null
                    || objectRequest.getFileBase64().trim().length() == 0)
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check FileBase64 Valid error: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Only the exact lower-case values "month" and "day" pass; the value is forwarded unchanged to
     * the report call.
     */
    private static boolean checkReportTypeValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null
                    || objectRequest.reportType == null
                    || (!"month".equals(objectRequest.reportType) && !"day".equals(objectRequest.reportType)))
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check reportType Valid error: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Null or empty means no status filter; otherwise the value must equal one of the listed
     * status code strings exactly. The value is forwarded to the search as given.
     */
    private  static boolean checkSearchStatusValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null)
                return false;
            if (objectRequest.searchStatus == null) //null: tất cả
                return true;
            if (!objectRequest.searchStatus.isEmpty() && !"1".equals(objectRequest.searchStatus) && !"4000".equals(objectRequest.searchStatus)
                && !"4001".equals(objectRequest.searchStatus) && !"4002".equals(objectRequest.searchStatus) && !"4003".equals(objectRequest.searchStatus)
                && !"4004".equals(objectRequest.searchStatus) && !"4005".equals(objectRequest.searchStatus) && !"4006".equals(objectRequest.searchStatus)
                && !"50000".equals(objectRequest.searchStatus) && !"13003".equals(objectRequest.searchStatus))
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check searchStatus Valid error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Null or empty means no type filter; otherwise the value must be one of the listed extensions
     * or "other", compared ignoring case, so "PDF" passes and is forwarded as typed.
     */
    private  static boolean checkSearchFileTypeValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null)
                return false;
            if (objectRequest.searchFileType == null) //null: tất cả
                return true;
            if (!objectRequest.searchFileType.isEmpty() && !"pdf".equalsIgnoreCase(objectRequest.searchFileType) && !"doc".equalsIgnoreCase(objectRequest.searchFileType)
                    && !"docx".equalsIgnoreCase(objectRequest.searchFileType) && !"xls".equalsIgnoreCase(objectRequest.searchFileType) && !"xlsx".equalsIgnoreCase(objectRequest.searchFileType)
                    && !"ppt".equalsIgnoreCase(objectRequest.searchFileType) && !"pptx".equalsIgnoreCase(objectRequest.searchFileType) && !"png".equalsIgnoreCase(objectRequest.searchFileType)
                    && !"jpg".equalsIgnoreCase(objectRequest.searchFileType) && !"xml".equalsIgnoreCase(objectRequest.searchFileType) && !"other".equalsIgnoreCase(objectRequest.searchFileType))
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check searchFileType Valid error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * dateTo must parse as a positive long; a non-numeric string makes Long.valueOf throw, and the
     * catch turns that into false.
     */
    private static boolean checkDateToValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null
                    || objectRequest.dateTo == null
                    || Long.valueOf(objectRequest.dateTo) <= 0)
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check dateTo Valid error: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Same rule for dateFrom; the two dates are not compared with each other here, so ordering is
     * left to the remote search.
     */
    private static boolean checkDateFromValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null
                || objectRequest.dateFrom == null
                || Long.valueOf(objectRequest.dateFrom) <= 0)
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check dateFrom Valid error: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * The page size must lie in 1..100; downloadSearchTransResult skips this check because it
     * requests Integer.MAX_VALUE rows in one call.
     */
    private static boolean checkSearchSizeValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null
                || objectRequest.searchSize <= 0
                || objectRequest.searchSize > 100)
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check searchSize Valid error: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Looks the serial up in the cached certList first; when the list is empty or misses, it
     * refreshes the list from all tokens and tries once more, so a token plugged in since the last
     * listing is still found. The refresh overwrites the shared certList.
     */
    private static CertInfo getCertBySerial(String serialNumber){
        CertInfo certInfo = null;
        if (certList != null && certList.size() > 0)
            certInfo = CertUtils.GetBySerial(serialNumber, certList);
        if (certInfo == null){
            if (Application.getTokenManager() != null){
                certList = Application.getTokenManager().getCertInfoListInAllToken(); //Update lại ds chứng thư sống.
                if (certList != null && certList.size() > 0)
                    certInfo = CertUtils.GetBySerial(serialNumber, certList);
            }
        }
        return certInfo;
    }

    /**
     * Returns the certificate chain of a certificate the user picks in a dialog, or
     * NON_SELECT_CERT on cancel; it needs a valid session but no serial number.
     */
    @RequestMapping(value = "/selectCert", method = { RequestMethod.GET, RequestMethod.POST })
    public static ObjectResponse selectCert(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if(!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();

        ObjectResponse response = new ObjectResponse();
        try {
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }else {
                try {
                    CertInfo cert = Functions.selectCert();
                    if (cert == null || cert.getCertBO() == null) {
                        response.setError(ObjectError.NON_SELECT_CERT);
                        return response;
                    }else {
                        logger.info(cert);
                        // The chain is built from the chosen certificate by
                        // CertUtils.getCertChainOfCert; a failure there is reported as
                        // GET_CERT_CHAIN_FAILER rather than PROCESS_ERROR.
                        List<Cert> certChain = CertUtils.getCertChainOfCert(cert.getCert());
                        response.setCertChain(certChain);
                        return response;
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    response.setError(ObjectError.GET_CERT_CHAIN_FAILER);
                    return response;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Returns the chain for a certificate found by serial number among connected tokens, without a
     * dialog. A missing serial gives SERIAL_NUMBER_CERT_NULL, and an unknown serial, or a match
     * lacking certificate data, gives NON_SELECT_CERT.
     */
    @RequestMapping(value = "/getCertBySerialNumber", method = { RequestMethod.GET, RequestMethod.POST })
    public static ObjectResponse getCertBySerialNumber(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if(!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();

        ObjectResponse response = new ObjectResponse();
        try {
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if(objectRequest == null || objectRequest.getSerialNumber() == null) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }

            if(objectRequest == null || objectRequest.getSerialNumber() == null) {
                response.setError(ObjectError.SERIAL_NUMBER_CERT_NULL);
                return response;
            }else {
                try {
                    // getCertBySerial checks the cached listing first and lists the tokens again
                    // on a miss.
                    CertInfo certInfo = Functions.getCertBySerial(objectRequest.getSerialNumber());
                    if (certInfo == null || certInfo.getCertBO() == null || certInfo.getCert() == null) {
                        response.setError(ObjectError.NON_SELECT_CERT);
                        return response;
                    }else {
                        logger.info(certInfo);
                        List<Cert> certChain = CertUtils.getCertChainOfCert(certInfo.getCert());
                        response.setCertChain(certChain);
                        return response;
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    response.setError(ObjectError.GET_CERT_CHAIN_FAILER);
                    return response;
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    // Signs a precomputed hash: RSA PKCS#1 v1.5 over the DigestInfo prefix followed by the hash.
    @RequestMapping(value = "/signHash", method = { RequestMethod.GET, RequestMethod.POST })
    public static ObjectResponse signHash(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        // Flow: session and hash checks, a certificate chosen by serial or by dialog, the key from
        // GetPrivateKeyEntry, then a single RSA operation over prefix plus hash. Errors from
        // deeper steps are already set on response when it is returned.
        if(!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();

        ObjectResponse response = new ObjectResponse();
        try {
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest == null || objectRequest.getHashBase64() == null) {
                response.setError(ObjectError.HASH_BASE64_NULL);
                return response;
            }

            byte[] hash = null;
            try {
                // Spaces are turned back into '+' before decoding, because URL form decoding turns
                // each '+' of a Base64 value sent in the query or form body into a space.
                hash = CommonUtils.decodeBase64(objectRequest.getHashBase64().replace(" ", "+"));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.setError(ObjectError.HASH_BASE64_INVALID);
                return response;
            }

            ObjectError resultValidateHashAlg = validateHashAlg(objectRequest);
            if(resultValidateHashAlg != null) {
                response.setError(resultValidateHashAlg);
                return response;
            }

            // The prefix follows the requested name, or is the SHA-1 prefix when hashAlg is null;
            // the decoded hash is appended as given, so its length has to match that algorithm for
            // the result to be a meaningful signature.
            byte[] digestInfoPrefix = getDigestInfoPrefix(objectRequest.getHashAlg());
            if(digestInfoPrefix == null) {
                response.setError(ObjectError.HASH_ALG_INVALID);
                return response;
            }
            // Fallback for a session with no cache entry; a throwaway map keeps a PIN typed now
            // only for this call.
            Map<String, Pkcs11Secure> pkcs11SecureDict = GetPkcs11Secure(objectRequest);
            if(pkcs11SecureDict == null) {
                pkcs11SecureDict = new ConcurrentHashMap<String, Pkcs11Secure>();
            }

            try {
                CertInfo currentCertInfo = null;
                try {
                    // A serial number selects the certificate without user interaction, from the
                    // cached listing and then a fresh one; only requests without a serial show the
                    // selection dialog.
                    if (objectRequest.getSerialNumber() != null && !objectRequest.getSerialNumber().trim().isEmpty()) {
                        try {
                            currentCertInfo = getCertBySerial(objectRequest.getSerialNumber());
                            logger.info(currentCertInfo);
                            if(currentCertInfo == null || currentCertInfo.getCertBO() == null) {
                                // selectCert(serial) lists the tokens again before the request
                                // gives up with NOT_FOUND_CERT.
                                currentCertInfo = selectCert(objectRequest.getSerialNumber());
                                if(currentCertInfo == null || currentCertInfo.getCertBO() == null) {
                                    response.setError(ObjectError.NOT_FOUND_CERT);
                                    return response;
                                }
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            response.setError(ObjectError.GET_CERT_FAILER);
                            return response;
                        }
                    } else { //Tự cắm USB-Token (Ký bằng hàm chọn chứng thư số)
                        currentCertInfo = Functions.selectCert();
                        if (currentCertInfo == null || currentCertInfo.getCertBO() == null) {
                            response.setError(ObjectError.NON_SELECT_CERT);
                            return response;
                        }
                    }

                    // A null key means the reason (cancel, wrong PIN, locked or removed token and
                    // so on) is already set on response, which is returned unchanged.
                    KeyStore.PrivateKeyEntry key = GetPrivateKeyEntry(response, currentCertInfo, pkcs11SecureDict);
                    if(key == null)
                        return response;

                    // A Cipher is used instead of Signature because the input is already a digest:
                    // Signature would hash it again, while PKCS1Padding in encrypt mode with a
                    // private key signs the given DigestInfo block directly.
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, key.getPrivateKey());

                    // The block is the prefix followed by the hash; together with the padding it
                    // must fit the RSA key's modulus, otherwise doFinal throws and the catch
                    // reports SIGN_HASH_BASE64_ERROR.
                    byte[] digestInfoValue = ArrayUtils.addAll(digestInfoPrefix, hash);
                    byte[] sigBytes = cipher.doFinal(digestInfoValue);

                    try {
                        String signatureBase64 = CommonUtils.encodeBase64(sigBytes);
                        response.setSignatureBase64(signatureBase64);
                        response.setError(null);
                        return response;
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                        return response;
                    }
                } catch (Exception e) {
                    logger.error("signHash ERROR: " + e.getMessage(), e);
                    response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                    return response;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                return response;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    // Signs raw data with the signature algorithm matching the requested hash algorithm.
    @RequestMapping(value = "/signData", method = { RequestMethod.GET, RequestMethod.POST })
    public static ObjectResponse signData(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        // Same certificate and PIN flow as signHash, but the Signature engine hashes the data
        // itself, so the caller sends the raw bytes rather than a digest.
        if(!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();

        ObjectResponse response = new ObjectResponse();
        try {
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (objectRequest == null
                    || objectRequest.getDataBase64() == null) {
                response.setError(ObjectError.DATA_BASE64_NULL);
                return response;
            }

            byte[] data = null;
            try {
                // Spaces are mapped back to '+' for the same URL form decoding reason as in
                // signHash.
                data = CommonUtils.decodeBase64(objectRequest.getDataBase64().replace(" ", "+"));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.setError(ObjectError.DATA_BASE64_INVALID);
                return response;
            }

            ObjectError resultValidateHashAlg = validateHashAlg(objectRequest);
            if(resultValidateHashAlg != null) {
                response.setError(resultValidateHashAlg);
                return response;
            }

            // getAlgorithmSignHash produces a name for every input, defaulting to SHA1withRSA, so
            // this null check only catches its exception path.
            String signatureAlgorithm = getAlgorithmSignHash(objectRequest.getHashAlg());
            if(signatureAlgorithm == null) {
                response.setError(ObjectError.HASH_ALG_INVALID);
                return response;
            }
            Map<String, Pkcs11Secure> pkcs11SecureDict = GetPkcs11Secure(objectRequest);
            if(pkcs11SecureDict == null) {
                pkcs11SecureDict = new ConcurrentHashMap<String, Pkcs11Secure>();
            }

            try {
                CertInfo currentCertInfo = null;
                try {
                    if (objectRequest.getSerialNumber() != null && !objectRequest.getSerialNumber().trim().isEmpty()) {
                        try {
                            currentCertInfo = getCertBySerial(objectRequest.getSerialNumber());
                            logger.info(currentCertInfo);
                            if(currentCertInfo == null || currentCertInfo.getCertBO() == null) {
                                currentCertInfo = selectCert(objectRequest.getSerialNumber());
                                if(currentCertInfo == null || currentCertInfo.getCertBO() == null) {
                                    response.setError(ObjectError.NOT_FOUND_CERT);
                                    return response;
                                }
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            response.setError(ObjectError.GET_CERT_FAILER);
                            return response;
                        }
                    } else { //Tự cắm USB-Token (Ký bằng hàm chọn chứng thư số)
                        currentCertInfo = Functions.selectCert();
                        if (currentCertInfo == null || currentCertInfo.getCertBO() == null) {
                            response.setError(ObjectError.NON_SELECT_CERT);
                            return response;
                        }
                    }

                    KeyStore.PrivateKeyEntry key = GetPrivateKeyEntry(response, currentCertInfo, pkcs11SecureDict);
                    if(key == null)
                        return response;

                    //Ký dữ liệu
                    Signature signature = Signature.getInstance(signatureAlgorithm);
                    signature.initSign(key.getPrivateKey());
                    signature.update(data);
                    byte[] sigBytes = signature.sign();

                    // Trả kết quả về
                    try {
                        String signatureBase64 = CommonUtils.encodeBase64(sigBytes);
                        response.setSignatureBase64(signatureBase64);
                        response.setError(null);
                        return response;
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                        return response;
                    }
                } catch (Exception e) {
                    logger.error("signHash ERROR: " + e.getMessage(), e);
                    response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                    return response;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.setError(ObjectError.SIGN_DATA_BASE64_ERROR);
                return response;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }



    /**
     * Loads the user's config.json from the per-user folder under SYSTEM_CONFIG_PATH, or the
     * default file when userId is blank or that file is absent. Unknown JSON properties are
     * ignored; an empty file or any read or parse failure yields a fresh ConfigSystem, so callers
     * always receive a non-null object.
     */
    private static ConfigSystem readConfig(String userId){
        try {
            String configFilePath = null;
            if (userId != null && userId.trim().length() != 0) {
                configFilePath = Constants.SYSTEM_CONFIG_PATH + Constants.FILE_SEPARATOR + userId + Constants.FILE_SEPARATOR + "config.json";
            }
            if (configFilePath == null || (!(new File(configFilePath)).exists())) {
                configFilePath = Constants.SYSTEM_CONFIG_PATH_DEFAULT;
            }
            String configSystemString = FileUtils.readFile(configFilePath);
            if (configSystemString != null && configSystemString.length() != 0) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                // Ignoring unknown properties lets a config file carrying fields this ConfigSystem
                // class does not declare still load.
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                ConfigSystem result = mapper.readValue(configSystemString, ConfigSystem.class);
                if (result != null)
                    return result;
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
        return new ConfigSystem();
    }

    /**
     * Suggests positions for additional signatures from text in the PDF. Lines containing "./."
     * but not "../." get a point at endY + 5, with x scaled to the length of the line's text, and
     * each "Nơi nhận:" line gets a point centred on the page at startY + 6. With no match it falls
     * back to the centre of the last page at y = 100.
     */
    public static List<Position> getPositionExtraSignatureList(PdfReader pdfReader){
        List<Position> result = new ArrayList<>();

        // A null reader gives null here, while getPageSizeList returns an empty list for the same
        // input.
        if (pdfReader == null)
            return null;

        // "./." matches are collected first, so their points come before the "Nơi nhận:" points in
        // the returned list.
        List<TextLocation> textPositionList = PdfUtils.searchText(pdfReader, "./.");
        if(textPositionList != null && textPositionList.size() != 0) {
            for (TextLocation position : textPositionList) {
                if(position != null && position.Text != null && !position.Text.contains("../.")) {
                    Rectangle pagesize = pdfReader.getPageSize(position.numberPageSign);
                    float x;
                    // x grows with text length up to 85 characters and caps at 90% of the page
                    // width. Example: on a page 595 units wide, a 42-character line gives 595 ×
                    // 0.9 × 42 / 85 ≈ 264.6, and any line longer than 85 characters gives 535.5.
                    if (position.Text.length() > 85) {
                        x = pagesize.getWidth() * 0.9F;
                    } else {
                        x = pagesize.getWidth() * 0.9F * position.Text.length() / 85;
                    }
                    // Page numbers come from the search result and are 1-based, matching
                    // PdfReader.getPageSize.
                    Position signaturePosition = new Position(position.numberPageSign, x, position.endY + 5f);
                    result.add(signaturePosition);
                }
            }
        }
        textPositionList = PdfUtils.searchText(pdfReader, "Nơi nhận:");
        if(textPositionList != null && textPositionList.size() != 0){
            for(TextLocation position : textPositionList){
                Rectangle pagesize = pdfReader.getPageSize(position.numberPageSign);
                Position signaturePosition = new Position(position.numberPageSign, pagesize.getWidth()/2, position.startY + 6f);
                result.add(signaturePosition);
            }
        }

        // The fallback places one point on the last page, horizontally centred, 100 units up from
        // the bottom in PDF coordinates.
        if(result.size() == 0){
            Rectangle pagesize = pdfReader.getPageSize(pdfReader.getNumberOfPages());
            Position signaturePosition = new Position(pdfReader.getNumberOfPages(), pagesize.getWidth()/2, 100f);
            result.add(signaturePosition);
        }
        return result;
    }
    /**
     * Suggests positions for the main signature, listing "Nơi nhận:" matches first and then "./."
     * lines, all at 11/20 of the page width; y is startY − 12 for "Nơi nhận:" and startY − 30 for
     * "./.". Example: a 595-wide page gives x = 11 × 595 / 20 = 327.25. Without matches the
     * last-page fallback is the same as in the extra list.
     */
    public static List<Position> getPositionMainSignatureList(PdfReader pdfReader){
        List<Position> result = new ArrayList<>();

        if (pdfReader == null)
            return null;
        List<TextLocation> textPositionList = PdfUtils.searchText(pdfReader, "Nơi nhận:");
        if(textPositionList != null && textPositionList.size() != 0) {
            for (TextLocation position : textPositionList) {
                Rectangle pagesize = pdfReader.getPageSize(position.numberPageSign);
                Position signaturePosition = new Position(position.numberPageSign, 11 * pagesize.getWidth() / 20, position.startY - 12f);
                result.add(signaturePosition);
            }
        }
        textPositionList = PdfUtils.searchText(pdfReader, "./.");
        if (textPositionList != null && textPositionList.size() != 0) {
            for (TextLocation position : textPositionList) {
                if (position != null && position.Text != null && !position.Text.contains("../.")) {
                    Rectangle pagesize = pdfReader.getPageSize(position.numberPageSign);
                    Position signaturePosition = new Position(position.numberPageSign, 11 * pagesize.getWidth() / 20, position.startY - 30f);
                    result.add(signaturePosition);
                }
            }
        }

        if(result.size() == 0){
            Rectangle pagesize = pdfReader.getPageSize(pdfReader.getNumberOfPages());
            Position signaturePosition = new Position(pdfReader.getNumberOfPages(), 1 * pagesize.getWidth() / 2, 100f);
            result.add(signaturePosition);
        }
        return result;
    }

    /**
     * Returns the widest page of the document, or -1 for a null reader; pages are scanned 1..n
     * because PdfReader numbers pages from 1.
     */
    public static float getMaxWidthPage(PdfReader pdfReader){

        if (pdfReader == null)
            return -1;
        float maxWidth = -1;
        for(int numberPage = 1; numberPage <= pdfReader.getNumberOfPages(); numberPage++) {
            Rectangle pagesize = pdfReader.getPageSize(numberPage);
            if(maxWidth < pagesize.getWidth())
                maxWidth = pagesize.getWidth();
        }
        return maxWidth;
    }

    /**
     * Returns one width and height pair per page in page order, and an empty list for a null
     * reader.
     */
    public static List<PageSize> getPageSizeList(PdfReader pdfReader){
        List<PageSize> result = new ArrayList<>();
        if (pdfReader == null)
            return result;
        for(int numberPage = 1; numberPage <= pdfReader.getNumberOfPages(); numberPage++) {
            Rectangle pagesize = pdfReader.getPageSize(numberPage);
            result.add(new PageSize(pagesize.getWidth(), pagesize.getHeight()));
        }
        return result;
    }


    /**
     * Helper with no mapping of its own that decodes a PDF upload, writes it to a temporary file
     * and returns suggested main and extra signature positions together with the widest page
     * width.
     */
    public static ObjectResponse getPositionSignatureListOfPdf(ObjectRequest objectRequest) {
        ObjectResponse response = new ObjectResponse();
        try {
            //<editor-fold desc="1. Kiem tra tham so dau vao">
            // Kiem tra sessionId input
            if (!checkSessionIDValid(objectRequest)) {
                response.error = ObjectError.SESSION_ID_INVALID;
                return response;
            }
            // Kiem tra fileBase64 input
            if (!checkFileBase64Valid(objectRequest)) {
                response.error = ObjectError.FILE_BASE64_NULL;
                return response;
            }
            //</editor-fold desc="1. Kiem tra tham so dau vao">

            //<editor-fold desc="2. Decode file byte[] tu file input">
            byte[] fileByteArray = null;
            try {
                // Spaces are mapped back to '+' before decoding, as in signHash.
                fileByteArray = CommonUtils.decodeBase64(objectRequest.getFileBase64().replace(" ", "+"));
            } catch (Exception e) {
                // Khong doc duoc file
                logger.error(e.getMessage(), e);
                response.error = ObjectError.FILE_BASE64_INVALID;
                return response;
            }

            // Khong doc duoc file input
            if (fileByteArray == null || fileByteArray.length == 0) {
                response.error = ObjectError.FILE_BASE64_INVALID;
                return response;
            }
            //</editor-fold>

            //<editor-fold desc="3. Tao file input">
            String inputFile = FileUtils.generateTempFile();
            try {
                // Ghi file input
                if (!FileUtils.writeFile(inputFile, fileByteArray)) {
                    response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
                    return response;
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
                return response;
            }
            //</editor-fold>

            try {
                //<editor-fold desc="4. Kiem tra file input">
                if (inputFile == null) {
                    response.error = ObjectError.NON_SELECT_FILE;
                    return response;
                }
                if (!new File(inputFile).exists()) {
                    response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
                    return response;
                }
                //</editor-fold>
                //<editor-fold desc="5. Doc vi tri chu ky tu file pdf Input">
                PdfReader reader = null;
                try {
                    // The reader is closed in the inner finally, before the outer finally deletes
                    // the file it reads.
                    reader = new PdfReader(inputFile);
                    response.positionExtraSignatureList = getPositionExtraSignatureList(reader);
                    response.positionMainSignatureList = getPositionMainSignatureList(reader);
                    response.maxWidthPage = getMaxWidthPage(reader);
                } finally {
                    if (reader != null) reader.close();
                }
                //</editor-fold desc="5. Doc vi tri chu ky tu file pdf Input">
                return response;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.CONVERT_FILE_ERROR;
                return response;
            } finally {
                // Once the write has succeeded, the temporary copy is deleted whether the
                // positions were read or reading failed.
                FileUtils.deleteFile(inputFile);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.error = ObjectError.PROCESS_ERROR;
            return response;
        }

    }

    /**
     * Decides whether a PDF's signatures are acceptable. PdfUtils.verify returns null for an
     * unreadable file and an empty list for an unsigned one, which passes only when
     * isAllowFileNotContainSignature is set. Otherwise each signature is recorded, and a modified
     * document, or a certificate that is invalid for any reason other than expiry alone while the
     * signing time was valid, makes the file invalid and adds the reasons.
     */
    public static VerifyFileResult verifyFilePdf(String inputFile, boolean useOcspVerifyCert, ConfigConnectNetwork configConnectNetwork, boolean isAllowFileNotContainSignature) {
        VerifyFileResult verifyFileResult = new VerifyFileResult();
        verifyFileResult.isValid = false;
        try {
            // PDF Signature Verify
            List<Verifier> verifiers = PdfUtils.verify(inputFile, useOcspVerifyCert);
            // A null list means the file could not be verified at all and is reported with
            // FILE_VERIFY_INVALID.
            if (verifiers == null) {
                logger.error("File cần xác thực không hợp lệ");
                verifyFileResult.addReason(InvalidReason.FILE_VERIFY_INVALID);
                return verifyFileResult;
            }
            if (verifiers.size() == 0) {
                if (isAllowFileNotContainSignature) {// Cho phep file khong co chu ky so
                    verifyFileResult.isValid = true;
                    return verifyFileResult;
                } else {
                    logger.error("File đã được chọn không tìm thấy chữ ký số");
                    verifyFileResult.addReason(InvalidReason.FILE_NOT_FOUND_SIGNATURE);
                    return verifyFileResult;
                }
            }
            boolean fileStatus = true;
            // Signatures are visited from the last in the list to the first, so
            // verifySignatureBOList holds them in the reverse of PdfUtils.verify's order.
            for (int i = verifiers.size(); i > 0; i--) {
                Verifier verify = verifiers.get(i - 1);
                if (verify != null) {
                    verifyFileResult.verifySignatureBOList.add(new VerifySignatureBO(verify));
                    // A modified signature invalidates the file but does not stop the loop, so the
                    // details and reasons of every signature are still collected.
                    if (verify.modified) {
                        fileStatus = false;
                        verifyFileResult.addReason(InvalidReason.FILE_HAS_INVALID_SIGNATURE);
                    }
                    if (!verify.validOfCert) {
                        boolean isCertExpiredButValidInSigningTime = false;
                        // Case certificate expired hoac chua hieu luc_ nhung signing time van hop le
                        if (verify.invalidReasonList != null && verify.invalidReasonList.size() == 1) {
                            InvalidReason invalidReason = verify.invalidReasonList.get(0);
                            if (invalidReason != null && InvalidReason.CERT_EXPIRATION_INVALID_BUT_VALID_IN_SIGNING_TIME.Status.equals(invalidReason.Status)) {
                                isCertExpiredButValidInSigningTime = true;
                            }
                        }
                        if (!isCertExpiredButValidInSigningTime) {
                            fileStatus = false;
                            // File có cert không hợp lệ
                            if (verify.invalidReasonList != null && verify.invalidReasonList.size() > 0) {
                                for (InvalidReason invalidReason : verify.invalidReasonList) {
                                    verifyFileResult.addReason(invalidReason);
                                }
                            } else {
                                // An invalid certificate without listed reasons still records the
                                // generic FILE_HAS_INVALID_CERTIFICATE.
                                verifyFileResult.addReason(InvalidReason.FILE_HAS_INVALID_CERTIFICATE);
                            }
                        }
                    }
                }
            }
            // fileStatus starts true and only the two failure cases above clear it, so a file
            // whose signatures all pass is valid even when some Verifier entries were null.
            if (fileStatus) {
                logger.info("Ket qua verify: Hợp lệ");
                verifyFileResult.isValid = true;
            } else {
                logger.error("Ket qua verify: Không hợp lệ");
            }
        } catch (Exception ex) {
            // An exception keeps isValid false and adds VERIFY_FILE_ERROR to whatever reasons were
            // gathered before it.
            logger.error("Có lỗi xảy ra\n" + ex.getMessage(), ex);
            verifyFileResult.addReason(InvalidReason.VERIFY_FILE_ERROR);
        }
        return verifyFileResult;
    }

    // Get Captcha
    @RequestMapping(value = "/getCaptcha", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse getCaptcha(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        //<editor-fold desc="1. Validate request for Security">
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        //</editor-fold desc="1. Validate request for Security">

        ObjectResponse response = new ObjectResponse();
        try {
            //<editor-fold desc="2. Check Validate">
            //<editor-fold desc="2.1 Check Session Id Valid">
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            //</editor-fold desc="2.1 Check Session Id Valid">
            //</editor-fold desc="2. Check Validate">
            //<editor-fold desc="3. Tao captcha">
            try {
                // A five-character code is stored in the shared captchaCode and drawn into a 400 ×
                // 100 image returned as Base64; changeMySignPassword checks against the stored
                // value, so only the most recently issued code is accepted.
                captchaCode = Utils.generateCaptchaCode(5);
                response.captcha = Utils.generateCaptchaImageBase64(captchaCode, 400, 100);
                return response;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.setError(ObjectError.GET_CERT_FAILER);
                return response;
            }
            //</editor-fold desc="3. Tao captcha">
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    // Gui OTP theo yeu cau dat lai mat khau
    @RequestMapping(value = "/sendOtpForgetPass", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse sendOtpForgetPass(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        //<editor-fold desc="1. Validate request for Security">
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        //</editor-fold desc="1. Validate request for Security">

        ObjectResponse response = new ObjectResponse();
        try {
            //<editor-fold desc="2. Check Validate">
            //<editor-fold desc="2.1 Check Session Id Valid">
            if (!checkSessionIDValid(objectRequest)) {
                // Unlike the later account endpoints this one needs no login token, so the config
                // file is chosen by the requested userId.
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            //</editor-fold desc="2.1 Check Session Id Valid">
            //<editor-fold desc="2.2 Kiem tra user id Valid">
            if (!checkUserIdValid(objectRequest)) {
                response.setError(ObjectError.USER_ID_INVALID);
                return response;
            }
            //</editor-fold desc="2.2 Kiem tra user id Valid">
            //</editor-fold desc="2. Check Validate">
            //<editor-fold desc="3. Start connect">
            try {
                //<editor-fold desc="Read Config">
                ConfigSystem configSystem = readConfig(objectRequest.userId);
                //</editor-fold desc="Read Config">

                //<editor-fold desc="3.1 Gui OTP">
                String defineMySignUrl = "https://remotesigning.example:8778";
                //Goi API gui lai OTP theo yeu cau
                SendOtpForResetPassResponseBO sendOtpForResetPassResult = MySignApi.sendOtpForResetPass(defineMySignUrl, objectRequest.userId, objectRequest.timeout, configSystem.configConnectNetwork);
                // On success the service's data becomes otpToken in the reply. A null reply gives
                // SEND_OTP_FOR_RESET_PASS_ERROR, and a reply with success false is mapped through
                // parseErrorCode.
                if (sendOtpForResetPassResult == null) {
                    response.setError(ObjectError.SEND_OTP_FOR_RESET_PASS_ERROR);
                    return response;
                } else if (!sendOtpForResetPassResult.success) {
                    logger.error("ERROR: Get sendOtpForResetPass: " + "\nError: " + sendOtpForResetPassResult.message + "\nError: " + sendOtpForResetPassResult.code);
                    // parseErrorCode turns the service's code and message into a local
                    // ObjectError; null means there is no mapping, so the endpoint's own generic
                    // error is used instead. The same pattern follows each account-service call in
                    // this class.
                    ObjectError error = MySignApi.parseErrorCode(sendOtpForResetPassResult.code, sendOtpForResetPassResult.message);
                    if (error != null) {
                        response.setError(error);
                        return response;
                    } else {
                        response.setError(ObjectError.SEND_OTP_FOR_RESET_PASS_ERROR);
                        return response;
                    }
                } else {
                    //Gui thanh cong
                    response.otpToken = sendOtpForResetPassResult.data;
                    return response;
                }
                //</editor-fold desc="3.1 Gui OTP">

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.setError(ObjectError.SEND_OTP_FOR_RESET_PASS_ERROR);
                return response;
            }
            //</editor-fold desc="3. Start connect">
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    // Dat lai mat khau
    @RequestMapping(value = "/resetMySignPassword", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse resetMySignPassword(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        //<editor-fold desc="1. Validate request for Security">
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        //</editor-fold desc="1. Validate request for Security">

        ObjectResponse response = new ObjectResponse();
        try {
            //<editor-fold desc="2. Check Validate">
            //<editor-fold desc="2.1 Check Session Id Valid">
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            //</editor-fold desc="2.1 Check Session Id Valid">
            //<editor-fold desc="2.2 Kiem tra user id Valid">
            if (!checkUserIdValid(objectRequest)) {
                response.setError(ObjectError.USER_ID_INVALID);
                return response;
            }
            //</editor-fold desc="2.2 Kiem tra user id Valid">
            //<editor-fold desc="2.3 Kiem tra password Valid">
            if (!checkPasswordNewValid(objectRequest)) {
                response.setError(ObjectError.PASSWORD_NEW_INVALID);
                return response;
            }
            //</editor-fold desc="2.3 Kiem tra password Valid">
            //<editor-fold desc="2.4 Kiem tra OTP Valid">
            if (!checkOtpValid(objectRequest)) {
                response.setError(ObjectError.OTP_INVALID);
                return response;
            }
            //</editor-fold desc="2.4 Kiem tra OTP Valid">
            //</editor-fold desc="2. Check Validate">
            //<editor-fold desc="3. Start connect">
            try {
                //<editor-fold desc="Read Config">
                ConfigSystem configSystem = readConfig(objectRequest.userId);
                //</editor-fold desc="Read Config">

                //<editor-fold desc="3.1 Dat lai mat khau">
                String defineMySignUrl = "https://remotesigning.example:8778";
                // The new password is sent as typed while the OTP is trimmed first; as there is no
                // login token here, the config is read by the requested userId.
                MySignApiResponseBO result = MySignApi.resetPass(defineMySignUrl, objectRequest.userId, objectRequest.passNew, objectRequest.otp.trim(), objectRequest.timeout, configSystem.configConnectNetwork);
                if (result == null) {
                    response.setError(ObjectError.CHANGE_PASS_ERROR);
                    return response;
                } else if (!result.success) {
                    logger.error("ERROR resetMySignPassword: " + "\nError: " + result.message + "\nError: " + result.code);
                    ObjectError error = MySignApi.parseErrorCode(result.code, result.message);
                    if (error != null) {
                        response.setError(error);
                        return response;
                    } else {
                        response.setError(ObjectError.CHANGE_PASS_ERROR);
                        return response;
                    }
                } else {
                    //Dat lai thanh cong
                    return response;
                }
                //</editor-fold desc="3.1 Dat lai mat khau">
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.setError(ObjectError.CHANGE_PASS_ERROR);
                return response;
            }
            //</editor-fold desc="3. Start connect">
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Logs in with user id and password, then fetches user info and the credential list with the
     * new access token, each step needing the previous one to succeed. The reply carries both
     * tokens with their expiry times, the user info and one CredentialInfo per credential.
     */
    @RequestMapping(value = "/loginMySignByPassword", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse loginMySignByPassword(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        //<editor-fold desc="1. Validate request for Security">
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        //</editor-fold desc="1. Validate request for Security">

        ObjectResponse response = new ObjectResponse();
        try {
            //<editor-fold desc="2. Check Validate">
            //<editor-fold desc="2.1 Check Session Id Valid">
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            //</editor-fold desc="2.1 Check Session Id Valid">
            //<editor-fold desc="2.2 Kiem tra user id Valid">
            if (!checkUserIdValid(objectRequest)) {
                response.setError(ObjectError.USER_ID_INVALID);
                return response;
            }
            //</editor-fold desc="2.2 Kiem tra user id Valid">
            //<editor-fold desc="2.3 Kiem tra password Valid">
            if (!checkPasswordValid(objectRequest)) {
                response.setError(ObjectError.PASSWORD_INVALID);
                return response;
            }
            //</editor-fold desc="2.3 Kiem tra password Valid">
            //</editor-fold desc="2. Check Validate">
            //<editor-fold desc="3. Start connect">
            try {
                //<editor-fold desc="Read Config">
                ConfigSystem configSystem = readConfig(objectRequest.userId);
                //</editor-fold desc="Read Config">

                String defineMySignUrl = "https://remotesigning.example:8778";
                //<editor-fold desc="3.1 Dang nhap MySign Password">
                LoginMySignApiResponseBO loginMySignApiResponceBO = MySignApi.login(defineMySignUrl, objectRequest.userId, objectRequest.password, "MySign-Desktop", "MySign-Desktop", "android", objectRequest.timeout, configSystem.configConnectNetwork);
                if (loginMySignApiResponceBO == null) {
                    response.setError(ObjectError.MYSIGN_LOGIN_ERROR);
                    return response;
                } else if (!loginMySignApiResponceBO.success) {
                    logger.error("ERROR: loginMySignApiResponceBO: " + "\nError: " + loginMySignApiResponceBO.message + "\nError: " + loginMySignApiResponceBO.code);
                    ObjectError error = MySignApi.parseErrorCode(loginMySignApiResponceBO.code, loginMySignApiResponceBO.message);
                    if (error != null) {
                        response.setError(error);
                        return response;
                    } else {
                        response.setError(ObjectError.MYSIGN_LOGIN_ERROR);
                        return response;
                    }
                } else {
                    //Dang nhap thanh cong
                    //lay login token
                    if (loginMySignApiResponceBO.data == null || loginMySignApiResponceBO.data.accessToken == null) {
                        response.setError(ObjectError.MYSIGN_LOGIN_ERROR);
                        return response;
                    }
                    //Login access token
                    AccesTokenBO login_access_token = MySignApi.DecodeJwtToken(loginMySignApiResponceBO.data.accessToken);
                    response.login_access_token = loginMySignApiResponceBO.data.accessToken;
                    // exp is in seconds, as the expiry checks elsewhere compare it with
                    // milliseconds divided by 1000, so it is multiplied by 1000.0 to give the
                    // client a millisecond timestamp. Example: an exp of 3600 becomes 3,600,000.0.
                    response.login_access_token_expire_time = login_access_token.exp * 1000.0;
                    //Login refresh token
                    AccesTokenBO login_refresh_token = MySignApi.DecodeJwtToken(loginMySignApiResponceBO.data.refreshToken);
                    response.login_refresh_token = loginMySignApiResponceBO.data.refreshToken;
                    response.login_refresh_token_expire_time = login_refresh_token.exp * 1000.0;

                    //</editor-fold desc="3.1 Dang nhap MySign Password">
                    //<editor-fold desc="3.2 Lay thong tin User">
                    GetUserInfoResponseBO getUserInfoResponseBO = MySignApi.getUserInfo(defineMySignUrl, loginMySignApiResponceBO.data.accessToken, objectRequest.timeout, configSystem.configConnectNetwork);
                    if (getUserInfoResponseBO == null) {
                        response.setError(ObjectError.MYSIGN_LOGIN_GET_USER_INFO_ERROR);
                        return response;
                    } else if (!getUserInfoResponseBO.success) {
                        logger.error("ERROR: Get getUserInfoResponseBO: " + "\nError: " + getUserInfoResponseBO.message + "\nError: " + getUserInfoResponseBO.code);
                        ObjectError error = MySignApi.parseErrorCode(getUserInfoResponseBO.code, getUserInfoResponseBO.message);
                        if (error != null) {
                            response.setError(error);
                            return response;
                        } else {
                            response.setError(ObjectError.MYSIGN_LOGIN_GET_USER_INFO_ERROR);
                            return response;
                        }
                    } else {
                        //Lay thong tin nguoi dung thanh cong
                        if (getUserInfoResponseBO.data == null || getUserInfoResponseBO.data.userId == null) {
                            // A successful reply without data or a user id still counts as
                            // failure, since the customer info below is built from that data.
                            response.setError(ObjectError.MYSIGN_LOGIN_GET_USER_INFO_ERROR);
                            return response;
                        }

                        CustomerInfo customerInfo = new CustomerInfo();
                        customerInfo.userInfoBO = getUserInfoResponseBO.data;
                        //</editor-fold desc="3.2 Lay thong tin User">
                        //<editor-fold desc="3.3 Lay danh sach cert">
                        boolean useOcspVerifyCert = false;
                        // The flag chosen here is handed to CertInfo.getCertBO for every
                        // credential's certificate below.
                        if (configSystem != null && configSystem.configCA != null && configSystem.configCA.useVaVerifyCert && configSystem.configCA.useOcspVerifyCert) {
                            useOcspVerifyCert = true;
                        }
                        // Xu ly tra ve danh sach cert neu lay duoc ve
                        GetCertListResponseBO getCertListResponseBO = MySignApi.getCertList(defineMySignUrl, loginMySignApiResponceBO.data.accessToken, objectRequest.timeout, configSystem.configConnectNetwork);
                        // A null reply from the credential list call is reported as
                        // GET_CREDENTIALS_LIST_ERROR even though the login itself succeeded, and
                        // the tokens already set on response stay in the reply.
                        if (getCertListResponseBO == null) {
                            response.setError(ObjectError.GET_CREDENTIALS_LIST_ERROR);
                            return response;
                        } else if (!getCertListResponseBO.success) {
                            logger.error("ERROR: getCertList: " + "\nError: " + getCertListResponseBO.message + "\nError: " + getCertListResponseBO.code);
                            ObjectError error = MySignApi.parseErrorCode(getCertListResponseBO.code, getCertListResponseBO.message);
                            if (error != null) {
                                response.setError(error);
                                return response;
                            } else {
                                response.setError(ObjectError.GET_CREDENTIALS_LIST_ERROR);
                                return response;
                            }
                        } else {
                            //Lay list cert thanh cong
                            if (getCertListResponseBO.data != null) {
                                List<CredentialInfo> credentialInfoList = new ArrayList<>();
                                // Each credential keeps its id and status; its certificate, when
                                // the list is non-empty, is the first entry parsed into a Cert. A
                                // credential without certificates is still listed with cert left
                                // null.
                                for (CertInfoBO item : getCertListResponseBO.data) {
                                    CredentialInfo credentialInfo = new CredentialInfo();
                                    credentialInfo.credential_id = item.credentialID;
                                    credentialInfo.description = "";
                                    credentialInfo.status = item.status;
                                    if (item.certificates != null && item.certificates.size() != 0) {
                                        credentialInfo.cert = CertInfo.getCertBO(CertUtils.getX509Cert(item.certificates.get(0)), useOcspVerifyCert);
                                    }
                                    credentialInfoList.add(credentialInfo);

                                }
                                // customerInfo.userId echoes the requested id as typed, not the id
                                // reported in the service's user info.
                                customerInfo.userId = objectRequest.userId;
                                customerInfo.credentialInfoList = credentialInfoList;
                                response.customerInfo = customerInfo;
                                return response;
                            } else {
                                response.setError(ObjectError.GET_CREDENTIALS_LIST_ERROR);
                                return response;
                            }
                        }
                        //</editor-fold desc="3.3 Lay danh sach cert">
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.setError(ObjectError.MYSIGN_LOGIN_ERROR);
                return response;
            }
            //</editor-fold desc="3. Start connect">
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Exchanges the refresh token for new access and refresh tokens. The current access token must
     * still be unexpired, because its exp is checked and its sub selects the config file, so a
     * client has to refresh before the access token's exp passes.
     */
    @RequestMapping(value = "/refreshLoginToken", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse refreshLoginToken(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        //<editor-fold desc="1. Validate request for Security">
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        //</editor-fold desc="1. Validate request for Security">
        ObjectResponse response = new ObjectResponse();
        try {
            //<editor-fold desc="2. Check Validate">
            //<editor-fold desc="2.1 Check Session Id Valid">
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            //</editor-fold desc="2.1 Check Session Id Valid">
            //<editor-fold desc="2.2 Kiem tra login refresh token">
            if (!checkLoginRefreshTokenValid(objectRequest)) {
                response.error = ObjectError.REFRESH_TOKEN_INVALID;
                return response;
            }
            //</editor-fold desc="2.2 Kiem tra login refresh token">
            //<editor-fold desc="2.3 Kiem tra login access token">
            if (!checkLoginAccessTokenValid(objectRequest)) {
                response.error = ObjectError.ACCESS_TOKEN_INVALID;
                return response;
            }
            //</editor-fold desc="2.3 Kiem tra login access token">
            //<editor-fold desc="2.4 Kiem tra het han login token">
            AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
            Date now = new Date();
            // exp is in seconds, so it is compared with the current millisecond time divided by
            // 1000; the test is strictly less-than, so a token whose exp equals the current second
            // still passes.
            if (login_access_token_current.exp < (now.getTime() / 1000)) {
                response.error = ObjectError.SESSION_EXPIRED;
                return response;
            }
            //</editor-fold desc="2.4 Kiem tra het han login token">

            //</editor-fold desc="2. Check Validate">
            //<editor-fold desc="3. Start connect">
            try {
                //<editor-fold desc="Read Config">
                ConfigSystem configSystem = readConfig(login_access_token_current.sub);
                //</editor-fold desc="Read Config">

                //<editor-fold desc="3.1 Dang nhap MySign Refresh token">
                String defineMySignUrl = "https://remotesigning.example:8778";
                // Only the refresh token is sent; the reply is handled like a password login but
                // without the user-info and credential steps.
                LoginMySignApiResponseBO loginMySignApiResponceBO = MySignApi.refreshLoginToken(defineMySignUrl, objectRequest.loginRefreshToken, "MySign-Desktop", objectRequest.timeout, configSystem.configConnectNetwork);
                if (loginMySignApiResponceBO == null) {
                    response.error = ObjectError.REFRESH_LOGIN_TOKEN_ERROR;
                    return response;
                } else if (!loginMySignApiResponceBO.success) {
                    logger.error("ERROR: loginMySignApiResponceBO: " + "\nError: " + loginMySignApiResponceBO.message + "\nError: " + loginMySignApiResponceBO.code);
                    ObjectError error = MySignApi.parseErrorCode(loginMySignApiResponceBO.code, loginMySignApiResponceBO.message);
                    if (error != null) {
                        response.error = error;
                        return response;
                    } else {
                        response.error = ObjectError.REFRESH_LOGIN_TOKEN_ERROR;
                        return response;
                    }
                } else {
                    //Dang nhap thanh cong
                    //lay login token
                    if (loginMySignApiResponceBO.data == null || loginMySignApiResponceBO.data.accessToken == null) {
                        response.error = ObjectError.REFRESH_LOGIN_TOKEN_ERROR;
                        return response;
                    }
                    //Login access token
                    AccesTokenBO login_access_token = MySignApi.DecodeJwtToken(loginMySignApiResponceBO.data.accessToken);
                    response.login_access_token = loginMySignApiResponceBO.data.accessToken;
                    response.login_access_token_expire_time = login_access_token.exp * 1000.0;
                    //Login refresh token
                    AccesTokenBO login_refresh_token = MySignApi.DecodeJwtToken(loginMySignApiResponceBO.data.refreshToken);
                    response.login_refresh_token = loginMySignApiResponceBO.data.refreshToken;
                    response.login_refresh_token_expire_time = login_refresh_token.exp * 1000.0;

                    return response;
                }
                //</editor-fold desc="3.1 Dang nhap MySign Refresh token">

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.REFRESH_LOGIN_TOKEN_ERROR;
                return response;
            }
            //</editor-fold desc="3. Start connect">
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }



  /**
   * Accepts userId only when, after normalisation, it resolves to a direct child of the config
   * folder, so it names exactly one per-user folder. Examples: "alice" passes; "../alice"
   * normalises to a sibling of the config folder and "a/b" to a grandchild, so both fail; an empty
   * id normalises to the config folder itself, whose parent is not the base, so it fails too. An
   * invalid path string fails through InvalidPathException.
   */
  private static boolean isConfigFolderName(String userId) {
    try {
      Path base =
          Paths.get(Constants.SYSTEM_CONFIG_PATH + Constants.FILE_SEPARATOR)
              .toAbsolutePath()
              .normalize();
      Path folder =
          Paths.get(Constants.SYSTEM_CONFIG_PATH + Constants.FILE_SEPARATOR + userId)
              .toAbsolutePath()
              .normalize();
      return base.equals(folder.getParent());
    } catch (InvalidPathException e) {
      return false;
    }
  }

  /**
   * Rebuilds the customer info from an existing access token: user info, then the credential list,
   * as loginMySignByPassword does after its login step. It needs a valid userId and an unexpired
   * token; the config comes from the token's sub, while customerInfo.userId echoes the requested
   * userId.
   */
  @RequestMapping(value = "/getCustInfo", method = {RequestMethod.GET, RequestMethod.POST})
  public static ObjectResponse getCustInfo(
      ObjectRequestSimple objectRequestSimple, HttpServletRequest httpServletRequest) {
    if (!isValidRequest(httpServletRequest)) {
      return null;
    }
    if (objectRequestSimple == null) {
      return null;
    }
    ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
    ObjectResponse response = new ObjectResponse();
    try {
      if (!checkSessionIDValid(objectRequest)) {
        response.setError(ObjectError.SESSION_ID_INVALID);
        return response;
      }
      if (!checkUserIdValid(objectRequest)) {
        response.error = ObjectError.USER_ID_INVALID;
        return response;
      }
      if (!checkLoginAccessTokenValid(objectRequest)) {
        response.error = ObjectError.ACCESS_TOKEN_INVALID;
        return response;
      }
      AccesTokenBO login_access_token_current =
          MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
      Date now = new Date();
      if (login_access_token_current.exp < now.getTime() / 1000) {
        response.error = ObjectError.SESSION_EXPIRED;
        return response;
      }
      try {
        // The config is chosen by the token's sub, so the network settings used are those of the
        // logged-in account rather than of the posted userId.
        ConfigSystem configSystem = readConfig(login_access_token_current.sub);
        String url = "https://remotesigning.example:8778";
        GetUserInfoResponseBO getUserInfoResponseBO =
            MySignApi.getUserInfo(
                url,
                objectRequest.loginAccessToken,
                objectRequest.timeout,
                configSystem.configConnectNetwork);
        if (getUserInfoResponseBO == null) {
          response.error = ObjectError.MYSIGN_LOGIN_GET_USER_INFO_ERROR;
          return response;
        }
        if (!getUserInfoResponseBO.success) {
          logger.error(
              "ERROR: Get getUserInfoResponseBO: \nError: "
                  + getUserInfoResponseBO.message
                  + "\nError: "
                  + getUserInfoResponseBO.code);
          ObjectError error =
              MySignApi.parseErrorCode(getUserInfoResponseBO.code, getUserInfoResponseBO.message);
          if (error != null) {
            response.error = error;
            return response;
          }
          response.error = ObjectError.MYSIGN_LOGIN_GET_USER_INFO_ERROR;
          return response;
        }
        if (getUserInfoResponseBO.data == null || getUserInfoResponseBO.data.userId == null) {
          response.error = ObjectError.MYSIGN_LOGIN_GET_USER_INFO_ERROR;
          return response;
        }
        CustomerInfo customerInfo = new CustomerInfo();
        customerInfo.userInfoBO = getUserInfoResponseBO.data;
        // OCSP checking applies only when VA verification is enabled as well
        boolean useOcspVerifyCert =
            configSystem != null && configSystem.configCA != null
                && configSystem.configCA.useVaVerifyCert && configSystem.configCA.useOcspVerifyCert;
        GetCertListResponseBO getCertListResponseBO =
            MySignApi.getCertList(
                url,
                objectRequest.loginAccessToken,
                objectRequest.timeout,
                configSystem.configConnectNetwork);
        if (getCertListResponseBO == null) {
          response.error = ObjectError.GET_CREDENTIALS_LIST_ERROR;
          return response;
        }
        if (!getCertListResponseBO.success) {
          logger.error(
              "ERROR: getCertList: \nError: "
                  + getCertListResponseBO.message
                  + "\nError: "
                  + getCertListResponseBO.code);
          ObjectError error =
              MySignApi.parseErrorCode(getCertListResponseBO.code, getCertListResponseBO.message);
          if (error != null) {
            response.error = error;
            return response;
          }
          response.error = ObjectError.GET_CREDENTIALS_LIST_ERROR;
          return response;
        }
        if (getCertListResponseBO.data == null) {
          response.error = ObjectError.GET_CREDENTIALS_LIST_ERROR;
          return response;
        }
        List<CredentialInfo> credentialInfoList = new ArrayList<>();

        for (CertInfoBO item : getCertListResponseBO.data) {
          CredentialInfo credentialInfo = new CredentialInfo();
          credentialInfo.credential_id = item.credentialID;
          credentialInfo.description = "";
          credentialInfo.status = item.status;
          if (item.certificates != null && item.certificates.size() != 0) {
            credentialInfo.cert =
                CertInfo.getCertBO(
                    CertUtils.getX509Cert(item.certificates.get(0)), useOcspVerifyCert);
          }
          credentialInfoList.add(credentialInfo);
        }

        customerInfo.userId = objectRequest.userId;
        customerInfo.credentialInfoList = credentialInfoList;
        response.customerInfo = customerInfo;
        return response;
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        response.error = ObjectError.MYSIGN_LOGIN_ERROR;
        return response;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      response.setError(ObjectError.PROCESS_ERROR);
    }
    return response;
  }

  /**
   * Changes the password of the logged-in account. Besides the token and both passwords it needs
   * the captcha from the last getCaptcha call, and these checks run before the token is decoded,
   * so a wrong captcha is reported even when the token has already expired.
   */
  @RequestMapping(
      value = "/changeMySignPassword",
      method = {RequestMethod.GET, RequestMethod.POST})
  public static ObjectResponse changeMySignPassword(
      ObjectRequestSimple objectRequestSimple, HttpServletRequest httpServletRequest) {
    if (!isValidRequest(httpServletRequest)) {
      return null;
    }
    if (objectRequestSimple == null) {
      return null;
    }
    ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
    ObjectResponse response = new ObjectResponse();
    try {
      if (!checkSessionIDValid(objectRequest)) {
        response.setError(ObjectError.SESSION_ID_INVALID);
        return response;
      }

      if (!checkLoginAccessTokenValid(objectRequest)) {
        response.error = ObjectError.ACCESS_TOKEN_INVALID;
        return response;
      }
      if (!checkPasswordNewValid(objectRequest)) {
        response.error = ObjectError.PASSWORD_NEW_INVALID;
        return response;
      }
      if (!checkPasswordOldValid(objectRequest)) {
        response.error = ObjectError.PASSWORD_OLD_INVALID;
        return response;
      }
      // checkCaptchaValid guards the trim; the comparison is exact and case-sensitive, and it
      // fails while captchaCode is still null, before any getCaptcha call.
      if (!checkCaptchaValid(objectRequest) || !objectRequest.captcha.trim().equals(captchaCode)) {
        response.error = ObjectError.CAPTCHA_INVALID;
        return response;
      }
      AccesTokenBO login_access_token_current =
          MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
      Date now = new Date();
      if (login_access_token_current.exp < now.getTime() / 1000) {
        response.error = ObjectError.SESSION_EXPIRED;
        return response;
      }

      try {
        ConfigSystem configSystem = readConfig(login_access_token_current.sub);
        String url = "https://remotesigning.example:8778";
        // Both passwords are sent as typed together with the access token; a null reply becomes
        // CHANGE_PASS_ERROR and a failed one goes through parseErrorCode.
        MySignApiResponseBO result =
            MySignApi.changePass(
                url,
                objectRequest.passOld,
                objectRequest.passNew,
                objectRequest.loginAccessToken,
                objectRequest.timeout,
                configSystem.configConnectNetwork);
        if (result == null) {
          response.error = ObjectError.CHANGE_PASS_ERROR;
          return response;
        }
        if (result.success) {
          return response;
        }
        logger.error(
            "ERROR changeMySignPassword: \nError: " + result.message + "\nError: " + result.code);
        ObjectError error = MySignApi.parseErrorCode(result.code, result.message);
        if (error != null) {
          response.error = error;
          return response;
        }
        response.error = ObjectError.CHANGE_PASS_ERROR;
        return response;
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        response.error = ObjectError.CHANGE_PASS_ERROR;
        return response;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      response.setError(ObjectError.PROCESS_ERROR);
    }
    return response;
  }

  /**
   * Returns the config for the token's user as a SystemConfig. It reads the user's own config.json
   * only when sub passes isConfigFolderName and that file exists, otherwise the default file, and
   * an empty file gives a default ConfigSystem.
   */
  @RequestMapping(
      value = "/getConfigSystem",
      method = {RequestMethod.GET, RequestMethod.POST})
  public static ObjectResponse getConfigSystem(
      ObjectRequestSimple objectRequestSimple, HttpServletRequest httpServletRequest) {
    if (!isValidRequest(httpServletRequest)) {
      return null;
    }
    if (objectRequestSimple == null) {
      return null;
    }
    ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
    ObjectResponse response = new ObjectResponse();
    try {
      if (!checkSessionIDValid(objectRequest)) {
        response.setError(ObjectError.SESSION_ID_INVALID);
        return response;
      }
      if (!checkLoginAccessTokenValid(objectRequest)) {
        response.error = ObjectError.ACCESS_TOKEN_INVALID;
        return response;
      }
      AccesTokenBO login_access_token_current =
          MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
      Date now = new Date();
      if (login_access_token_current.exp < now.getTime() / 1000) {
        response.error = ObjectError.SESSION_EXPIRED;
        return response;
      }
      try {
        String configFilePath = null;
        // sub becomes a path segment, so isConfigFolderName must accept it before it is joined
        // into the path; a rejected sub quietly falls back to the default file here, while
        // saveConfigSystem refuses it with an error.
        if (login_access_token_current.sub != null
            && login_access_token_current.sub.trim().length() != 0
            && isConfigFolderName(login_access_token_current.sub)) {
          configFilePath =
              Constants.SYSTEM_CONFIG_PATH
                  + Constants.FILE_SEPARATOR
                  + login_access_token_current.sub
                  + Constants.FILE_SEPARATOR
                  + "config.json";
        }

        if (configFilePath == null || !new File(configFilePath).exists()) {
          configFilePath = Constants.SYSTEM_CONFIG_PATH_DEFAULT;
        }

        String configSystemString = FileUtils.readFile(configFilePath);
        ConfigSystem result = null;
        if (configSystemString == null || configSystemString.length() == 0) {
          result = new ConfigSystem();
        } else {
          ObjectMapper mapper = new ObjectMapper();
          mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
          mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
          // Parsing ignores unknown properties as readConfig does, but a parse error here goes to
          // the inner catch instead of being replaced by defaults.
          result = mapper.readValue(configSystemString, ConfigSystem.class);
        }
        if (result == null) {
          response.configSystem = new SystemConfig();
        }
        response.configSystem = SystemConfig.convertToSystemConfig(result);
        return response;
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        response.error = ObjectError.GET_CERT_FAILER;
        return response;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      response.setError(ObjectError.PROCESS_ERROR);
    }
    return response;
  }

  /**
   * Saves a posted SystemConfig as the token user's config.json, or as the default file when the
   * token has a blank sub. The JSON is converted to ConfigSystem and re-encoded, then the file is
   * read back and returned, so the reply shows what was actually stored.
   */
  @RequestMapping(
      value = "/saveConfigSystem",
      method = {RequestMethod.GET, RequestMethod.POST})
  public static ObjectResponse saveConfigSystem(
      ObjectRequestSimple objectRequestSimple, HttpServletRequest httpServletRequest) {
    if (!isValidRequest(httpServletRequest)) {
      return null;
    }
    if (objectRequestSimple == null) {
      return null;
    }
    ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
    ObjectResponse response = new ObjectResponse();
    try {
      if (!checkSessionIDValid(objectRequest)) {
        response.setError(ObjectError.SESSION_ID_INVALID);
        return response;
      }
      if (!checkConfigSystemJsonValid(objectRequest)) {
        response.error = ObjectError.CONFIG_SYSTEM_JSON_INVALID;
        return response;
      }

      if (!checkLoginAccessTokenValid(objectRequest)) {
        response.error = ObjectError.ACCESS_TOKEN_INVALID;
        return response;
      }
      AccesTokenBO login_access_token_current =
          MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
      Date now = new Date();
      if (login_access_token_current.exp < now.getTime() / 1000) {
        response.error = ObjectError.SESSION_EXPIRED;
        return response;
      }
      try {

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The posted JSON is parsed as SystemConfig, the client-facing form, and converted to the
        // stored ConfigSystem form before writing.
        SystemConfig result = mapper.readValue(objectRequest.configSystemJson, SystemConfig.class);

        if (result == null) {
          response.error = ObjectError.CONFIG_SYSTEM_JSON_INVALID;
          return response;
        }

        ConfigSystem configSystem = SystemConfig.convertToConfigSystem(result);

        String configSystemString = JsonUtil.encodeJson(configSystem);

        String configFilePath = null;
        if (login_access_token_current.sub != null
            && login_access_token_current.sub.trim().length() != 0) {
          // A non-blank sub that is not a single folder name is refused with
          // SAVE_CONFIG_SYSTEM_ERROR instead of falling back, so a bad sub does not overwrite the
          // shared default file.
          if (!isConfigFolderName(login_access_token_current.sub)) {
            response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
            return response;
          }
          configFilePath =
              Constants.SYSTEM_CONFIG_PATH
                  + Constants.FILE_SEPARATOR
                  + login_access_token_current.sub
                  + Constants.FILE_SEPARATOR
                  + "config.json";
        } else {
          configFilePath = Constants.SYSTEM_CONFIG_PATH_DEFAULT;
        }
        // writeFile's false result is the only failure signal for the save; nothing is read back
        // in that case.
        if (!FileUtils.writeFile(configFilePath, configSystemString)) {
          response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
          return response;
        }

        // Re-reading after the write returns the stored content; an empty read returns the
        // response without configSystem rather than with an error.
        configSystemString = FileUtils.readFile(configFilePath);
        if (configSystemString == null || configSystemString.length() == 0) {
          return response;
        }
        configSystem = mapper.readValue(configSystemString, ConfigSystem.class);
        if (configSystem == null) {
          response.configSystem = new SystemConfig();
        } else {
          response.configSystem = SystemConfig.convertToSystemConfig(configSystem);
        }
        return response;
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        response.error = ObjectError.GET_CERT_FAILER;
        return response;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      response.setError(ObjectError.PROCESS_ERROR);
    }
    return response;
  }

  /**
   * Clears only the network settings. The user's config file, or the default file when the user
   * has none, is backed up under a timestamped name, reloaded, given a fresh ConfigConnectNetwork
   * and written back to the same path. The access token is optional, and without it the default
   * file is the target.
   */
  @RequestMapping(
      value = "/resetNetworkConfigSystem",
      method = {RequestMethod.GET, RequestMethod.POST})
  public static ObjectResponse resetNetworkConfigSystem(
      ObjectRequestSimple objectRequestSimple, HttpServletRequest httpServletRequest) {
    if (!isValidRequest(httpServletRequest)) {
      return null;
    }

    if (objectRequestSimple == null) {
      return null;
    }

    ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
    ObjectResponse response = new ObjectResponse();
    try {
      if (!checkSessionIDValid(objectRequest)) {
        response.setError(ObjectError.SESSION_ID_INVALID);
        return response;
      }

      String userId = null;

      // A token, when sent, must be unexpired; its sub then decides whose file is reset.
      if (objectRequest.loginAccessToken != null
          && objectRequest.loginAccessToken.trim().length() != 0) {
        AccesTokenBO login_access_token_current =
            MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
        Date now = new Date();
        if (login_access_token_current.exp < now.getTime() / 1000) {
          response.error = ObjectError.SESSION_EXPIRED;
          return response;
        }
        userId = login_access_token_current.sub;
      }

      // A sub that is not a plain folder name is refused before any file path is built from it.
      if (userId != null && userId.trim().length() != 0 && !isConfigFolderName(userId)) {
        response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
        return response;
      }

      try {
        String configFilePath = null;

        if (userId != null && userId.trim().length() != 0) {
          configFilePath =
              Constants.SYSTEM_CONFIG_PATH
                  + Constants.FILE_SEPARATOR
                  + userId
                  + Constants.FILE_SEPARATOR
                  + "config.json";
        }

        // When the user has no file of their own, the default path is both backed up and
        // overwritten, so resetting for one user also changes the shared default settings.
        if (configFilePath == null || !new File(configFilePath).exists()) {
          configFilePath = Constants.SYSTEM_CONFIG_PATH_DEFAULT;
        }

        String configSystemString = null;
        ConfigSystem configSystem = null;
        // The backup is best effort: failures creating the backup folder or copying the file are
        // logged and the reset still goes ahead.
        if (new File(configFilePath).exists()) {
          configSystemString = FileUtils.readFile(configFilePath);
          if (configSystemString != null && configSystemString.length() != 0) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            configSystem = mapper.readValue(configSystemString, ConfigSystem.class);
          }
          String configFolderPathBackup = Constants.SYSTEM_CONFIG_FOLDER_PATH_BACKUP;
          try {
            if (!FileUtils.checkFolderExist(configFolderPathBackup)) {
              FileUtils.createFolderIfNotExist(configFolderPathBackup);
            }
            Date currentDateTime = new Date();
            // Backup names are the backup prefix, then the user id and a dot when known, then a
            // yyyy_MM_dd_HH_mm_ss stamp and .json; two resets in the same second would map to the
            // same name.
            String configFilePathBackup =
                Constants.SYSTEM_CONFIG_FILE_PATH_BACKUP
                    + DateTimeUtils.convertDateTimeToString(currentDateTime, "yyyy_MM_dd_HH_mm_ss")
                    + ".json";

            if (userId != null && userId.trim().length() != 0) {
              configFilePathBackup =
                  Constants.SYSTEM_CONFIG_FILE_PATH_BACKUP
                      + userId
                      + "."
                      + DateTimeUtils.convertDateTimeToString(currentDateTime, "yyyy_MM_dd_HH_mm_ss")
                      + ".json";
            }
            logger.info("Backup config file to: " + configFilePathBackup);
            FileUtils.copyFile(configFilePath, configFilePathBackup);
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        } else {
          logger.info("Config file is not exist: " + configFilePath);
        }
        // A missing or empty file becomes a full default ConfigSystem; a parsed one keeps every
        // other setting and only gets a new configConnectNetwork.
        if (configSystem == null) {
          configSystem = new ConfigSystem();
        } else {
          configSystem.configConnectNetwork = new ConfigConnectNetwork();
        }
        configSystemString = JsonUtil.encodeJson(configSystem);
        logger.info("Save Config file: " + configFilePath);
        if (!FileUtils.writeFile(configFilePath, configSystemString)) {
          logger.info("Save Config file ERROR: " + configFilePath);
          response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
          return response;
        }
        response.configSystem = SystemConfig.convertToSystemConfig(configSystem);

        return response;
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        response.error = ObjectError.GET_CERT_FAILER;
        return response;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      response.setError(ObjectError.PROCESS_ERROR);
    }
    return response;
  }

  /**
   * Replaces the whole config with defaults after backing up the current file. The user comes from
   * the token's sub, or from the request's userId when no token sub is available; the target is
   * that user's file if it exists, otherwise the default file.
   */
  @RequestMapping(
      value = "/resetConfigSystem",
      method = {RequestMethod.GET, RequestMethod.POST})
  public static ObjectResponse resetConfigSystem(
      ObjectRequestSimple objectRequestSimple, HttpServletRequest httpServletRequest) {
    if (!isValidRequest(httpServletRequest)) {
      return null;
    }

    if (objectRequestSimple == null) {
      return null;
    }

    ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
    ObjectResponse response = new ObjectResponse();
    try {
      if (!checkSessionIDValid(objectRequest)) {
        response.setError(ObjectError.SESSION_ID_INVALID);
        return response;
      }

      String userId = null;

      if (objectRequest.loginAccessToken != null
          && objectRequest.loginAccessToken.trim().length() != 0) {
        AccesTokenBO login_access_token_current =
            MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
        Date now = new Date();
        if (login_access_token_current.exp < now.getTime() / 1000) {
          response.error = ObjectError.SESSION_EXPIRED;
          return response;
        }
        userId = login_access_token_current.sub;
      }
      // The request userId is only a fallback when no sub was found, and it is trimmed here;
      // either source must still pass isConfigFolderName.
      if (userId == null
          && objectRequest.userId != null
          && objectRequest.userId.trim().length() != 0) {
        userId = objectRequest.userId.trim();
      }

      if (userId != null && userId.trim().length() != 0 && !isConfigFolderName(userId)) {
        response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
        return response;
      }

      try {
        String configFilePath = null;

        if (userId != null && userId.trim().length() != 0) {
          configFilePath =
              Constants.SYSTEM_CONFIG_PATH
                  + Constants.FILE_SEPARATOR
                  + userId
                  + Constants.FILE_SEPARATOR
                  + "config.json";
        }

        if (configFilePath == null || !new File(configFilePath).exists()) {
          configFilePath = Constants.SYSTEM_CONFIG_PATH_DEFAULT;
        }

        String configSystemString = null;
        // A backup is made only when the chosen file exists; otherwise the defaults are simply
        // written to that path.
        if (new File(configFilePath).exists()) {
          String configFolderPathBackup = Constants.SYSTEM_CONFIG_FOLDER_PATH_BACKUP;
          try {
            if (!FileUtils.checkFolderExist(configFolderPathBackup)) {
              FileUtils.createFolderIfNotExist(configFolderPathBackup);
            }
            Date currentDateTime = new Date();
            String configFilePathBackup =
                Constants.SYSTEM_CONFIG_FILE_PATH_BACKUP
                    + DateTimeUtils.convertDateTimeToString(currentDateTime, "yyyy_MM_dd_HH_mm_ss")
                    + ".json";
            if (userId != null && userId.trim().length() != 0) {
              configFilePathBackup =
                  Constants.SYSTEM_CONFIG_FILE_PATH_BACKUP
                      + userId
                      + "."
                      + DateTimeUtils.convertDateTimeToString(currentDateTime, "yyyy_MM_dd_HH_mm_ss")
                      + ".json";
            }
            logger.info("Backup config file to: " + configFilePathBackup);
            FileUtils.copyFile(configFilePath, configFilePathBackup);
          } catch (Exception e) {
            logger.error(e.getMessage(), e);
          }
        } else {
          logger.info("Config file is not exist: " + configFilePath);
        }

        // Writes a plain new ConfigSystem, so every setting, not only the network part, returns to
        // its defaults.
        ConfigSystem configSystem = new ConfigSystem();
        configSystemString = JsonUtil.encodeJson(configSystem);
        logger.info("Save Config file: " + configFilePath);
        if (!FileUtils.writeFile(configFilePath, configSystemString)) {
          logger.info("Save Config file ERROR: " + configFilePath);
          response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
          return response;
        }
        response.configSystem = SystemConfig.convertToSystemConfig(configSystem);

        return response;
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
        response.error = ObjectError.GET_CERT_FAILER;
        return response;
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
      response.setError(ObjectError.PROCESS_ERROR);
    }
    return response;
  }


	/**
	 * Checks that an upload is a readable PDF whose signatures, if any, verify; an unsigned PDF
	 * counts as valid here. The reply also carries the page count, the widest page and per-page
	 * sizes for the client's layout.
	 */
	@RequestMapping(value="/checkFilePdf", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFilePdf(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		if(!isValidRequest(request)) {
			return null;
		}
		
		if(objectRequestSimple == null) {
			return null;
		}
		ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
		ObjectResponse response = new ObjectResponse();
		try {
			if(!checkSessionIDValid(objectRequest)) {
				response.setError(ObjectError.SESSION_ID_INVALID);
				return response;
			}
			
			if(!checkFileBase64Valid(objectRequest)) {
				response.error = ObjectError.FILE_BASE64_NULL;
				return response;
			}
			
			if(!checkLoginAccessTokenValid(objectRequest)) {
				response.error = ObjectError.ACCESS_TOKEN_INVALID;
				return response;
			}
			// The token's sub is used below only to choose the config that controls OCSP checking
			// and network settings for verification.
			AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
			Date now = new Date();
			if(login_access_token_current.exp < now.getTime()/1000) {
				response.error = ObjectError.SESSION_EXPIRED;
				return response;
			}

			byte[] fileByteArray = null;
			try {
				// No space-to-'+' mapping is applied before decoding here, unlike in signHash.
				fileByteArray = Base64.decodeBase64(objectRequest.getFileBase64());
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			if(fileByteArray == null || fileByteArray.length == 0) {
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			
			String inputFile = FileUtils.generateTempFile();
			try {
				FileUtils.writeFile(inputFile, fileByteArray);
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
				return response;
			}
			try {
				if(inputFile == null) {
					response.error = ObjectError.NON_SELECT_FILE;
					return response;
				}else if(!new File(inputFile).exists()){
					response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
					return response;
				}else {
					//Check PDF Valid
					PdfReader reader = null;
					try {
						// we create a reader for a certain document
						try {
							// A constructor failure only sets FILE_PDF_INVALID; the null reader
							// then sends control to the else branch, which sets the same error.
							reader = new PdfReader(inputFile);
						}catch (Exception e) {
							logger.error(e.getMessage(), e);
							response.error = ObjectError.FILE_PDF_INVALID;
						}
			        	if(reader != null) {
			            	//get number of page PDF
			        		int numberOfPages = reader.getNumberOfPages();
				            response.numberOfPages = numberOfPages;
				            
				            // A zero-page document keeps numberOfPages at 0 and isValid false, and
				            // no error code is set.
				            if(response.numberOfPages > 0) {
				            	Rectangle pagesize = reader.getPageSize(1);
				            	logger.info("width of page 1 size: " + pagesize.getWidth());
				            
				            	response.maxWidthPage = getMaxWidthPage(reader);
				            	
				            	response.pageSizeList = getPageSizeList(reader);
					            		
				            	//load config system
				            	ConfigSystem configSystem = readConfig(login_access_token_current.sub);
				            	boolean useOcspVerifyCert = false;
				            	// readConfig returns a fresh ConfigSystem when the file cannot be
				            	// read, so verification still runs with default settings in that
				            	// case.
				            	if(configSystem == null) {
				            		configSystem = new ConfigSystem();
				            	}
				            	if(configSystem.configCA != null && configSystem.configCA.useVaVerifyCert && configSystem.configCA.useOcspVerifyCert) {
				            		useOcspVerifyCert = true;
				            	}
				            	// The final true lets an unsigned PDF pass; a signed one must
				            	// satisfy every rule of verifyFilePdf.
				            	VerifyFileResult verifyFileResult =  verifyFilePdf(inputFile, useOcspVerifyCert, configSystem.configConnectNetwork, true);
		            			if(verifyFileResult != null && verifyFileResult.isValid) {
		            				//file contain signature is valid.
		            				response.isValid = true;
		            			}else {
		            				logger.error("Sign ERROR: verify signed file is INVALID");
		            				response.error = ObjectError.FILE_PDF_CONTAIN_SIGNATURE_INVALID;
		            			}
				            }
			            }else {
			            	response.error = ObjectError.FILE_PDF_INVALID;
			            }
					}catch (Exception e) {
						logger.error(e.getMessage(), e);
						response.error = ObjectError.FILE_PDF_INVALID;
					}
					finally {
						if(reader != null) reader.close();
					}
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_PDF_INVALID;
			}finally {
				FileUtils.deleteFile(inputFile);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
	/**
	 * Checks that an upload parses as XML with a namespace-aware DOM parser; any parse error,
	 * including a rejected DOCTYPE, becomes FILE_XML_INVALID and isValid stays false.
	 */
	@RequestMapping(value="/checkFileXml", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFileXml(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		if(!isValidRequest(request)) {
			return null;
		}
		
		if(objectRequestSimple == null) {
			return null;
		}
		ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
		ObjectResponse response = new ObjectResponse();
		try {
			if(!checkSessionIDValid(objectRequest)) {
				response.setError(ObjectError.SESSION_ID_INVALID);
				return response;
			}
			
			if(!checkFileBase64Valid(objectRequest)) {
				response.error = ObjectError.FILE_BASE64_NULL;
				return response;
			}

			byte[] fileByteArray = null;
			try {
				fileByteArray = Base64.decodeBase64(objectRequest.getFileBase64());
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			if(fileByteArray == null || fileByteArray.length == 0) {
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			
			String inputFile = FileUtils.generateTempFile();
			try {
				if(!FileUtils.writeFile(inputFile, fileByteArray)) {
					response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
					return response;	
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
				return response;
			}
			
			try {
				if(inputFile == null) {
					response.error = ObjectError.NON_SELECT_FILE;
					return response;
				}else if(!new File(inputFile).exists()){
					response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
					return response;
				}else {
					//Check XML Valid
					try {
						try {
							DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
							dbFactory.setNamespaceAware(true);

							// These settings make the parser refuse any DOCTYPE declaration and
							// not fetch external entities or XIncludes, so a file containing a DTD
							// fails this check even when it is otherwise well formed.
							dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							dbFactory.setXIncludeAware(false);
							dbFactory.setExpandEntityReferences(false);
							dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
							dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							dbFactory.setNamespaceAware(true);
							
							DocumentBuilder db = dbFactory.newDocumentBuilder();
							// Only successful parsing matters; the parsed document is discarded
							// and no schema or signature check follows.
							db.parse(inputFile);
							response.isValid = true;
						}catch (Exception e) {
							logger.error(e.getMessage(), e);
							response.error = ObjectError.FILE_XML_INVALID;
						}
					}catch (Exception e) {
						logger.error(e.getMessage(), e);
						response.error = ObjectError.FILE_XML_INVALID;
					}
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_XML_INVALID;
			}finally {
				FileUtils.deleteFile(inputFile);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
	/**
	 * docx, xlsx and pptx share one check, which calls the same FileUtils.isFileOOXML test for all
	 * three.
	 */
	@RequestMapping(value="/checkFileDocx", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFileDocx(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		return checkFileOOXml(objectRequestSimple, request);
	}
	
	@RequestMapping(value="/checkFileXlsx", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFileXlsx(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		return checkFileOOXml(objectRequestSimple, request);
	}
	
	@RequestMapping(value="/checkFilePptx", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFilePptx(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		return checkFileOOXml(objectRequestSimple, request);
	}
	
	
	
	/**
	 * Decodes the upload into a temporary file and asks FileUtils.isFileOOXML; a false answer
	 * leaves isValid false without an error code, while an exception gives FILE_OOXML_INVALID.
	 */
	public static ObjectResponse checkFileOOXml(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		if(!isValidRequest(request)) {
			return null;
		}
		
		if(objectRequestSimple == null) {
			return null;
		}
		ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
		ObjectResponse response = new ObjectResponse();
		try {
			if(!checkSessionIDValid(objectRequest)) {
				response.setError(ObjectError.SESSION_ID_INVALID);
				return response;
			}
			
			if(!checkFileBase64Valid(objectRequest)) {
				response.error = ObjectError.FILE_BASE64_NULL;
				return response;
			}

			byte[] fileByteArray = null;
			try {
				fileByteArray = Base64.decodeBase64(objectRequest.getFileBase64());
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			if(fileByteArray == null || fileByteArray.length == 0) {
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			
			String inputFile = FileUtils.generateTempFile();
			try {
				if(!FileUtils.writeFile(inputFile, fileByteArray)) {
					response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
					return response;	
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
				return response;
			}
			
			try {
				if(inputFile == null) {
					response.error = ObjectError.NON_SELECT_FILE;
					return response;
				}else if(!new File(inputFile).exists()){
					response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
					return response;
				}else {
					//Check OOXML Valid
					try {
						if(FileUtils.isFileOOXML(inputFile)) {
							response.isValid = true;
						}
					}catch (Exception e) {
						logger.error(e.getMessage(), e);
						response.error = ObjectError.FILE_OOXML_INVALID;
					}
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_OOXML_INVALID;
			}finally {
				FileUtils.deleteFile(inputFile);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
	/**
	 * PNG and JPG uploads both go through checkFileImage.
	 */
	@RequestMapping(value="/checkFilePng", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFilePng(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		return checkFileImage(objectRequestSimple, request);
	}
	
	@RequestMapping(value="/checkFileJpg", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFileJpg(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		return checkFileImage(objectRequestSimple, request);
	}
	
	/**
	 * An image is valid only when ImageIO can decode it and iText's Image.getInstance also accepts
	 * the file. Failures inside the final try are reported as CONVERT_FILE_ERROR rather than a
	 * file-type error.
	 */
	public static ObjectResponse checkFileImage(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		if(!isValidRequest(request)) {
			return null;
		}
		
		if(objectRequestSimple == null) {
			return null;
		}
		ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
		ObjectResponse response = new ObjectResponse();
		try {
			if(!checkSessionIDValid(objectRequest)) {
				response.error = ObjectError.SESSION_ID_INVALID;
				return response;
			}
			
			// Only null is rejected here; an empty string decodes to no bytes and fails just
			// below.
			if(objectRequest == null || objectRequest.getFileBase64() == null) {
				response.error = ObjectError.FILE_BASE64_NULL;
				return response;
			}
			
			byte[] fileByteArray = null;
			try {
				fileByteArray = Base64.decodeBase64(objectRequest.getFileBase64());
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			if(fileByteArray == null || fileByteArray.length == 0) {
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			
			String inputFile = FileUtils.generateTempFile();
			logger.info("Write to inputFile: " + inputFile);
			try {
				FileUtils.writeFile(inputFile, fileByteArray);
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
				return response;
			}
			
			try {
				if(inputFile == null) {
					response.error = ObjectError.NON_SELECT_FILE;
					return response;
				}else if(!new File(inputFile).exists()){
					response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
					return response;
				}else {
					logger.info("Write to inputFile SUCCESS: " + inputFile);
					
					File imageFile = new File(inputFile);
					if(!imageFile.exists()) {
						logger.info("file source not exists: " + inputFile);
						response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
						return response;
					}
					
					// ImageIO.read returns null rather than throwing when no installed reader
					// recognises the format, hence the null test.
					BufferedImage bufferedImage = ImageIO.read(imageFile);
					if(bufferedImage == null) {
						response.error = ObjectError.FILE_IMAGE_INVALID;
						return response;
					}
					Image image = Image.getInstance(inputFile);
					if(image == null) {
						logger.info("Image format invalid: " + inputFile);
						response.error = ObjectError.FILE_IMAGE_INVALID;
						return response;
					}
					response.isValid = true;
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.CONVERT_FILE_ERROR;
				return response;
			}finally {
				FileUtils.deleteFile(inputFile);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.error = ObjectError.PROCESS_ERROR;
			return response;
		}
		return response;
	}
	
	/**
	 * Verifies the signatures of an uploaded PDF and returns the full VerifyFileResult with its
	 * reasons. An invalid result is not an error here, so the client reads validity from
	 * verifyFileResult.isValid, and unlike checkFilePdf a PDF with no signature is reported
	 * invalid.
	 */
	@RequestMapping(value="/verifyFilePdf", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse verifyFilePdf(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		if(!isValidRequest(request)) {
			return null;
		}
		
		if(objectRequestSimple == null) {
			return null;
		}
		ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
		ObjectResponse response = new ObjectResponse();
		try {
			if(!checkSessionIDValid(objectRequest)) {
				response.setError(ObjectError.SESSION_ID_INVALID);
				return response;
			}
			
			if(!checkFileBase64Valid(objectRequest)) {
				response.error = ObjectError.FILE_BASE64_NULL;
				return response;
			}

			if(!checkLoginAccessTokenValid(objectRequest)) {
				response.error = ObjectError.ACCESS_TOKEN_INVALID;
				return response;
			}
			AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
			Date now = new Date();
			if(login_access_token_current.exp < now.getTime()/1000) {
				response.error = ObjectError.SESSION_EXPIRED;
				return response;
			}
			
			byte[] fileByteArray = null;
			try {
				fileByteArray = Base64.decodeBase64(objectRequest.getFileBase64());
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			if(fileByteArray == null || fileByteArray.length == 0) {
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			
			String inputFile = FileUtils.generateTempFile();
			try {
				if(!FileUtils.writeFile(inputFile, fileByteArray)) {
					response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
					return response;	
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
				return response;
			}
			
			try {
				if(inputFile == null) {
					response.error = ObjectError.NON_SELECT_FILE;
					return response;
				}else if(!new File(inputFile).exists()){
					response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
					return response;
				}else {
					//Check PDF Valid
					PdfReader reader = null;
					try {
						// we create a reader for a certain document
						try {
							reader = new PdfReader(inputFile);
						}catch (Exception e) {
							logger.error(e.getMessage(), e);
							response.error = ObjectError.FILE_PDF_INVALID;
						}
			        	if(reader != null) {
			            	//get number of page PDF
			        		int numberOfPages = reader.getNumberOfPages();
				            response.numberOfPages = numberOfPages;
				            
				            if(response.numberOfPages > 0) {
				            	Rectangle pagesize = reader.getPageSize(1);
				            	logger.info("width of page 1 size: " + pagesize.getWidth());
				            
				            	response.maxWidthPage = getMaxWidthPage(reader);
					            		
				            	//load config system
				            	ConfigSystem configSystem = readConfig(login_access_token_current.sub);
				            	boolean useOcspVerifyCert = false;
				            	if(configSystem == null) {
				            		configSystem = new ConfigSystem();
				            	}
				            	if(configSystem != null && configSystem.configCA != null && configSystem.configCA.useVaVerifyCert && configSystem.configCA.useOcspVerifyCert) {
				            		useOcspVerifyCert = true;
				            	}
				            	// false makes an unsigned file fail with FILE_NOT_FOUND_SIGNATURE
				            	// recorded inside the result.
				            	VerifyFileResult verifyFileResult = verifyFilePdf(inputFile, useOcspVerifyCert, configSystem.configConnectNetwork, false);
		            			if(verifyFileResult == null) {
		            				logger.error("Verify FILE ERROR");
		            				response.error = ObjectError.VERIFY_FILE_ERROR;
		            			}
		            			// The result is returned even when invalid; response.error stays
		            			// unset unless the result is null.
		            			response.verifyFileResult = verifyFileResult;
				            }
			            }else {
			            	response.error = ObjectError.FILE_PDF_INVALID;
			            }
					}catch (Exception e) {
						logger.error(e.getMessage(), e);
						response.error = ObjectError.FILE_PDF_INVALID;
					}
					finally {
						if(reader != null) reader.close();
					}
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_PDF_INVALID;
			}finally {
				FileUtils.deleteFile(inputFile);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
	/**
	 * Endpoint counterpart of getPositionSignatureListOfPdf that needs only a session; read
	 * failures become GET_POSITION_SIGNATURE_FILE_PDF_ERROR, and it also fills numberOfPages.
	 */
	@RequestMapping(value="/getPositionSignatureFilePdf", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse getPositionSignatureFilePdf(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		if(!isValidRequest(request)) {
			return null;
		}
		
		if(objectRequestSimple == null) {
			return null;
		}
		ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
		ObjectResponse response = new ObjectResponse();
		try {
			if(!checkSessionIDValid(objectRequest)) {
				response.setError(ObjectError.SESSION_ID_INVALID);
				return response;
			}
			
			if(!checkFileBase64Valid(objectRequest)) {
				response.error = ObjectError.FILE_BASE64_NULL;
				return response;
			}
			
			byte[] fileByteArray = null;
			try {
				fileByteArray = Base64.decodeBase64(objectRequest.getFileBase64());
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			if(fileByteArray == null || fileByteArray.length == 0) {
				response.error = ObjectError.FILE_BASE64_INVALID;
				return response;
			}
			
			String inputFile = FileUtils.generateTempFile();
			try {
				if(!FileUtils.writeFile(inputFile, fileByteArray)) {
					response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
					return response;	
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
				return response;
			}
			
			try {
				if(inputFile == null) {
					response.error = ObjectError.NON_SELECT_FILE;
					return response;
				}else if(!new File(inputFile).exists()){
					response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
					return response;
				}else {
					//Check PDF Valid
					PdfReader reader = null;
					try {
						// we create a reader for a certain document
						try {
							reader = new PdfReader(inputFile);
						}catch (Exception e) {
							logger.error(e.getMessage(), e);
							response.error = ObjectError.FILE_PDF_INVALID;
						}
			        	if(reader != null) {
			            	//get number of page PDF
			        		int numberOfPages = reader.getNumberOfPages();
				            response.numberOfPages = numberOfPages;
				            
				            if(response.numberOfPages > 0) {
				            	Rectangle pagesize = reader.getPageSize(1);
				            	logger.info("width of page 1 size: " + pagesize.getWidth());
				            }
				            
							// Positions and widths are read from the same open reader before the
							// finally block closes it.
							response.positionExtraSignatureList = getPositionExtraSignatureList(reader);
							response.positionMainSignatureList = getPositionMainSignatureList(reader);
							response.maxWidthPage = getMaxWidthPage(reader);
			            }else {
			            	response.error = ObjectError.FILE_PDF_INVALID;
			            }
						
					}catch (Exception e) {
						logger.error(e.getMessage(), e);
						response.error = ObjectError.GET_POSITION_SIGNATURE_FILE_PDF_ERROR;
					}finally {
						if(reader != null) reader.close();
					}
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.GET_POSITION_SIGNATURE_FILE_PDF_ERROR;
			}finally {
				FileUtils.deleteFile(inputFile);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	

    
    
    /**
     * API ký nhiều file
     * 
     * */
    @RequestMapping(value = "/signfileListMySign", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse signfileListMySign(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        // The start time is taken before any validation, so the elapsed time later subtracted from
        // the caller's timeout covers all hash preparation.
        Date startTime = new Date();
        
        if(!Functions.isValidRequest(request)) return null;
        
        if (objectRequestSimple == null){
            return null;
        }
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        
        ObjectResponse response = new ObjectResponse();
        try{
        if (!checkSessionIDValid(objectRequest)) {
            response.setError(ObjectError.SESSION_ID_INVALID);
            return response;
        }
        
        if (!checkDataDisplayValid(objectRequest)) {
            response.setError(ObjectError.DATA_DISPLAY_INVALID);
            return response;
        }
        
        if(!checkInfoFileListJsonValid(objectRequest)){
            response.error = ObjectError.FILE_INFO_LIST_NULL;
            return response;
        }
        if(!checkLoginAccessTokenValid(objectRequest)){
            response.error = ObjectError.ACCESS_TOKEN_INVALID;
            return response;
        }
        // The decoded token's sub selects the config file; the expiry test is the same
        // seconds-based comparison as in the other endpoints.
        AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);

        Date now = new Date();
        if (login_access_token_current.exp < (now.getTime()/1000)) {
            response.error = ObjectError.SESSION_EXPIRED;
            return response;
        }
        
        // đọc danh sách file input
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The file list arrives as a JSON string inside the request and is parsed with unknown
        // properties ignored; each entry is converted to a FileInfo that carries per-file state
        // through the later phases.
        List<InfoFile> infoFileList = mapper.readValue(objectRequest.infoFileListJson, new TypeReference<List<InfoFile>>(){});
        if(infoFileList == null || (infoFileList != null && infoFileList.size() == 0)){
            response.error = ObjectError.FILE_INFO_LIST_INVALID;
            return response;
        }
        List<FileInfo> fileInfoList = new ArrayList<>();
        for(int i = 0 ; i < infoFileList.size(); i++){
            fileInfoList.add(InfoFile.convertToFileInfo(infoFileList.get(i)));
        }
        ConfigSystem configSystem = readConfig(login_access_token_current.sub);
        
        Map<String, List<X509Certificate>> certChainMap = new ConcurrentHashMap<>();
        Map<String, X509Certificate> certMap = new ConcurrentHashMap<>();
        
        // First pass validates every file before any network call: the Base64 content must decode,
        // PDFs need an idTemplate found in the user's configDisplaySignTemplateMap, and every file
        // needs a credentialId. The first failure aborts the whole batch.
        for(int i = 0 ; i < fileInfoList.size(); i++){
            FileInfo fileInfo = fileInfoList.get(i);
            
            try {
                // Spaces are mapped back to '+' before decoding, as in signHash.
                fileInfo.fileByteArray = CommonUtils.decodeBase64(fileInfo.getFileBase64().replace(" ", "+"));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.FILE_BASE64_INVALID;
                return response;
            }
            
            // nếu là file PDF thì cần check template
            if("pdf".equals(fileInfo.fileType)){
                // check nếu có thông tin về template của file Pdf
                if(fileInfo.idTemplate == null || fileInfo.idTemplate.trim().length() == 0){
                    response.error = ObjectError.ID_TEMPLATE_INVALID;
                    return response;
                }else{
                    fileInfo.idTemplate = fileInfo.idTemplate.trim();
                }

                ConfigDisplaySignTemplate configDisplaySignTemplate = null;
                // kiểm tra xem có thông tin template ký được cấu hình ở trên hay không
                if(configSystem.configDisplaySignTemplateMap != null
                        && configSystem.configDisplaySignTemplateMap.size() != 0
                        && configSystem.configDisplaySignTemplateMap.containsKey(fileInfo.idTemplate)){
                    configDisplaySignTemplate = configSystem.configDisplaySignTemplateMap.get(fileInfo.idTemplate);
                }
                
                // nếu không có thì trả lỗi
                if(configDisplaySignTemplate == null){
                    response.error = ObjectError.ID_TEMPLATE_NOT_FOUND;
                    return response;
                }
                
                // The matched template travels on the FileInfo and later supplies the PDF's
                // display text, display type and font.
                fileInfo.configDisplaySignTemplate = configDisplaySignTemplate;
            }
            
            //check credential ID
            if(fileInfo.credentialId == null || fileInfo.credentialId.trim().length() == 0){
                response.error = ObjectError.CREDENTIAL_ID_INVALID;
                return response;
            }else{
                fileInfo.credentialId = fileInfo.credentialId.trim();
            }
            
            // set writes back the same object, which already holds the decoded bytes and trimmed
            // fields.
            fileInfoList.set(i, fileInfo);
            
        }
        
        ObjectError resultValidateHashAlg = Functions.validateHashAlg(objectRequest);
        if(resultValidateHashAlg != null){
            response.setError(resultValidateHashAlg);
            return response;
        }
        // The requested algorithm is validated but then replaced, so every file in the batch is
        // hashed with SHA-256 whatever the caller asked for.
        objectRequest.setHashAlg("SHA256");// đối với hàm này force ký SHA256
        String hashAlgorithmString = getDigestAlg(objectRequest.getHashAlg());
        if(hashAlgorithmString == null){
            response.setError(ObjectError.HASH_ALG_INVALID);
            return response;
        }
        
        // The caller's timeout is treated as milliseconds, since elapsed milliseconds are
        // subtracted from it before the remote signing call.
        int timeout = objectRequest.timeout;
        
        // The user id is checked only after the files; it is first used by the cloud login below
        // and later as a folder name for the saved copies.
        if (!checkUserIdValid(objectRequest)) {
            response.error = ObjectError.USER_ID_INVALID;
            return response;
        }
        
        try {
            // login MySign
            LoginResponseBO loginResponceBO = CloudCAApi.login(objectRequest.userId, "https://remotesigning.example:8773", "YOUR_CLIENT_ID", "", "adss:ras:profile:001", objectRequest.timeout, configSystem.configConnectNetwork);
            // The login counts as failed only when the reply is null, or lacks a usable token or
            // lifetime while also reporting an error; a reply with neither a token nor an error
            // passes and its fields are copied as they are.
            if (loginResponceBO == null || ((loginResponceBO.access_token == null || loginResponceBO.expires_in <= 0) && (loginResponceBO.error != null || loginResponceBO.error_description != null))) {
                response.error = ObjectError.MYSIGN_LOGIN_ERROR;
                return response;
            }else{
                logger.info(response);
            }
            // The access token and lifetime are returned to the client and reused for the
            // signHashAsync call.
            response.access_token = loginResponceBO.access_token;
            response.expires_in = loginResponceBO.expires_in;
            
            // get Credential list
            CredentialsListResponseBO credentialsListResponseBO = CloudCAApi.getCredentialsList("YOUR_CLIENT_ID", "", "adss:ras:profile:001", objectRequest.userId, loginResponceBO.access_token, "https://remotesigning.example:8773", objectRequest.timeout, configSystem.configConnectNetwork);
            if(credentialsListResponseBO == null){
                response.error = ObjectError.GET_CREDENTIALS_LIST_ERROR;
                return response;
            }
            // A reply carrying either error field is a failure even if it also lists credentials.
            if (credentialsListResponseBO.error != null || credentialsListResponseBO.error_description != null) {
                logger.error("ERROR: Get Credentials list: " + "\nError: " + credentialsListResponseBO.error + "\nError: " + credentialsListResponseBO.error_description);
                response.error = ObjectError.GET_CREDENTIALS_LIST_ERROR;
                return response;
            }
            
            // kiểm tra nếu thông tin tài khoản người dùng không có chứng thư số
            if(credentialsListResponseBO.credentialInfos == null || credentialsListResponseBO.credentialInfos.length == 0){
                response.error = ObjectError.NOT_FOUND_CERT;
                return response;
            }
            
            boolean useOcspVerifyCert = false;
            if(configSystem != null && configSystem.configCA != null
                    && configSystem.configCA.useVaVerifyCert && configSystem.configCA.useOcspVerifyCert){
                useOcspVerifyCert = true;
            }
            
            // xử lý mảng thông tin chứng thư số
            CredentialsInfoResponseBO[] credentialInfos = credentialsListResponseBO.credentialInfos;
            
            CertBO certBO = null;
            
            // Every credential of the account is checked, not only those the files use; one
            // failing credential aborts the batch.
            for (CredentialsInfoResponseBO item : credentialInfos) {
                certBO = item.cert;
                
                if (certBO == null) {
                    response.error = ObjectError.NOT_FOUND_CERT;
                    return response;
                }

                List<X509Certificate> certChain = null;
                X509Certificate certificate = null;
                
                try{
                    if (certBO != null && certBO.certificates != null && certBO.certificates.length != 0) {
                        // Only the first certificate of a credential is used as the signer, and
                        // its chain is rebuilt by CertUtils.getX509CertChainOfCert.
                        certificate = CertUtils.getX509Cert(certBO.certificates[0]);
                        certChain = CertUtils.getX509CertChainOfCert(certificate);
                    }
                }catch(Exception e){
                    logger.error(e);
                    response.error = ObjectError.CERT_INVALID;
                    return response;
                }
                
                // A chain of one entry means no issuer certificate was found, which is rejected as
                // CERT_CHAIN_INVALID.
                if (certChain == null || certChain.size() <= 1) {
                    logger.error("Not found CA issue cert");
                    response.error = ObjectError.CERT_CHAIN_INVALID;
                    return response;
                }
                
                if(certificate == null){
                    response.error = ObjectError.CERT_INVALID;
                    return response;
                }
                
                // chứng thư số ký
                if (certChainMap.containsKey(item.credential_id)) {
                    certChainMap.remove(item.credential_id);
                }
                certChainMap.put(item.credential_id, certChain);
                
                // chứng thư số xác thực
                if (certMap.containsKey(item.credential_id)) {
                    certMap.remove(item.credential_id);
                }
                certMap.put(item.credential_id, certificate);
                
                // kiem tra chung thu so co hieu luc
                if(useOcspVerifyCert){
                    // The second argument is !useOcspVerifyCert, which is false inside this
                    // branch; a non-null InvalidReason means the certificate failed, and it is
                    // logged with its serial and both reason texts.
                    InvalidReason resultVerifyCert = CertUtils.verifyCert(certChain, !useOcspVerifyCert, null);
                    if(resultVerifyCert != null){
                        logger.error("Cert " + CertUtils.getSerialNumber(certificate) + " is INVALID: " 
                                + resultVerifyCert.Status + " - " + resultVerifyCert.ReasonEnLang + " - " + resultVerifyCert.ReasonVnLang);
                        response.error = ObjectError.CERT_INVALID;
                        return response;
                    }
                }
            }
            
            if(certChainMap.size() == 0){
                response.error = ObjectError.NOT_FOUND_CERT;
                return response;
            }
            
            // cấu hình dịch vụ gắn dấu thời gian (TSA) để ký
            TimestampConfig timestampConfig = null;
            // TSA choice: the first configCA flag takes URL, account and password from
            // EncryptionUtils.decrypt; otherwise a configured addressTsa is used without
            // credentials; with neither, the request's own TimestampConfig, possibly null, is
            // used.
            if(configSystem != null && configSystem.configCA != null){
                if(configSystem.configCA.useTsaViettel){
                    timestampConfig = new TimestampConfig();
                    timestampConfig.setTsa_url(EncryptionUtils.decrypt("", ""));
                    timestampConfig.setTsa_acc(EncryptionUtils.decrypt("", ""));
                    timestampConfig.setTsa_pass(EncryptionUtils.decrypt("", ""));
                    timestampConfig.setUseTimestamp(true);
                }else{
                    if(configSystem.configCA.useTsa 
                            && configSystem.configCA.addressTsa != null){
                        timestampConfig = new TimestampConfig();
                        timestampConfig.setTsa_url(configSystem.configCA.addressTsa);
                        timestampConfig.setUseTimestamp(true);
                    }
                }
            }
            if(timestampConfig == null){
                timestampConfig = objectRequest.getTimestampConfig();
            }
            
            // tạo hash cho từng file
            List<String> docNameList = new ArrayList<>();
            Map<String, List<FileInfo>> fileInfoMap = new ConcurrentHashMap<>();
            for(int i = 0; i < fileInfoList.size(); i++){
                FileInfo fileInfo = fileInfoList.get(i);
                
                // Document names sent to the service are Base64 text of at most 100 characters and
                // unique within the batch; the name is cut one character at a time, with "..."
                // appended, until both hold. Example: report.pdf is 10 bytes and encodes to 16
                // characters, so it passes unchanged; a second report.pdf becomes report.pdf...
                // (20 characters) and a third becomes report.pd....
                String docNameBase64 = CommonUtils.encodeStringToBase64(fileInfo.name);
                
                int length = fileInfo.name.length();
                String docName = fileInfo.name;
                while (docNameBase64.length() > 100) {
                    docName = fileInfo.name.substring(0, length--) + "...";
                    docNameBase64 = CommonUtils.encodeStringToBase64(docName);
                }

                while (docNameList.contains(docNameBase64)) {
                    docName = fileInfo.name.substring(0, length--) + "...";
                    docNameBase64 = CommonUtils.encodeStringToBase64(docName);
                }
                docNameList.add(docNameBase64);
                // The DocumentBO pairs the file id with the Base64 name and is sent in the signing
                // request alongside the hash.
                fileInfo.document = new DocumentBO(fileInfo.id, docNameBase64);
                fileInfo.docName = docName;
                fileInfo.docNameBase64 = docNameBase64;
                
                // outputName is a fresh temporary path where the signed file is written in the
                // insertion phase.
                fileInfo.outputName = FileUtils.generateTempFile();
                
                // A credentialId that is not among the account's credentials aborts the batch with
                // NOT_FOUND_CERT.
                X509Certificate certificate = null;
                if(certMap.containsKey(fileInfo.credentialId)){
                    certificate = certMap.get(fileInfo.credentialId);
                }
                
                if(certificate == null){
                    response.error = ObjectError.NOT_FOUND_CERT;
                    return response;
                }
                
                List<X509Certificate> certChain = null;
                if(certChainMap.containsKey(fileInfo.credentialId)){
                    certChain = certChainMap.get(fileInfo.credentialId);
                }
                
                if(certChain == null){
                    response.error = ObjectError.NOT_FOUND_CERT;
                    return response;
                }
                
                // ghi ra file tạm
                String filePath = FileUtils.generateTempFile();
                // The decoded input goes to its own temporary file, separate from outputName, and
                // that path is what the signers read.
                if(!FileUtils.writeFile(filePath, fileInfo.fileByteArray)){
                    response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
                    return response;
                }
                
                try {

                    if("pdf".equals(fileInfo.fileType)){
                        // PDF display settings come from the file's own data plus the matched
                        // template, whose text is filled in from the signer certificate.
                        DisplayConfig displayConfig = fileInfo.getDisplayConfig(certificate);
                        Cert cert = CertInfo.getCertBO(certificate);
                        displayConfig.setDisplayText(CertUtils.getDisplayText(fileInfo.configDisplaySignTemplate, cert));
                        displayConfig.setTypeDisplay(fileInfo.configDisplaySignTemplate.typeDisplay);
                        displayConfig.setFontName(fileInfo.configDisplaySignTemplate.fontName);
                        // add page mới vào file tạm
                        if (displayConfig.getTypeDisplay() == 3 
                                && displayConfig.isHasAddPageEmpty()
                                && !PdfUtils.hasSignatureTable(fileInfo.fileByteArray)) {
                            // tao trang bang ky so
                            SignPdfSynchronous.addPageEmpty(fileInfo.fileByteArray, filePath, displayConfig);
                        }
                        // The SignPdfFileAdvance instance is kept on FileInfo so insertSignature
                        // later runs on the same object that created the hash.
                        fileInfo.pdfSig = new SignPdfFileAdvance();

                        // hashAlgorithmString is SHA256 here because of the override above; a null
                        // hash stops the batch with CREATE_HASH_ERROR.
                        fileInfo.base64Hash = fileInfo.pdfSig.createHash(filePath, certChain, displayConfig, timestampConfig, hashAlgorithmString);

                        if (fileInfo.base64Hash == null) {
                            response.error = ObjectError.CREATE_HASH_ERROR;
                            return response;
                        }
                    }
                    else if("xml".equals(fileInfo.fileType)){
                        // The XML signer keeps its own tempFile and is stored on FileInfo for the
                        // insertion step; dataTag and signatureTag are passed as null.
                        fileInfo.xmlSignature = new SignXmlFile();
                        fileInfo.tempFile = FileUtils.generateTempFile();
                        String signingTime = DateTimeUtils.convertDateTimeToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                        
                        String dataTag = null;
                        String signatureTag = null;
                        
                        try {

                            // Uses the request's hashAlg, which by now is SHA256, and the signing
                            // time built just above.
                            String hash = fileInfo.xmlSignature.createHash(filePath, fileInfo.tempFile, certChain, objectRequest.getHashAlg(), signingTime, dataTag, signatureTag);
                            if (hash == null || hash.length() == 0) {
                                response.error = ObjectError.CREATE_HASH_ERROR;
                                
                                return response;
                            }
                            
                            fileInfo.base64Hash = hash;
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            
                            response.error = ObjectError.CREATE_HASH_ERROR;
                            return response;
                        }
                    }
                    else if("docx".equals(fileInfo.fileType) || "pptx".equals(fileInfo.fileType) || "xlsx".equals(fileInfo.fileType)){
                        fileInfo.ooxmlSig = new SignOOXmlFile();
                        
                        try {

                            // OOXML files are hashed with the current time as signing time and the
                            // same forced SHA256.
                            String hash = fileInfo.ooxmlSig.createHash(filePath, certChain, objectRequest.getHashAlg(), new Date());
                            if (hash == null || hash.length() == 0) {
                                response.error = ObjectError.CREATE_HASH_ERROR;
                                
                                return response;
                            }
                            
                            fileInfo.base64Hash = hash;
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            
                            response.error = ObjectError.CREATE_HASH_ERROR;
                            return response;
                        }
                    }
                    
                    // gom file theo credential ID
                    try {
                        // Files are grouped by credentialId; within a group the list keeps
                        // processing order, and that order is what later pairs each file with its
                        // signature.
                        List<FileInfo> credentialFileInfoList = null;
                        
                        if (fileInfoMap.containsKey(fileInfo.credentialId)) {
                            credentialFileInfoList = fileInfoMap.get(fileInfo.credentialId);
                            
                            if(credentialFileInfoList != null){
                                fileInfoMap.remove(fileInfo.credentialId);
                                credentialFileInfoList.add(fileInfo);
                                
                                fileInfoMap.put(fileInfo.credentialId, credentialFileInfoList);
                            }
                        }else{
                            credentialFileInfoList = new ArrayList<>();
                            credentialFileInfoList.add(fileInfo);
                            fileInfoMap.put(fileInfo.credentialId, credentialFileInfoList);
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        response.error = ObjectError.HASH_BASE64_INVALID;
                        return response;
                    }
                    
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    
                    response.error = ObjectError.SIGN_FILE_BASE64_ERROR;
                    return response;
                }
            }
            
            // One SignHashRequestBO per credential carries the hashes and documents of all that
            // credential's files, so each group is signed in one request.
            List<SignHashRequestBO> requestList = new ArrayList<>();
            for(Map.Entry<String, List<FileInfo>> kvp : fileInfoMap.entrySet()){
                String credentialId = kvp.getKey();
                List<FileInfo> credentialFileInfoList = kvp.getValue();
                
                String dataDisplayString = "Ky VB tu PM MySign Desktop";

                if (objectRequest.dataDisplay != null && objectRequest.dataDisplay.length() != 0) {
                    dataDisplayString = objectRequest.dataDisplay;
                }

                // The description is shortened the same way as file names until its Base64 form is
                // at most 100 characters; the loop's first pass keeps the full text and appends
                // "...", and each later pass drops one more character.
                int length = dataDisplayString.length();
                String dataDisplay = CommonUtils.encodeStringToBase64(dataDisplayString);

                while (dataDisplay.length() > 100) {
                    dataDisplay = CommonUtils.encodeStringToBase64(dataDisplayString.substring(0, length--) + "...");
                }
                
                // hashList and documents share indexes, so hash i and document i always describe
                // the same file of the group.
                String[] hashList = new String[credentialFileInfoList.size()];
                DocumentBO[] documents = new DocumentBO[credentialFileInfoList.size()];
                
                for(int i = 0; i < credentialFileInfoList.size(); i++){
                    FileInfo fileInfo = credentialFileInfoList.get(i);
                    
                    hashList[i] = fileInfo.base64Hash;
                    documents[i] = fileInfo.document;
                }
                
                // The service is told the digest algorithm by OID, inferred from the first hash's
                // Base64 length: a 20-byte SHA-1 digest encodes to 28 characters, so any other
                // length, such as 44 for a 32-byte SHA-256 digest, selects the second OID. All
                // files of one credential share that choice.
                String hashAlgo = "1.3.14.3.2.26"; // default SHA1
                String hash = hashList[0];
                if (hash != null && hash.length() != 28) {// -> sha256
                    hashAlgo = "2.16.840.1.101.3.4.2.1";
                }
                
                String signAlgo = "1.2.840.113549.1.1.1";
                SignHashRequestBO signHashRequestBO = new SignHashRequestBO();
                signHashRequestBO.client_id = "YOUR_CLIENT_ID";
                signHashRequestBO.client_secret = "";
                signHashRequestBO.credentialID = credentialId;
                signHashRequestBO.description = dataDisplay;
                signHashRequestBO.numSignatures = documents.length;
                signHashRequestBO.documents = documents;
                signHashRequestBO.hash = hashList;
                signHashRequestBO.hashAlgo = hashAlgo;
                signHashRequestBO.signAlgo = signAlgo;
                signHashRequestBO.async = 1;
                requestList.add(signHashRequestBO);
            }
            
            Date endTime = new Date();
            long diff = endTime.getTime() - startTime.getTime();
            logger.info("Elapsed Time createHash is " + diff + " ms");
            
            // Remaining budget, e.g. a 60000 ms timeout with 4500 ms spent preparing hashes leaves
            // 55500 ms for remote signing; it can go negative if preparation took longer than the
            // timeout.
            int timeoutNew = timeout - (int)diff;
            logger.info("timeoutNew is " + timeoutNew + " ms");
            
            List<SignHashResponseBO> signHashResponseList = CloudCAApi.signHashAsync(requestList, "https://remotesigning.example:8773", response.access_token, timeoutNew, configSystem.configConnectNetwork);
            
            // Exactly one response per credential request is required; a missing, empty or
            // differently sized list fails the whole batch.
            if (signHashResponseList == null || signHashResponseList.size() == 0 || requestList.size() != signHashResponseList.size()) {
                logger.error("Ký không thành công");
                response.error = ObjectError.SIGN_HASH_BASE64_MYSIGN_ERROR;
                return response;
            }
                       
            // Responses are matched to credential groups by position: entrySet is walked again in
            // the same way as when requestList was built, with no change to fileInfoMap in
            // between.
            int j = 0;
            for(Map.Entry<String, List<FileInfo>> kvp : fileInfoMap.entrySet()){
                List<FileInfo> credentialFileInfoList = kvp.getValue();
                
                SignHashResponseBO signHashResponseBO = signHashResponseList.get(j);
                // Signature i goes to file i of the group, for as many signatures as the response
                // holds, and each assigned file also takes the transactionId later used as a
                // folder name.
                for(int i = 0; i < signHashResponseBO.signatures.length; i++){
                    FileInfo fileInfo = credentialFileInfoList.get(i);
                    fileInfo.signatureBase64 = signHashResponseBO.signatures[i];
                    fileInfo.transactionId = signHashResponseBO.transactionId;
                }
                
                j++;
            }
            
            // Insertion phase: each file's signer writes the signed result to outputName; only the
            // PDF signer reports failure by its return value, so the existence of outputName is
            // checked for every type.
            for(Map.Entry<String, List<FileInfo>> kvp : fileInfoMap.entrySet()){
                List<FileInfo> credentialFileInfoList = kvp.getValue();
                
                for(int i = 0; i < credentialFileInfoList.size(); i++){
                    FileInfo fileInfo = credentialFileInfoList.get(i);
                    
                    if("pdf".equals(fileInfo.fileType)){
                        if (!fileInfo.pdfSig.insertSignature(fileInfo.signatureBase64, fileInfo.outputName, hashAlgorithmString)) {
                            logger.error("Sign ERROR: insertSignature ERROR");

                            response.error = ObjectError.SIGN_FILE_BASE64_ERROR;
                            return response;
                        }
                    }
                    else if("xml".equals(fileInfo.fileType))
                    {
                        fileInfo.xmlSignature.insertSignature(fileInfo.signatureBase64, fileInfo.outputName);
                    }
                    else if("docx".equals(fileInfo.fileType) || "xlsx".equals(fileInfo.fileType) || "pptx".equals(fileInfo.fileType)){
                        fileInfo.ooxmlSig.insertSignature(fileInfo.signatureBase64, fileInfo.outputName);
                    }
                    
                    File signedFile = new File(fileInfo.outputName);
                    if(!signedFile.exists()){
                        logger.error("Sign ERROR: verify signed file is INVALID");
                        response.error = ObjectError.SIGN_FILE_BASE64_ERROR;
                        return response;
                    }
                    
                    // The signed bytes are read as Base64 before verification, but a PDF that then
                    // fails verification is not returned because the method exits with an error.
                    fileInfo.signedFileBase64 = FileUtils.encodeFileToBase64Binary(fileInfo.outputName);
                    
                    if ("pdf".equals(fileInfo.fileType)) {
                        // Signed PDFs are re-verified with unsigned files disallowed, using the
                        // OCSP choice made for the credentials; any failure aborts the batch with
                        // FILE_PDF_CONTAIN_SIGNATURE_INVALID.
                        VerifyFileResult verifyFileResult = Functions.verifyFilePdf(fileInfo.outputName, useOcspVerifyCert, configSystem.configConnectNetwork, false);
                        if(verifyFileResult == null || (verifyFileResult != null && !verifyFileResult.isValid)){
                            logger.error("Sign ERROR: verify signed file is INVALID: " + JsonUtil.encodeJson(verifyFileResult));
                            response.error = ObjectError.FILE_PDF_CONTAIN_SIGNATURE_INVALID;
                            return response;
                        }
                    }

                }
            }

            // lưu file vào hệ thống nếu lưu được với từng file đã ký 
            response.signedFileBase64List = new ArrayList<>();
            // Signed files are returned in the original input order; the local copies saved
            // afterwards are best effort, and a failure there does not change the response.
            for(int i = 0; i < fileInfoList.size(); i++){
                FileInfo fileInfo = fileInfoList.get(i);
                
                response.signedFileBase64List.add(fileInfo.signedFileBase64);
                
                try {
                    // Copies go to SIGNED_FILE_FOLDER_PATH/userId/yyyyMMdd/transactionId; the user
                    // id and the service's transaction id are path segments, so the result must
                    // pass isInsideFolder or the copy is skipped.
                    String folderDestPath = Constants.SIGNED_FILE_FOLDER_PATH + Constants.FILE_SEPARATOR + objectRequest.userId + Constants.FILE_SEPARATOR
                            + DateTimeUtils.convertDateTimeToString(new Date(), "yyyyMMdd") + Constants.FILE_SEPARATOR + fileInfo.transactionId;

                    if (!isInsideFolder(folderDestPath, Constants.SIGNED_FILE_FOLDER_PATH + Constants.FILE_SEPARATOR)) {
                        logger.error("Signed file folder is outside of the signed files folder: " + folderDestPath);
                        continue;
                    }

                    // The base name of docName, a random six-character suffix and the file type
                    // form the name; if that file already exists a new suffix is drawn.
                    String fileDestPath = folderDestPath + Constants.FILE_SEPARATOR + FilenameUtils.getBaseName(fileInfo.docName) + "_" + CommonUtils.randomString(6, true) + "." + fileInfo.fileType;
                    while (new File(fileDestPath).exists()) {
                        fileDestPath = folderDestPath + Constants.FILE_SEPARATOR + FilenameUtils.getBaseName(fileInfo.docName) + "_" + CommonUtils.randomString(6, true) + "." + fileInfo.fileType;
                    }

                    if (FileUtils.checkExistOrCreateFolder(folderDestPath)) {
                        boolean copyFileResult = FileUtils.copyFile(fileInfo.outputName, fileDestPath);
                        if (copyFileResult) {
                            fileInfo.fileDestPath = fileDestPath;
                            
                            // Only a copy that was actually made is reported back to the account
                            // service, with its local path, through updateFileInfo.
                            MySignApi.updateFileInfo("https://remotesigning.example:8778", fileInfo, objectRequest.loginAccessToken, objectRequest.timeout, configSystem.configConnectNetwork);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            // The error field is cleared so the reply carries only the results.
            response.error = null;
            
            return response;
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.error = ObjectError.SIGN_FILE_BASE64_ERROR;
            return response;
        }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }

    }


    /**
     * Asks the account service for a transaction report of type day or month and returns its
     * content as reportTransResult. The size sent is reportSize plus reportSizeRemoved; for
     * example reportSize 10 and reportSizeRemoved 2 request 12 entries.
     */
    @RequestMapping(value = {"/exportReportTrans"},
            method = {RequestMethod.GET, RequestMethod.POST}
    )
    public static ObjectResponse exportReportTrans(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null) return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            //check valid input
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            if (!Functions.checkLoginAccessTokenValid(objectRequest)) {
                response.error = ObjectError.ACCESS_TOKEN_INVALID;
                return response;
            }
            if (!checkReportTypeValid(objectRequest)) {
                response.error = ObjectError.SIGN_REPORT_TYPE_INVALID;
                return response;
            }
            // reportSize must be positive while reportSizeRemoved may be zero, so the sum sent is
            // always at least 1.
            if (objectRequest.reportSize <= 0) {
                response.error = ObjectError.REPORT_SIZE_INVALID;
                return response;
            }
            if (objectRequest.reportSizeRemoved < 0) {
                response.error = ObjectError.REPORT_SIZE_REMOVED_INVALID;
                return response;
            }
            if (!Functions.checkLoginAccessTokenValid(objectRequest)) {
                response.error = ObjectError.ACCESS_TOKEN_INVALID;
                return response;
            }

            //parse token
            AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
            Date now = new Date();
            if (login_access_token_current.exp < (now.getTime() / 1000)) {
                response.error = ObjectError.SESSION_EXPIRED;
                return response;
            }

            try {
                ConfigSystem configSystem = readConfig(login_access_token_current.sub);

                //call API
                ExportReportResponseBO result = MySignApi.exportReport("https://remotesigning.viettel.vn:8778",
                        objectRequest.reportType,
                        objectRequest.reportSize + objectRequest.reportSizeRemoved,
                        objectRequest.loginAccessToken,
                        objectRequest.timeout,
                        configSystem.configConnectNetwork
                );

                if (result == null) {
                    response.error = ObjectError.EXPORT_REPORT_TRANS_ERROR;
                    return response;
                }
                if (!result.success) {
                    logger.error("ERROR exportReportTrans: " + "\n" + "Error: " + result.message + "\n" + "Error: " + result.code);
                    ObjectError error = MySignApi.parseErrorCode(result.code, result.message);
                    if (error != null) {
                        response.error = error;
                    } else {
                        response.error = ObjectError.EXPORT_REPORT_TRANS_ERROR;
                    }
                    return response;
                }

                if (result == null || result.data == null) {
                    response.error = ObjectError.EXPORT_REPORT_TRANS_ERROR;
                    return response;
                }

                response.reportTransResult = result.data.content;

                return response;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.EXPORT_REPORT_TRANS_ERROR;
                return response;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Returns the account's agency list from the service unchanged, after the session and token
     * checks.
     */
    @RequestMapping(value = {"/getAgencyList"},
            method = {RequestMethod.GET, RequestMethod.POST}
    )
    public static ObjectResponse getAgencyList(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null) return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            //check valid input
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            if (!Functions.checkLoginAccessTokenValid(objectRequest)) {
                response.error = ObjectError.ACCESS_TOKEN_INVALID;
                return response;
            }

            //parse token
            AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
            Date now = new Date();
            if (login_access_token_current.exp < (now.getTime() / 1000)) {
                response.error = ObjectError.SESSION_EXPIRED;
                return response;
            }

            try {
                ConfigSystem configSystem = readConfig(login_access_token_current.sub);

                //call API
                GetAgencyListResponseBO result = MySignApi.getAgencyList("https://remotesigning.viettel.vn:8778",
                        objectRequest.loginAccessToken,
                        objectRequest.timeout,
                        configSystem.configConnectNetwork
                );

                if (result == null) {
                    response.error = ObjectError.GET_AGENCY_LIST_ERROR;
                    return response;
                }
                if (!result.success) {
                    logger.error("ERROR getAgencyList: " + "\n" + "Error: " + result.message + "\n" + "Error: " + result.code);
                    ObjectError error = MySignApi.parseErrorCode(result.code, result.message);
                    if (error != null) {
                        response.error = error;
                    } else {
                        response.error = ObjectError.GET_AGENCY_LIST_ERROR;
                    }
                    return response;
                }

                if (result == null || result.data == null) {
                    response.error = ObjectError.GET_AGENCY_LIST_ERROR;
                    return response;
                }

                response.agencyList = result.data;

                return response;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.GET_AGENCY_LIST_ERROR;
                return response;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Searches the account's signing transactions with validated filters and page size, then marks
     * which transactions have a signed copy on this machine.
     */
    @RequestMapping(value = {"/searchTrans"},
            method = {RequestMethod.GET, RequestMethod.POST}
    )
    public static ObjectResponse searchTrans(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null) return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            //check valid input
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            if (!Functions.checkLoginAccessTokenValid(objectRequest)) {
                response.error = ObjectError.ACCESS_TOKEN_INVALID;
                return response;
            }
            if (!checkSearchStatusValid(objectRequest)) {
                response.error = ObjectError.SEARCH_STATUS_INVALID;
                return response;
            }
            if (!checkSearchAgencyValid(objectRequest)) {
                response.error = ObjectError.SEARCH_AGENCY_INVALID;
                return response;
            }
            if (!checkSearchFileTypeValid(objectRequest)) {
                response.error = ObjectError.SEARCH_FILE_TYPE_INVALID;
                return response;
            }
            if (!checkDateToValid(objectRequest)) {
                response.error = ObjectError.DATE_TO_INVALID;
                return response;
            }
            if (!checkDateFromValid(objectRequest)) {
                response.error = ObjectError.DATE_FROM_INVALID;
                return response;
            }
            if (!checkSearchSizeValid(objectRequest)) {
                response.error = ObjectError.SEARCH_SIZE_INVALID;
                return response;
            }

            //parse token
            AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
            Date now = new Date();
            if (login_access_token_current.exp < (now.getTime() / 1000)) {
                response.error = ObjectError.SESSION_EXPIRED;
                return response;
            }

            try {
                ConfigSystem configSystem = readConfig(login_access_token_current.sub);

                //call API
                SearchTransResponseBO result = MySignApi.searchTrans("https://remotesigning.viettel.vn:8778",
                        objectRequest.dateFrom,
                        objectRequest.dateTo,
                        objectRequest.searchAgency,
                        objectRequest.searchStatus,
                        objectRequest.searchFileType,
                        objectRequest.searchSize,
                        objectRequest.searchPage,
                        objectRequest.loginAccessToken,
                        objectRequest.timeout,
                        configSystem.configConnectNetwork
                );

                if (result == null) {
                    response.error = ObjectError.SEARCH_TRANS_ERROR;
                    return response;
                }
                if (!result.success) {
                    logger.error("ERROR searchTrans: " + "\n" + "Error: " + result.message + "\n" + "Error: " + result.code);
                    ObjectError error = MySignApi.parseErrorCode(result.code, result.message);
                    if (error != null) {
                        response.error = error;
                    } else {
                        response.error = ObjectError.SEARCH_TRANS_ERROR;
                    }
                    return response;
                }

                if (result == null || result.data == null) {
                    response.error = ObjectError.SEARCH_TRANS_ERROR;
                    return response;
                }

                String signedFileFolderPath = Constants.SIGNED_FILE_FOLDER_PATH;

                // mark each transaction, file and link whose signed file is present on the local disk
                if(result.data.content != null && result.data.content.size() != 0){
                    for(int i = 0; i < result.data.content.size(); i++){
                        TranInfoBO tranInfoBO = result.data.content.get(i);

                        if(tranInfoBO == null) continue;

                        // The exist flags are reset to false first, so a value sent by the service
                        // does not survive unless a local file is found.
                        tranInfoBO.exist = false;

                        if(tranInfoBO.list_file == null || tranInfoBO.list_file.size() == 0) continue;

                        for(int j = 0; j < tranInfoBO.list_file.size(); j++){
                            FileInfoBO fileInfoBO = tranInfoBO.list_file.get(j);
                            if(fileInfoBO == null) continue;

                            fileInfoBO.exist = false;

                            if(fileInfoBO.link == null || fileInfoBO.link.size() == 0) continue;

                            for(int t = 0; t < fileInfoBO.link.size(); t++){
                                LinkBO linkBO = fileInfoBO.link.get(t);
                                if(linkBO == null) continue;

                                linkBO.exist = false;
                                // A link counts as present only when its server_type is local, its
                                // url lies inside the signed-files folder and the file exists; one
                                // present link marks its file and its transaction as present too.
                                if("local".equals(linkBO.server_type) && isInsideFolder(linkBO.url, signedFileFolderPath)
                                    && new File(linkBO.url).exists()){
                                    linkBO.exist = true;
                                    fileInfoBO.exist = true;
                                    tranInfoBO.exist = true;
                                }
                            }
                        }
                    }
                }

                response.searchTransContent = result.data;

                return response;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.SEARCH_TRANS_ERROR;
                return response;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Returns the Base64 content of signed files the client lists, using only links the client
     * marked as existing whose path lies inside this login's user folder and still exists. Files
     * without a readable link keep fileBase64 unset, and the updated list is returned as fileList.
     */
    @RequestMapping(value = {"/getSignedFileInTrans"},
            method = {RequestMethod.GET, RequestMethod.POST}
    )
    public static ObjectResponse getSignedFileInTrans(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null) return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            //check valid input
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            if (!checkLoginAccessTokenValid(objectRequest)) {
                response.error = ObjectError.ACCESS_TOKEN_INVALID;
                return response;
            }
            if (!checkFileListValid(objectRequest)) {
                response.error = ObjectError.GET_SIGNED_FILE_ERROR;
                return response;
            }

            //parse token
            AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
            if (login_access_token_current.exp < (new Date().getTime() / 1000)) {
                response.error = ObjectError.SESSION_EXPIRED;
                return response;
            }

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            List<FileInfoBO> fileList = mapper.readValue(objectRequest.fileList, new TypeReference<List<FileInfoBO>>(){});
            // An empty parsed list is refused with the same GET_SIGNED_FILE_ERROR as a missing
            // one.
            if(fileList == null || fileList != null && fileList.size() == 0){
                response.error = ObjectError.GET_SIGNED_FILE_ERROR;
                return response;
            }

            try {
                // only the files signed under this login's own user folder
                String signedFileFolderPath = Constants.SIGNED_FILE_FOLDER_PATH + Constants.FILE_SEPARATOR + login_access_token_current.sub;
                // isInsideFolder requires a strict child, so a blank sub, which resolves to the
                // base folder itself, or a sub leading outside it, is refused here.
                if (!isInsideFolder(signedFileFolderPath, Constants.SIGNED_FILE_FOLDER_PATH)) {
                    response.error = ObjectError.GET_SIGNED_FILE_ERROR;
                    return response;
                }
                response.signedFileBase64List = new ArrayList<>();

                for(int i = 0; i < fileList.size(); i++){
                    FileInfoBO fileInfoBO = fileList.get(i);
                    if(fileInfoBO == null) continue;

                    if(!fileInfoBO.exist) continue;
                    if(fileInfoBO.link == null || fileInfoBO.link.size() == 0) continue;

                    for(int t = 0; t < fileInfoBO.link.size(); t++){
                        LinkBO linkBO = fileInfoBO.link.get(t);
                        if(linkBO == null) continue;

                        if(!linkBO.exist) continue;

                        //get signed file on the local disk
                        if("local".equals(linkBO.server_type) && isInsideFolder(linkBO.url, signedFileFolderPath)
                                && new File(linkBO.url).exists()) {
                            // The first readable link wins and the loop moves to the next file;
                            // when encoding returns null, that link's extension becomes
                            // fileInfoBO.type and the next link is tried.
                            String signedFileBase64 = FileUtils.encodeFileToBase64Binary(linkBO.url);
                            if(signedFileBase64 != null){
                                fileInfoBO.fileBase64 = signedFileBase64;
                                break;
                            } else {
                                String extension = FilenameUtils.getExtension(linkBO.url);
                                if(extension != null && extension.length() != 0){
                                    fileInfoBO.type = extension;
                                }
                            }
                        }
                    }
                }

                response.fileList = fileList;

                return response;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.GET_SIGNED_FILE_ERROR;
                return response;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Runs the same search without paging, asking for Integer.MAX_VALUE rows from page 0, turns
     * each transaction into a spreadsheet row, saves it as an .xls file under the user's export
     * folder and returns that file as Base64.
     */
    @RequestMapping(value = {"/downloadSearchTransResult"},
            method = {RequestMethod.GET, RequestMethod.POST}
    )
    public static ObjectResponse downloadSearchTransResult(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if (!isValidRequest(request)) return null;
        if (objectRequestSimple == null) return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            //check valid input
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }
            if (!Functions.checkLoginAccessTokenValid(objectRequest)) {
                response.error = ObjectError.ACCESS_TOKEN_INVALID;
                return response;
            }
            if (!checkSearchStatusValid(objectRequest)) {
                response.error = ObjectError.SEARCH_STATUS_INVALID;
                return response;
            }
            if (!checkSearchAgencyValid(objectRequest)) {
                response.error = ObjectError.SEARCH_AGENCY_INVALID;
                return response;
            }
            if (!checkSearchFileTypeValid(objectRequest)) {
                response.error = ObjectError.SEARCH_FILE_TYPE_INVALID;
                return response;
            }
            if (!checkDateToValid(objectRequest)) {
                response.error = ObjectError.DATE_TO_INVALID;
                return response;
            }
            if (!checkDateFromValid(objectRequest)) {
                response.error = ObjectError.DATE_FROM_INVALID;
                return response;
            }

            //parse token
            AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
            Date now = new Date();
            if (login_access_token_current.exp < (now.getTime() / 1000)) {
                response.error = ObjectError.SESSION_EXPIRED;
                return response;
            }

            try {
                ConfigSystem configSystem = readConfig(login_access_token_current.sub);

                //call API
                SearchTransResponseBO result = MySignApi.searchTrans("https://remotesigning.viettel.vn:8778",
                        objectRequest.dateFrom,
                        objectRequest.dateTo,
                        objectRequest.searchAgency,
                        objectRequest.searchStatus,
                        objectRequest.searchFileType,
                        Integer.MAX_VALUE,
                        0,
                        objectRequest.loginAccessToken,
                        objectRequest.timeout,
                        configSystem.configConnectNetwork
                );

                if (result == null) {
                    response.error = ObjectError.SEARCH_TRANS_ERROR;
                    return response;
                }
                if (!result.success) {
                    logger.error("ERROR searchTrans: " + "\n" + "Error: " + result.message + "\n" + "Error: " + result.code);
                    ObjectError error = MySignApi.parseErrorCode(result.code, result.message);
                    if (error != null) {
                        response.error = error;
                    } else {
                        response.error = ObjectError.SEARCH_TRANS_ERROR;
                    }
                    return response;
                }

                if (result == null || result.data == null) {
                    response.error = ObjectError.SEARCH_TRANS_ERROR;
                    return response;
                }

                List<TranInfoExportBO> tranInfoExportBOList = new ArrayList<>();
                if(result.data.content != null && result.data.content.size() != 0){
                    for(int i = 0; i < result.data.content.size(); i++){
                        TranInfoBO tranInfoBO = result.data.content.get(i);

                        if(tranInfoBO == null) continue;

                        TranInfoExportBO tranInfoExportBO = new TranInfoExportBO();
                        // index is the position in the service's list plus one, so a skipped null
                        // entry leaves a gap in the numbering.
                        tranInfoExportBO.index = i + 1;
                        tranInfoExportBO.id = tranInfoBO.id;
                        tranInfoExportBO.description = tranInfoBO.description;
                        // signfileListMySign sends descriptions Base64-encoded, so they are
                        // decoded here, keeping the raw text when decodeBase64ToString returns
                        // null.
                        tranInfoExportBO.description = CommonUtils.decodeBase64ToString(tranInfoBO.description);
                        if(tranInfoExportBO.description == null) tranInfoExportBO.description = tranInfoBO.description;
                        tranInfoExportBO.status_message = tranInfoBO.status_message;
                        tranInfoExportBO.device_name = tranInfoBO.device_name;
                        tranInfoExportBO.app_name = tranInfoBO.app_name;

                        try{
                            // Dates are reformatted from yyyy-MM-dd HH:mm:ss to dd-MM-yyyy
                            // HH:mm:ss; an unparsable date is logged and the field stays unset.
                            Date myDate = DateTimeUtils.convertStringToTime(tranInfoBO.created_date, "yyyy-MM-dd HH:mm:ss");
                            tranInfoExportBO.created_date = DateTimeUtils.convertDateTimeToString(myDate, "dd-MM-yyyy HH:mm:ss");
                        }
                        catch (Exception e){
                            logger.error(e);
                        }

                        tranInfoExportBO.fileNameList = "";
                        List<String> fileList = new ArrayList<>();
                        if(tranInfoBO.datas != null && tranInfoBO.datas.size() != 0){
                            // Document names, also sent Base64-encoded, are decoded and numbered
                            // one per line, such as 1. report.pdf and 2. data.xml, keeping the raw
                            // value when decoding fails.
                            for(String data : tranInfoBO.datas){
                                String decode = CommonUtils.decodeBase64ToString(data);
                                if(decode != null){
                                    fileList.add("" + (fileList.size() + 1) + ". " + decode);
                                }
                                else{
                                    fileList.add("" + (fileList.size() + 1) + ". " + data);
                                }
                            }
                            tranInfoExportBO.fileNameList = String.join("\n", fileList);
                        }

                        tranInfoExportBO.fileTypeList = "";
                        List<String> fileTypeList = new ArrayList<>();
                        if(tranInfoBO.list_file != null && tranInfoBO.list_file.size() != 0){
                            for(FileInfoBO fileInfoBO : tranInfoBO.list_file){
                                if(fileInfoBO == null) continue;

                                String type = "";
                                // Type preference is origin_type, then type, then other, and other
                                // is shown with the Vietnamese label Khác.
                                if(fileInfoBO.origin_type != null && fileInfoBO.origin_type.trim().length() != 0){
                                    type = fileInfoBO.origin_type.trim();
                                }
                                else if(fileInfoBO.type != null && fileInfoBO.type.trim().length() != 0){
                                    type = fileInfoBO.type.trim();
                                }
                                else{
                                    type = "other";
                                }
                                if("other".equals(type)){
                                    fileTypeList.add("" + (fileTypeList.size() + 1) + ". Khác");
                                }
                                else{
                                    fileTypeList.add("" + (fileTypeList.size() + 1) + ". " + type);
                                }
                            }
                            tranInfoExportBO.fileTypeList = String.join("\n", fileTypeList);
                        }

                        tranInfoExportBOList.add(tranInfoExportBO);
                    }
                }

                // FilenameUtils.getName keeps only the last path segment of userId, so a value
                // like a/../b contributes just b to the folder path.
                String folderDestPath = Constants.SEARCH_EXPORT_FOLDER_PATH +
                        Constants.FILE_SEPARATOR +
                        FilenameUtils.getName(objectRequest.userId) +
                        Constants.FILE_SEPARATOR +
                        DateTimeUtils.convertDateTimeToString(new Date(), "yyyyMMdd");

                // The file name stamp uses the yyyyMMdd_hhmmss pattern plus a random six-character
                // suffix; an existing name draws a new suffix.
                String fileDestPath = folderDestPath +
                        Constants.FILE_SEPARATOR +
                        "search_export_" +
                        DateTimeUtils.convertDateTimeToString(new Date(), "yyyyMMdd_hhmmss") +
                        "_" +
                        CommonUtils.randomString(6, true) + ".xls";
                while(new File(fileDestPath).exists()){
                    fileDestPath = folderDestPath +
                            Constants.FILE_SEPARATOR +
                            "search_export_" +
                            DateTimeUtils.convertDateTimeToString(new Date(), "yyyyMMdd_hhmmss") +
                            "_" +
                            CommonUtils.randomString(6, true) + ".xls";
                }

                //check exist or create folder
                FileUtils.checkExistOrCreateFolder(folderDestPath);

                HSSFWorkbook hssfwb = null;
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // The workbook is written to memory, then to the destination file through a
                // try-with-resources stream, and the file is finally read back as Base64 for the
                // reply.
                hssfwb = FileUtils.exportReport(tranInfoExportBOList);
                hssfwb.write(os);
                try (FileOutputStream fos = new FileOutputStream(fileDestPath)) {
                    os.writeTo(fos);
                }
                os.flush();

                if(new File(fileDestPath).exists()){
                    String fileBase64 = FileUtils.encodeFileToBase64Binary(fileDestPath);
                    if(fileBase64 != null){
                        response.fileBase64 = fileBase64;
                        return response;
                    }
                }

                // Any failure to produce or read back the export file ends as SEARCH_TRANS_ERROR.
                response.error = ObjectError.SEARCH_TRANS_ERROR;
                return response;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.SEARCH_TRANS_ERROR;
                return response;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first, and requires
     * path to lie strictly below folder. A separator is appended to the base, so /data/signed2/x
     * does not count as inside /data/signed, and the folder itself does not count either. Null
     * arguments or canonicalisation errors give false.
     */
    private static boolean isInsideFolder(String path, String folder) {
        if (path == null || folder == null) return false;
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Marks the upload as png and hands it to convertFile; the JPG endpoint below differs only in
     * the type it sets.
     */
    @RequestMapping(value = "/convertFilePngToPdf", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse convertFilePngToPdf(ObjectRequestSimple objectRequestSimple,
                                                     HttpServletRequest request) {

        if (!isValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        objectRequest.setFileType("png");
        return convertFile(objectRequest);
    }

    @RequestMapping(value = "/convertFileJpgToPdf", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse convertFileJpgToPdf(ObjectRequestSimple objectRequestSimple,
                                                     HttpServletRequest request) {

        if (!isValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        objectRequest.setFileType("jpg");
        return convertFile(objectRequest);
    }

    /**
     * Converts a PNG or JPG upload into a PDF returned as Base64 with its page count. Only png and
     * jpg, trimmed and in any case, are accepted; anything else gives FILE_TYPE_INVALID.
     */
    public static ObjectResponse convertFile(ObjectRequest objectRequest) {
        ObjectResponse response = new ObjectResponse();

        try {

            if (!checkSessionIDValid(objectRequest)) {
                response.error = ObjectError.SESSION_ID_INVALID;
                return response;
            }

            if (objectRequest == null || objectRequest.getFileBase64() == null) {
                response.error = ObjectError.FILE_BASE64_NULL;
                return response;
            }

            String fileType = objectRequest.getFileType();
            if (fileType == null || fileType.trim().length() == 0) {
                response.error = ObjectError.FILE_TYPE_NULL;
                return response;
            }

            fileType = fileType.trim().toLowerCase();
            logger.info("Convert to fileType: " + fileType);
            switch (fileType) {

                case "png":
                case "jpg":
                    byte[] fileByteArray = null;
                    try {
                        // Decoding applies no space-to-'+' mapping, as in the other file checks.
                        fileByteArray = Base64.decodeBase64(objectRequest.getFileBase64());
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        response.error = ObjectError.FILE_BASE64_INVALID;
                        return response;
                    }

                    if (fileByteArray == null || fileByteArray.length == 0) {
                        response.error = ObjectError.FILE_BASE64_INVALID;
                        return response;
                    }

                    String inputFile = FileUtils.generateTempFile();
                    logger.info("Write to inputFile: " + inputFile);
                    try {
                        FileUtils.writeFile(inputFile, fileByteArray);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
                        return response;
                    }

                    String outputName = FileUtils.generateTempFile();
                    try {

                        if (inputFile == null) {
                            response.error = ObjectError.NON_SELECT_FILE;
                            return response;
                        }

                        File input = new File(inputFile);
                        if (!input.exists()) {
                            response.error = ObjectError.SELECT_FILE_ERROR_NOT_EXISTS;
                            return response;
                        }

                        logger.info("Write to inputFile SUCCESS: " + inputFile);

                        String fileBase64 = null;
                        logger.info("Convert to outputName: " + outputName);
                        String convertResult = "error";
                        switch (fileType) {
                            case "png":
                            case "jpg":
                                // image2Pdf signals success with null and failure with a message,
                                // so any non-null result aborts with CONVERT_FILE_ERROR.
                                convertResult = FileUtils.image2Pdf(inputFile, outputName);
                                if (convertResult != null) {
                                    logger.error("convertResult ERROR: " + convertResult);
                                    response.error = ObjectError.CONVERT_FILE_ERROR;
                                    return response;
                                }

                                logger.info("Convert to base64: " + outputName);
                                fileBase64 = FileUtils.encodeFileToBase64Binary(outputName);
                                logger.info("Convert to base64 SUCCESS: " + outputName);

                                if (fileBase64 == null || fileBase64.length() == 0 || outputName == null) {
                                    response.error = ObjectError.CONVERT_FILE_ERROR;
                                    return response;
                                }

                                // fileBase64 is set before the PDF is reopened, so a reply can
                                // carry the PDF together with FILE_PDF_INVALID if reading it back
                                // fails.
                                response.fileBase64 = fileBase64;
                                PdfReader reader = null;
                                try {
                                    try {
                                        reader = new PdfReader(outputName);
                                    } catch (Exception e) {
                                        logger.error(e.getMessage(), e);
                                        response.error = ObjectError.FILE_PDF_INVALID;
                                    }

                                    logger.info("Convert to outputName SUCCESS: " + outputName);
                                    if (reader != null) {
                                        int numberOfPages = reader.getNumberOfPages();
                                        response.numberOfPages = numberOfPages;
                                        if (fileType.equals("doc") || fileType.equals("docx")
                                                || fileType.equals("xls") || fileType.equals("xlsx")
                                                || fileType.equals("ppt") || fileType.equals("pptx")) {
                                            response.positionExtraSignatureList = getPositionExtraSignatureList(reader);
                                            response.positionMainSignatureList = getPositionMainSignatureList(reader);
                                            response.maxWidthPage = getMaxWidthPage(reader);
                                        }
                                    } else {
                                        response.error = ObjectError.FILE_PDF_INVALID;
                                    }
                                } finally {
                                    if (reader != null) {
                                        reader.close();
                                    }
                                }

                                break;

                            default:
                                response.error = ObjectError.FILE_TYPE_INVALID;
                                return response;
                        }

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        response.error = ObjectError.CONVERT_FILE_ERROR;
                        return response;
                    } finally {
                        // Both temporary files are deleted on every exit from this try, including
                        // the early returns.
                        FileUtils.deleteFile(inputFile);
                        FileUtils.deleteFile(outputName);
                    }

                    break;

                default:
                    response.error = ObjectError.FILE_TYPE_INVALID;
                    break;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.error = ObjectError.PROCESS_ERROR;
            return response;
        }
        return response;
    }

    /**
     * Returns the bundled example PDF at EXAMPLE_PDF_FILE_PATH with its signature positions and
     * page sizes for previewing layouts. Success returns from inside the reader block; every path
     * that reaches the end, such as a missing file or zero pages, gets PROCESS_ERROR.
     */
    @RequestMapping(value = "/getFilePdfExample", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse getFilePdfExample(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        if (!isValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();

        try {
            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

            if (!checkLoginAccessTokenValid(objectRequest)) {
                response.error = ObjectError.ACCESS_TOKEN_INVALID;
                return response;
            }

            AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
            Date now = new Date();
            if (login_access_token_current.exp < now.getTime() / 1000) {
                response.error = ObjectError.SESSION_EXPIRED;
                return response;
            }

            try {
                String filePath = Constants.EXAMPLE_PDF_FILE_PATH;

                try {
                    File file = new File(filePath);
                    if (file.exists()) {
                        String fileBase64 = FileUtils.encodeFileToBase64Binary(filePath);
                        if (fileBase64 != null) {
                            response.fileBase64 = fileBase64;
                            PdfReader reader = null;
                            try {
                                try {
                                    reader = new PdfReader(filePath);
                                } catch (Exception e) {
                                    logger.error(e.getMessage(), e);
                                    response.error = ObjectError.FILE_PDF_INVALID;
                                }

                                if (reader == null) {
                                    response.error = ObjectError.FILE_PDF_INVALID;
                                } else {
                                    int numberOfPages = reader.getNumberOfPages();
                                    response.numberOfPages = numberOfPages;
                                    if (numberOfPages > 0) {
                                        response.positionExtraSignatureList = getPositionExtraSignatureList(reader);
                                        response.positionMainSignatureList = getPositionMainSignatureList(reader);
                                        response.maxWidthPage = getMaxWidthPage(reader);
                                        response.pageSizeList = getPageSizeList(reader);
                                        response.isValid = true;
                                        return response;
                                    }
                                }
                            } catch (Exception e) {
                                logger.error(e.getMessage(), e);
                                response.error = ObjectError.FILE_PDF_INVALID;
                            } finally {
                                if (reader != null) {
                                    reader.close();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.PROCESS_ERROR;
                return response;
            }

            // Reached only when the example could not be returned, which is why the error is set
            // without a condition.
            response.error = ObjectError.PROCESS_ERROR;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
        return response;
    }

    /**
     * Only checks the session and returns an empty response.
     */
    @RequestMapping(value = "/test", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse test(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {

        if (!isValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        ObjectResponse response = new ObjectResponse();
        try {

            if (!checkSessionIDValid(objectRequest)) {
                response.setError(ObjectError.SESSION_ID_INVALID);
                return response;
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
        return response;
    }
}
