package controller;

import app.Application;
import bo.Cert;
import bo.ConfigSystem;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;
import bo.PageSize;
import bo.Pkcs11Secure;
import bo.Position;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import java.io.File;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import usb.CertInfo;

import utils.CertUtils;
import utils.CommonUtils;
import utils.Constants;
import utils.FileUtils;
import utils.PdfUtils;
import utils.TextLocation;

@RestController
public class Functions {

    private static final Logger logger = LogManager.getLogger(Functions.class);

    private static boolean checkLoginRefreshTokenValid(ObjectRequest objectRequest){
        try{
            // A token that is only whitespace is rejected just like a missing one.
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
    private static boolean checkReportTypeValid(ObjectRequest objectRequest){
        try{
            // Only "month" or "day" are accepted, and the comparison is case-sensitive.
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
    private  static boolean checkSearchStatusValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null)
                return false;
            if (objectRequest.searchStatus == null) //null: tất cả
                return true;
            // A null or empty searchStatus means all statuses. Any other value must be exactly one
            // of the listed codes.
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

    private  static boolean checkSearchFileTypeValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null)
                return false;
            if (objectRequest.searchFileType == null) //null: tất cả
                return true;
            // A null or empty searchFileType means all types. The match is case-insensitive, so
            // "PDF" is accepted.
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

    private static boolean checkDateToValid(ObjectRequest objectRequest){
        try{
            if (objectRequest == null
                    || objectRequest.dateFrom == null
                    || Long.valueOf(objectRequest.dateFrom) <= 0)
                return false;
            return true;
        }
        catch (Exception e){
            logger.error("Check dateTo Valid error: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Non-numeric text makes Long.valueOf throw, which is caught and reported as invalid. Zero and
     * negative values are rejected too.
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
     * The page size must be in the range 1 to 100 inclusive.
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
     * This cache is shared by all requests and is replaced whole on every lookup miss.
     */
    private static List<CertInfo> certList = null;
    /**
     * A miss in the cache triggers a reread of the certificates in all tokens, so a token plugged
     * in after the last read is still found. Returns null when there is no token manager or the
     * serial is in neither list.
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

    @RequestMapping(value = "/selectCert", method = { RequestMethod.GET, RequestMethod.POST })
    public static ObjectResponse selectCert(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
        // A failed request check or a missing body returns null rather than an error response, so
        // the client gets no ObjectResponse at all.
        if(!isValidRequest(request)) return null;
        if (objectRequestSimple == null)
            return null;
        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();

        ObjectResponse response = new ObjectResponse();
        try {
            // The session check comes before any token access, so an invalid session never
            // triggers certificate selection.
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
                        // The response carries the chain built from the selected certificate.
                        // Chain-building failures map to GET_CERT_CHAIN_FAILER, and other failures
                        // map to PROCESS_ERROR.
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
                    CertInfo certInfo = Functions.getCertBySerial(objectRequest.getSerialNumber());
                    // A missing X.509 certificate is reported as NON_SELECT_CERT, the same as a
                    // missing cert record.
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
                // Spaces are turned back into '+' because '+' in a Base64 value sent through a GET
                // query or form body arrives decoded as a space, and Base64 has no space
                // character.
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

            // The hash algorithm is validated first, so a null prefix here means the name passed
            // validation but has no DigestInfo prefix mapped to it.
            byte[] hashAlgorithmString = getDigestInfoPrefix(objectRequest.getHashAlg());
            if(hashAlgorithmString == null) {
                response.setError(ObjectError.HASH_ALG_INVALID);
                return response;
            }
            Map<String, Pkcs11Secure> pkcs11SecureDict = GetPkcs11Secure(objectRequest);
            // An empty map stands in for a missing one, so GetPrivateKeyEntry always receives a
            // non-null dictionary.
            if(pkcs11SecureDict == null) {
                pkcs11SecureDict = new ConcurrentHashMap<String, Pkcs11Secure>();
            }

            try {
                CertInfo currentCertInfo = null;
                try {
                    // Lookup order for a given serial: the cached certificate list, then a
                    // refreshed list from every token, then selectCert with that serial. Without a
                    // serial, the interactive selectCert() is used instead.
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
                        }
                    } else { //Tự cắm USB-Token (Ký bằng hàm chọn chứng thư số)
                        currentCertInfo = Functions.selectCert();
                        if (currentCertInfo == null || currentCertInfo.getCertBO() == null) {
                            response.setError(ObjectError.NON_SELECT_CERT);
                            return response;
                        }
                    }

                    KeyStore.PrivateKeyEntry key = GetPrivateKeyEntry(response, currentCertInfo, pkcs11SecureDict);
                    // A null key means GetPrivateKeyEntry has already written its error into
                    // response, so the response is returned as it stands.
                    if(key == null)
                        return response;

                    // PKCS#1 v1.5 padding applied with a private key yields the same bytes as a
                    // standard RSA signature over the DigestInfo. This lets a hash computed
                    // elsewhere be signed without the original data.
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, key.getPrivateKey());

                    // DigestInfo is the algorithm prefix followed by the raw hash. The hash must
                    // be a digest of the algorithm named by the prefix, or the signature will not
                    // verify against the data it came from.
                    byte[] digestInfoValue = ArrayUtils.addAll(hashAlgorithmString, hash);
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
                // The same space-to-'+' repair as in signHash.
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

            // This maps the requested hash algorithm to a JCA Signature algorithm name. Null means
            // there is no mapping.
            String hashAlgorithmString = getAlgorithmSignHash(objectRequest.getHashAlg());
            if(hashAlgorithmString == null) {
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
                    Signature signature = Signature.getInstance(hashAlgorithmString);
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
     * Reads SYSTEM_CONFIG_PATH/<userId>/config.json and falls back to the default path when userId
     * is blank or that file does not exist. An empty file, a parse error or a read error gives a
     * new ConfigSystem, so the result is never null.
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
                // Unknown keys in the JSON are ignored, so config files may carry fields that
                // ConfigSystem does not declare.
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
     * Collects candidate positions for an extra signature: first one per "./." hit, then one per
     * "Nơi nhận:" hit. If neither is found, a single fallback is used on the last page. Returns
     * null for a null reader, but never an empty list.
     */
    public static List<Position> getPositionExtraSignatureList(PdfReader pdfReader){
        List<Position> result = new ArrayList<>();

        if (pdfReader == null)
            return null;

        List<TextLocation> textPositionList = PdfUtils.searchText(pdfReader, "./.");
        if(textPositionList != null && textPositionList.size() != 0) {
            for (TextLocation position : textPositionList) {
                // Hits whose text contains "../." are dropped even though that text also contains
                // "./.".
                if(position != null && position.Text != null && !position.Text.contains("../.")) {
                    Rectangle pagesize = pdfReader.getPageSize(position.numberPageSign);
                    float x;
                    // x grows with the length of the matched line, capped at 85 characters. For a
                    // 595-wide page and a 40-character line, x = 595 * 0.9 * 40 / 85 = 252. A line
                    // of 85 characters or more gives 535.5, so the two branches meet at 85.
                    if (position.Text.length() > 85) {
                        x = pagesize.getWidth() * 0.9F;
                    } else {
                        x = pagesize.getWidth() * 0.9F * position.Text.length() / 85;
                    }
                    Position signaturePosition = new Position(position.numberPageSign, x, position.endY + 5f);
                    result.add(signaturePosition);
                }
            }
        }
        textPositionList = PdfUtils.searchText(pdfReader, "Nơi nhận:");
        if(textPositionList != null && textPositionList.size() != 0){
            for(TextLocation position : textPositionList){
                Rectangle pagesize = pdfReader.getPageSize(position.numberPageSign);
                // Horizontally centred on the page, offset 6 from the label's startY.
                Position signaturePosition = new Position(position.numberPageSign, pagesize.getWidth()/2, position.startY + 6f);
                result.add(signaturePosition);
            }
        }

        if(result.size() == 0){
            // Fallback: last page, centred, at y = 100. Page numbers here are 1-based.
            Rectangle pagesize = pdfReader.getPageSize(pdfReader.getNumberOfPages());
            Position signaturePosition = new Position(pdfReader.getNumberOfPages(), pagesize.getWidth()/2, 100f);
            result.add(signaturePosition);
        }
        return result;
    }
    /**
     * The same search as getPositionExtraSignatureList in the opposite order: "Nơi nhận:" hits
     * come first, then "./." hits.
     */
    public static List<Position> getPositionMainSignatureList(PdfReader pdfReader){
        List<Position> result = new ArrayList<>();

        if (pdfReader == null)
            return null;
        List<TextLocation> textPositionList = PdfUtils.searchText(pdfReader, "Nơi nhận:");
        if(textPositionList != null && textPositionList.size() != 0) {
            for (TextLocation position : textPositionList) {
                Rectangle pagesize = pdfReader.getPageSize(position.numberPageSign);
                // x is 11/20 of the page width, e.g. 327.25 on a 595-wide page. y is offset -12
                // from the label's startY.
                Position signaturePosition = new Position(position.numberPageSign, 11 * pagesize.getWidth() / 20, position.startY - 12f);
                result.add(signaturePosition);
            }
        }
        textPositionList = PdfUtils.searchText(pdfReader, "./.");
        if (textPositionList != null && textPositionList.size() != 0) {
            for (TextLocation position : textPositionList) {
                if (position != null && position.Text != null && !position.Text.contains("../.")) {
                    Rectangle pagesize = pdfReader.getPageSize(position.numberPageSign);
                    // The same x as for the label, but offset -30 from the startY of the "./."
                    // line.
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
     * Returns -1 for a null reader or a document with no pages, otherwise the widest page width.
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
     * Returns one entry per page in page order, and an empty list rather than null for a null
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
}
