package controller;

import api.CloudCAApi;
import api.MySignApi;
import bo.Cert;
import bo.CloudCA.CertBO;
import bo.CloudCA.CredentialsInfoResponseBO;
import bo.CloudCA.CredentialsListResponseBO;
import bo.CloudCA.DocumentBO;
import bo.CloudCA.LoginResponseBO;
import bo.CloudCA.SignHashRequestBO;
import bo.CloudCA.SignHashResponseBO;
import bo.ConfigDisplaySignTemplate;
import bo.ConfigSystem;
import bo.DisplayConfig;
import bo.FileInfo;
import bo.InfoFile;
import bo.InvalidReason;
import bo.MySign.AccesTokenBO;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;
import bo.TimestampConfig;
import bo.VerifyFileResult;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServletRequest;

import ooxml.SignOOXmlFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import pdf.SignPdfFileAdvance;
import pdf.SignPdfSynchronous;

import usb.CertInfo;

import utils.CertUtils;
import utils.CommonUtils;
import utils.Constants;
import utils.DateTimeUtils;
import utils.EncryptionUtils;
import utils.FileUtils;
import utils.JsonUtil;
import utils.PdfUtils;

import xml.SignXmlFile;

@RestController
public class Functions {
    
    private static final Logger logger = LogManager.getLogger(Functions.class);
    
