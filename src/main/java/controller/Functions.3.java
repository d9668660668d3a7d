package controller;
import api.MySignApi;
import bo.CloudCA.CredentialInfo;
import bo.CloudCA.CustomerInfo;
import bo.ConfigConnectNetwork;
import bo.ConfigSystem;
import bo.InvalidReason;
import bo.MySign.AccesTokenBO;
import bo.MySign.CertInfoBO;
import bo.MySign.GetCertListResponseBO;
import bo.MySign.GetUserInfoResponseBO;
import bo.MySign.LoginMySignApiResponseBO;
import bo.MySign.MySignApiResponseBO;
import bo.MySign.SendOtpForResetPassResponseBO;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;
import bo.Verifier;
import bo.VerifyFileResult;
import bo.VerifySignatureBO;
import com.itextpdf.text.pdf.PdfReader;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import usb.CertInfo;

import utils.CertUtils;
import utils.CommonUtils;
import utils.FileUtils;
import utils.PdfUtils;
import utils.Utils;

@RestController
public class Functions {
    private static final Logger logger = LogManager.getLogger(Functions.class);
    private static String captchaCode = null;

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
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.error = ObjectError.PROCESS_ERROR;
            return response;
        }

    }

    public static VerifyFileResult verifyFilePdf(String inputFile, boolean useOcspVerifyCert, ConfigConnectNetwork configConnectNetwork, boolean isAllowFileNotContainSignature) {
        VerifyFileResult verifyFileResult = new VerifyFileResult();
        verifyFileResult.isValid = false;
        try {
            // PDF Signature Verify
            List<Verifier> verifiers = PdfUtils.verify(inputFile, useOcspVerifyCert);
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
            for (int i = verifiers.size(); i > 0; i--) {
                Verifier verify = verifiers.get(i - 1);
                if (verify != null) {
                    verifyFileResult.verifySignatureBOList.add(new VerifySignatureBO(verify));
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
                                verifyFileResult.addReason(InvalidReason.FILE_HAS_INVALID_CERTIFICATE);
                            }
                        }
                    }
                }
            }
            if (fileStatus) {
                logger.info("Ket qua verify: Hợp lệ");
                verifyFileResult.isValid = true;
            } else {
                logger.error("Ket qua verify: Không hợp lệ");
            }
        } catch (Exception ex) {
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
                if (sendOtpForResetPassResult == null) {
                    response.setError(ObjectError.SEND_OTP_FOR_RESET_PASS_ERROR);
                    return response;
                } else if (!sendOtpForResetPassResult.success) {
                    logger.error("ERROR: Get sendOtpForResetPass: " + "\nError: " + sendOtpForResetPassResult.message + "\nError: " + sendOtpForResetPassResult.code);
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
                            response.setError(ObjectError.MYSIGN_LOGIN_GET_USER_INFO_ERROR);
                            return response;
                        }

                        CustomerInfo customerInfo = new CustomerInfo();
                        customerInfo.userInfoBO = getUserInfoResponseBO.data;
                        //</editor-fold desc="3.2 Lay thong tin User">
                        //<editor-fold desc="3.3 Lay danh sach cert">
                        boolean useOcspVerifyCert = false;
                        if (configSystem != null && configSystem.configCA != null && configSystem.configCA.useVaVerifyCert && configSystem.configCA.useOcspVerifyCert) {
                            useOcspVerifyCert = true;
                        }
                        // Xu ly tra ve danh sach cert neu lay duoc ve
                        GetCertListResponseBO getCertListResponseBO = MySignApi.getCertList(defineMySignUrl, loginMySignApiResponceBO.data.accessToken, objectRequest.timeout, configSystem.configConnectNetwork);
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

}
