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

@RestController
public class Functions {
    public Functions() {
		// Security.addProvider leaves the provider list unchanged when a provider with the same
		// name is already installed, so creating this controller more than once does not stack
		// BouncyCastle entries.
		Security.addProvider(new BouncyCastleProvider());
    }
    
    private static final Logger logger = LogManager.getLogger(Functions.class);
    
    /**
     * Maps a session id to that session's PIN cache, keyed by certificate hash. The map is static,
     * so it is shared by all requests, and this class never removes entries. Lookups trim and
     * lowercase the client's id, so an id stored by getSession is found only if it is already
     * lowercase.
     */
    private static Map<String, Map<String, Pkcs11Secure>> sessionMap = new ConcurrentHashMap<>();
    /**
     * Shared across requests and replaced on every selectCert call.
     */
    private static List<CertInfo> certList = null;
    private static String captchaCode = null;
    
    /**
     * Every endpoint except the blank root returns null when the request fails the localhost check
     * or the application is not running.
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
     * Returns null when hashAlg is acceptable. Null, or SHA1, SHA256, SHA384 or SHA512 compared
     * trimmed and case-insensitively, all pass. Any other name yields FILE_BASE64_INVALID. An
     * exception is logged and also yields null.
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
     * Normalises the name, so " sha384 " becomes "SHA384". Null defaults to SHA256, and an unknown
     * name returns null.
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
     * Returns the DigestInfo header that is placed before a raw hash for PKCS#1 v1.5 RSA signing.
     * Null maps to the SHA-1 prefix here, whereas getDigestAlg maps null to SHA256. Unknown names
     * return null.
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
     * Matching is exact and case-sensitive, unlike the methods above. "SHA384" gives
     * "SHA384withRSA", while "sha384", " SHA384" or null give "SHA1withRSA". The normalised output
     * of getDigestAlg matches exactly.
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
     * Returns the PIN cache for the request's session id, or null for a missing, blank or unknown
     * id.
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

            Map<String, Pkcs11Secure> value = sessionMap.get(objectRequest.getSessionId().trim().toLowerCase());
            if (value == null) {
                return null;
            }
            return value;
        }
        catch (Exception e){
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the PIN-cache key from the certificate base64 plus the token's library name, library
     * path and token name. The same certificate reached through a different library or token
     * therefore gets its own cached PIN. Returns null if the certificate or token info is missing.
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
     * Returns the private key for certInfo. It first tries a PIN cached in pkcs11SecureDict under
     * the certificate hash, then prompts the user for a PIN. On every failure path it sets an
     * error on response and returns null. pkcs11SecureDict must be non-null whenever the
     * certificate hash is non-null.
     */
    private static KeyStore.PrivateKeyEntry GetPrivateKeyEntry(ObjectResponse response, CertInfo certInfo, Map<String, Pkcs11Secure> pkcs11SecureDict) {
        try {
            if(certInfo == null || certInfo.getCert() == null) {
                return null;
            }

            String securePwd = null;
            // Counts PIN submissions across both the cached attempt and the prompts, against a
            // limit of 5. A failed cached PIN uses one of them, which leaves four prompts before
            // PIN_INVALID. With no cached PIN, the user gets five prompts.
            int countCheckPin = 0;
            String hashCertInfo = hashCertInfo(certInfo);
            logger.info("hashCertInfo: "+hashCertInfo);
            if (hashCertInfo != null && pkcs11SecureDict.containsKey(hashCertInfo)) {
                logger.info("pkcs11SecureDict contains hashCertInfo: "+hashCertInfo);

                Pkcs11Secure cspParameter = pkcs11SecureDict.get(hashCertInfo);
                if(cspParameter != null && cspParameter.getKeyPassword() != null) {
                    securePwd = cspParameter.getKeyPassword();
                    try {
                        countCheckPin++;
                        Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result = null;
                        if(Application.getApp() != null && Application.getTokenManager() != null) {
                            boolean isCheck = true;
                            // Login is called at most twice for one PIN. A result code of 5 or 4
                            // on the first call waits 2 seconds and tries again. A code 5 on the
                            // second call just ends the loop.
                            int retryLoginCount = 2;

                            while (isCheck && retryLoginCount > 0) {
                                isCheck = false;
                                retryLoginCount--;
                                result = Application.getTokenManager().login(certInfo, securePwd);
                                // A null result, or one without exactly one entry, does not set
                                // isCheck, so no retry happens. On this cached path, control then
                                // falls through to prompting.
                                if (result == null || result.size() != 1) {
                                    continue;
                                }

                                for (Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> entry : result.entrySet()) {
                                    if (entry != null) {
                                        if(entry.getKey() != null) {
                                            return entry.getKey();
                                        }
                                        else if(entry.getValue() != null && entry.getValue().getResultCode() == 5) {
                                            isCheck = true;
                                            // Sleeping blocks the HTTP request thread for the
                                            // whole wait.
                                            Thread.sleep(2000);
                                        } else if(entry.getValue() != null && entry.getValue().getResultCode() == 4) {
                                            // Code 4 on the last allowed call gives up with
                                            // TOKEN_HAS_BEEN_REMOVED instead of waiting again.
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
                        logger.error(ex.getMessage(), ex);
                        response.setError(ObjectError.SIGN_HASH_BASE64_ERROR);
                        return null;
                    }
                }
            }
            // Reached both when no PIN is cached and when the cached PIN did not yield a key.
            logger.info("pkcs11SecureDict not contains hashCertInfo: "+hashCertInfo);
            KeyStore.PrivateKeyEntry privateKeyEntry;
            CheckPinPanel checkPinPanel = new CheckPinPanel();
            boolean hasCheckPin = true;
            // An empty PIN returns to the prompt without incrementing countCheckPin. Empty
            // submissions therefore repeat until the user enters a PIN or cancels.
            while (hasCheckPin && countCheckPin < 5) {
                checkPinPanel.resetForm();
                
                Object[] options = { "Xác nhận", "Hủy"};
                
                // showFocus and hideFocus bracket the modal dialog, which is parented to the
                // application frame.
                Application.getFrame().showFocus();
                int result = JOptionPane.showOptionDialog(Application.getFrame(), checkPinPanel,"MySign Desktop", JOptionPane.OK_CANCEL_OPTION,	JOptionPane.PLAIN_MESSAGE
                		, null, options, options[0]);
                Application.getFrame().hideFocus();
                
                
                // Any choice except the first button, including closing the dialog, ends signing
                // with USER_CANCLE_SIGN.
                if(result != JOptionPane.YES_OPTION) { 
                	response.setError(ObjectError.USER_CANCLE_SIGN);
                	return null;
                }
                
                //Check PIN
                securePwd = checkPinPanel.getPIN();
                if(securePwd == null || securePwd.isEmpty()) {
                    JOptionPane.showConfirmDialog(null, "Vui lòng nhập PIN của thiết bị!", "MySign Desktop",
                            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                    continue;
                }

                // Counted only after a non-empty PIN is entered, so the limit applies to real
                // login attempts.
                countCheckPin++;
                Map<KeyStore.PrivateKeyEntry, PKCS11MessageCode> result2 = null;
                if(Application.getApp() == null || Application.getTokenManager() == null) {
                    response.setError(ObjectError.SIGN_ERROR);
                    return null;
                }

                privateKeyEntry = null;
                boolean isCheck = true;
                int retryLoginCount = 2;

                while (isCheck && retryLoginCount > 0) {
                    isCheck = false;
                    retryLoginCount--;
                    result2 = Application.getTokenManager().login(certInfo, securePwd);
                    
                    if (result2 == null || result2.size() != 1) { 
                    	continue; 
                    }

                    for (Map.Entry<KeyStore.PrivateKeyEntry, PKCS11MessageCode> entry : result2.entrySet()) {
                        if (entry != null) {
                            if (entry.getKey() != null) {
                                privateKeyEntry = entry.getKey();
                                // The key is recorded rather than returned here, so the PIN can be
                                // cached below before returning.
                                continue;
                            }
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
                                    JOptionPane.showMessageDialog(new JFrame(), "Thiết bị đã bị KHÓA do nhập sai mã PIN nhiều lần, liên hệ nhà cung cấp để mở khóa thiết bị", "MySign Desktop", JOptionPane.ERROR_MESSAGE);
                                    response.setError(ObjectError.USB_LOCKED);
                                    return null;
                                }
                            }
                        }
                    }
                }

                if (privateKeyEntry != null) {
                    // The PIN is cached only after a successful login. Later calls in the same
                    // session then reuse it without prompting.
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
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.SIGN_ERROR);
            return null;
        }
        return null;
    }

    /**
     * Reloads the certificates from all tokens and shows a picker. Returns null on Cancel or a
     * closed dialog, when no row is selected (index -1), or when the index is outside the
     * refreshed list.
     */
    private static CertInfo selectCert () {
        if(Application.getApp() == null || Application.getTokenManager() == null) {
            return null;
        }
        certList = Application.getTokenManager().getCertInfoListInAllToken();
        
        SelectCertPanel selectCertWindow = new SelectCertPanel(certList);
        
        Object[] options = { "Select", "Cancel"};
        
        Application.getFrame().showFocus();
        int result = JOptionPane.showOptionDialog(Application.getFrame(), selectCertWindow,"MySign Desktop", JOptionPane.OK_CANCEL_OPTION,	JOptionPane.PLAIN_MESSAGE
        		, null, options, options[0]);
        Application.getFrame().hideFocus();
        if(result == 0) { 
        	int index = selectCertWindow.getSelectedCertIndex();
            if(index != -1)
            	if(certList.size() > index) {
            		return certList.get(index);
            	}
        }
        	
        return null;
    }

    /**
     * Refreshes certList before the serial lookup, so the search sees tokens inserted since the
     * last call.
     */
    private static CertInfo selectCert (String serialNumber) {
        if(Application.getApp() == null || Application.getTokenManager() == null) {
            return null;
        }
        certList = Application.getTokenManager().getCertInfoListInAllToken();
        return getCertBySerial(serialNumber);
    }

    @RequestMapping(value = "/", method = {RequestMethod.GET, RequestMethod.POST})
    public ObjectResponse getBlank(HttpServletRequest request) {
        return null;
    }
    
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
     * Each call creates a new session with an empty PIN cache, so PINs are never shared between
     * sessions.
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

    @RequestMapping(value = "/checkSessionID", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse checkSessionID (ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
    	if(!isValidRequest(request))
    		return null;
        // A missing wrapper gives a null response, while a missing inner request gives isValid
        // false.
        if(objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();

        ObjectResponse response = new ObjectResponse();
        // Defaults to invalid, so every early return reports an unknown session.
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
     * Stricter than checkSessionID, which does not cap the length: the trimmed id here must also
     * be at most 40 characters.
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
     * Whitespace-only values fail because the length is checked after trimming. The user id is
     * limited to 20 characters.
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
     * Trimmed length must be 1 to 40.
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
     * Trimmed length must be 1 to 10.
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
     * The field is optional. Null, empty and whitespace-only values pass, since their trimmed
     * length is 0, and any value passes up to 40 trimmed characters.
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
     * Only non-blankness is checked here. The content is not parsed.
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
}