    /**
     * API ký nhiều file
     * 
     * */
    @RequestMapping(value = "/signfileListMySign", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse signfileListMySign(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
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
        List<InfoFile> infoFileList = null;
        infoFileList = mapper.readValue(objectRequest.infoFileListJson, new TypeReference<List<InfoFile>>(){});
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
        
        for(int i = 0 ; i < fileInfoList.size(); i++){
            FileInfo fileInfo = fileInfoList.get(i);
            
            try {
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
                
                fileInfo.configDisplaySignTemplate = configDisplaySignTemplate;
            }
            
            //check credential ID
            if(fileInfo.credentialId == null || fileInfo.credentialId.trim().length() == 0){
                response.error = ObjectError.CREDENTIAL_ID_INVALID;
                return response;
            }else{
                fileInfo.credentialId = fileInfo.credentialId.trim();
            }
            
            fileInfoList.set(i, fileInfo);
            
        }
        
        ObjectError resultValidateHashAlg = Functions.validateHashAlg(objectRequest);
        if(resultValidateHashAlg != null){
            response.setError(resultValidateHashAlg);
            return response;
        }
        objectRequest.setHashAlg("SHA256");// đối với hàm này force ký SHA256
        String hashAlgorithmString = getDigestAlg(objectRequest.getHashAlg());
        if(hashAlgorithmString == null){
            response.setError(ObjectError.HASH_ALG_INVALID);
            return response;
        }
        
        int timeout = objectRequest.timeout;
        
        if (!checkUserIdValid(objectRequest)) {
            response.error = ObjectError.USER_ID_INVALID;
            return response;
        }
        
        try {
            // login MySign
            LoginResponseBO loginResponceBO = CloudCAApi.login(objectRequest.userId, "https://remotesigning.example:8773", "YOUR_CLIENT_ID", "", "adss:ras:profile:001", objectRequest.timeout, configSystem.configConnectNetwork);
            if (loginResponceBO == null || ((loginResponceBO.access_token == null || loginResponceBO.expires_in <= 0) && (loginResponceBO.error != null || loginResponceBO.error_description != null))) {
                response.error = ObjectError.MYSIGN_LOGIN_ERROR;
                return response;
            }else{
                logger.info(response);
            }
            response.access_token = loginResponceBO.access_token;
            response.expires_in = loginResponceBO.expires_in;
            
            // get Credential list
            CredentialsListResponseBO credentialsListResponseBO = CloudCAApi.getCredentialsList("YOUR_CLIENT_ID", "", "adss:ras:profile:001", objectRequest.userId, loginResponceBO.access_token, "https://remotesigning.example:8773", objectRequest.timeout, configSystem.configConnectNetwork);
            if(credentialsListResponseBO == null){
                response.error = ObjectError.GET_CREDENTIALS_LIST_ERROR;
                return response;
            }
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
                        certificate = CertUtils.getX509Cert(certBO.certificates[0]);
                        certChain = CertUtils.getX509CertChainOfCert(certificate);
                    }
                }catch(Exception e){
                    logger.error(e);
                    response.error = ObjectError.CERT_INVALID;
                    return response;
                }
                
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
                fileInfo.document = new DocumentBO(fileInfo.id, docNameBase64);
                fileInfo.docName = docName;
                fileInfo.docNameBase64 = docNameBase64;
                
                fileInfo.outputName = FileUtils.generateTempFile();
                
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
                if(!FileUtils.writeFile(filePath, fileInfo.fileByteArray)){
                    response.error = ObjectError.FILE_BASE64_WRITE_FILE_ERROR;
                    return response;
                }
                
                try {

                    if("pdf".equals(fileInfo.fileType)){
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
                            String temp = FileUtils.generateTempFile();
                            SignPdfSynchronous.addPageEmpty(fileInfo.fileByteArray, temp, displayConfig);
                        }
                        fileInfo.pdfSig = new SignPdfFileAdvance();

                        fileInfo.base64Hash = fileInfo.pdfSig.createHash(filePath, certChain, displayConfig, timestampConfig, hashAlgorithmString);

                        if (fileInfo.base64Hash == null) {
                            response.error = ObjectError.CREATE_HASH_ERROR;
                            return response;
                        }
                    }
                    else if("xml".equals(fileInfo.fileType)){
                        fileInfo.xmlSignature = new SignXmlFile();
                        fileInfo.tempFile = FileUtils.generateTempFile();
                        String signingTime = DateTimeUtils.convertDateTimeToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                        
                        String dataTag = null;
                        String signatureTag = null;
                        
                        try {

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
                        List<FileInfo> fileInfoList2 = null;
                        
                        if (fileInfoMap.containsKey(fileInfo.credentialId)) {
                            fileInfoList2 = fileInfoMap.get(fileInfo.credentialId);
                            
                            if(fileInfoList2 != null){
                                fileInfoMap.remove(fileInfo.credentialId);
                                fileInfoList2.add(fileInfo);
                                
                                fileInfoMap.put(fileInfo.credentialId, fileInfoList2);
                            }
                        }else{
                            fileInfoList2 = new ArrayList<>();
                            fileInfoList2.add(fileInfo);
                            fileInfoMap.put(fileInfo.credentialId, fileInfoList2);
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
            
            List<SignHashRequestBO> requestList = new ArrayList<>();
            for(Map.Entry<String, List<FileInfo>> kvp : fileInfoMap.entrySet()){
                String credentialId = kvp.getKey();
                List<FileInfo> FileInfoList = kvp.getValue();
                
                String dataDisplayString = "Ky VB tu PM MySign Desktop";

                if (objectRequest.dataDisplay != null && objectRequest.dataDisplay.length() != 0) {
                    dataDisplayString = objectRequest.dataDisplay;
                }

                int length = dataDisplayString.length();
                String dataDisplay = CommonUtils.encodeStringToBase64(dataDisplayString);

                while (dataDisplay.length() > 100) {
                    dataDisplay = CommonUtils.encodeStringToBase64(dataDisplayString.substring(0, length--) + "...");
                }
                
                String[] hashList = new String[FileInfoList.size()];
                DocumentBO[] documents = new DocumentBO[FileInfoList.size()];
                
                for(int i = 0; i < FileInfoList.size(); i++){
                    FileInfo fileInfo = FileInfoList.get(i);
                    
                    hashList[i] = fileInfo.base64Hash;
                    documents[i] = fileInfo.document;
                }
                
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
            
            int timeoutNew = timeout - (int)diff;
            logger.info("timeoutNew is " + timeoutNew + " ms");
            
            List<SignHashResponseBO> signatureListRequestList = CloudCAApi.signHashAsync(requestList, "https://remotesigning.example:8773", response.access_token, timeoutNew, configSystem.configConnectNetwork);
            
            if (signatureListRequestList == null || signatureListRequestList.size() == 0 || requestList.size() != signatureListRequestList.size()) {
                logger.error("Ký không thành công");
                response.error = ObjectError.SIGN_HASH_BASE64_MYSIGN_ERROR;
                return response;
            }
                       
            int j = 0;
            for(Map.Entry<String, List<FileInfo>> kvp : fileInfoMap.entrySet()){
                List<FileInfo> FileInfoList = kvp.getValue();
                
                SignHashResponseBO signHashResponseBO = signatureListRequestList.get(j);
                for(int i = 0; i < signHashResponseBO.signatures.length; i++){
                    FileInfo fileInfo = FileInfoList.get(i);
                    fileInfo.signatureBase64 = signHashResponseBO.signatures[i];
                    fileInfo.transactionId = signHashResponseBO.transactionId;
                }
                
                j++;
            }
            
            for(Map.Entry<String, List<FileInfo>> kvp : fileInfoMap.entrySet()){
                List<FileInfo> FileInfoList = kvp.getValue();
                
                for(int i = 0; i < FileInfoList.size(); i++){
                    FileInfo fileInfo = FileInfoList.get(i);
                    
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
                    
                    fileInfo.signedFileBase64 = FileUtils.encodeFileToBase64Binary(fileInfo.outputName);
                    
                    if ("pdf".equals(fileInfo.fileType)) {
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
            for(int i = 0; i < fileInfoList.size(); i++){
                FileInfo fileInfo = fileInfoList.get(i);
                
                response.signedFileBase64List.add(fileInfo.signedFileBase64);
                
                try {
                    String folderDestPath = Constants.SIGNED_FILE_FOLDER_PATH + Constants.FILE_SEPARATOR + objectRequest.userId + Constants.FILE_SEPARATOR
                            + DateTimeUtils.convertDateTimeToString(new Date(), "yyyyMMdd") + Constants.FILE_SEPARATOR + fileInfo.transactionId;

                    if (!isInsideFolder(Constants.SIGNED_FILE_FOLDER_PATH + Constants.FILE_SEPARATOR, folderDestPath)) {
                        logger.error("Signed file folder is outside of the signed files folder: " + folderDestPath);
                        continue;
                    }

                    String fileDestPath = folderDestPath + Constants.FILE_SEPARATOR + FilenameUtils.getBaseName(fileInfo.docName) + "_" + CommonUtils.randomString(6, true) + "." + fileInfo.fileType;
                    while (new File(fileDestPath).exists()) {
                        fileDestPath = folderDestPath + Constants.FILE_SEPARATOR + FilenameUtils.getBaseName(fileInfo.docName) + "_" + CommonUtils.randomString(6, true) + "." + fileInfo.fileType;
                    }

                    if (FileUtils.checkExistOrCreateFolder(folderDestPath)) {
                        boolean copyFileResult = FileUtils.copyFile(fileInfo.outputName, fileDestPath);
                        if (copyFileResult) {
                            fileInfo.fileDestPath = fileDestPath;
                            
                            MySignApi.updateFileInfo("https://remotesigning.example:8778", fileInfo, objectRequest.loginAccessToken, objectRequest.timeout, configSystem.configConnectNetwork);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            response.error = null;
            
            return response;
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.error = ObjectError.MYSIGN_LOGIN_ERROR;
            return response;
        }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }

    }

    private static boolean isInsideFolder(String baseFolderPath, String path) throws IOException {
        String base = new File(baseFolderPath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
