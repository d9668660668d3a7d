package controller;
import api.MySignApi;
import bo.CloudCA.CredentialInfo;
import bo.CloudCA.CustomerInfo;
import bo.CloudCA.SystemConfig;
import bo.ConfigConnectNetwork;
import bo.ConfigSystem;
import bo.MySign.AccesTokenBO;
import bo.MySign.CertInfoBO;
import bo.MySign.GetCertListResponseBO;
import bo.MySign.GetUserInfoResponseBO;
import bo.MySign.MySignApiResponseBO;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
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
import utils.Constants;
import utils.DateTimeUtils;
import utils.FileUtils;
import utils.JsonUtil;

@RestController
public class Functions {
  private static final Logger logger = LogManager.getLogger(Functions.class);

  private static String captchaCode = null;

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
                ? configSystem.configCA.useVaVerifyCert && configSystem.configCA.useOcspVerifyCert
                : false;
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
        if (login_access_token_current.sub != null
            && login_access_token_current.sub.trim().length() != 0
            && isConfigFolderName(login_access_token_current.sub)) {
          configFilePath =
              utils.Constants.SYSTEM_CONFIG_PATH
                  + utils.Constants.FILE_SEPARATOR
                  + login_access_token_current.sub
                  + utils.Constants.FILE_SEPARATOR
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
          if (!isConfigFolderName(login_access_token_current.sub)) {
            response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
            return response;
          }
          configFilePath =
              utils.Constants.SYSTEM_CONFIG_PATH
                  + utils.Constants.FILE_SEPARATOR
                  + login_access_token_current.sub
                  + utils.Constants.FILE_SEPARATOR
                  + "config.json";
        } else {
          configFilePath = utils.Constants.SYSTEM_CONFIG_PATH_DEFAULT;
        }
        if (!FileUtils.writeFile(configFilePath, configSystemString)) {
          response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
          return response;
        }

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

      if (userId != null && userId.trim().length() != 0 && !isConfigFolderName(userId)) {
        response.error = ObjectError.SAVE_CONFIG_SYSTEM_ERROR;
        return response;
      }

      try {
        String configFilePath = null;

        if (userId != null && userId.trim().length() != 0) {
          configFilePath =
              utils.Constants.SYSTEM_CONFIG_PATH
                  + utils.Constants.FILE_SEPARATOR
                  + userId
                  + utils.Constants.FILE_SEPARATOR
                  + "config.json";
        }

        if (configFilePath == null || !new File(configFilePath).exists()) {
          configFilePath = utils.Constants.SYSTEM_CONFIG_PATH_DEFAULT;
        }

        String configSystemString = null;
        ConfigSystem configSystem = null;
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
              utils.Constants.SYSTEM_CONFIG_PATH
                  + utils.Constants.FILE_SEPARATOR
                  + userId
                  + utils.Constants.FILE_SEPARATOR
                  + "config.json";
        }

        if (configFilePath == null || !new File(configFilePath).exists()) {
          configFilePath = utils.Constants.SYSTEM_CONFIG_PATH_DEFAULT;
        }

        String configSystemString = null;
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
}
