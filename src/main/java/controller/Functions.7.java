package controller;
import api.MySignApi;
import bo.ConfigSystem;
import bo.MySign.AccesTokenBO;
import bo.MySign.ExportReportResponseBO;
import bo.MySign.FileInfoBO;
import bo.MySign.GetAgencyListResponseBO;
import bo.MySign.LinkBO;
import bo.MySign.SearchTransResponseBO;
import bo.MySign.TranInfoBO;
import bo.MySign.TranInfoExportBO;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import utils.CommonUtils;
import utils.Constants;
import utils.DateTimeUtils;
import utils.FileUtils;

@RestController
public class Functions {
    private static final Logger logger = LogManager.getLogger(Functions.class);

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
                response.error = ObjectError.DATE_FROM_INVALID;
                return response;
            }
            if (!checkDateFromValid(objectRequest)) {
                response.error = ObjectError.DATE_TO_INVALID;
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
            if (!checkFileListValid(objectRequest)) {
                response.error = ObjectError.GET_SIGNED_FILE_ERROR;
                return response;
            }

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            List<FileInfoBO> fileList = mapper.readValue(objectRequest.fileList, new TypeReference<List<FileInfoBO>>(){});
            if(fileList == null || fileList != null && fileList.size() == 0){
                response.error = ObjectError.GET_SIGNED_FILE_ERROR;
                return response;
            }

            try {
                String signedFileFolderPath = Constants.SIGNED_FILE_FOLDER_PATH;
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
                response.error = ObjectError.SEARCH_TRANS_ERROR;
                return response;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
    }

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
                response.error = ObjectError.DATE_FROM_INVALID;
                return response;
            }
            if (!checkDateFromValid(objectRequest)) {
                response.error = ObjectError.DATE_TO_INVALID;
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
                        tranInfoExportBO.index = i + 1;
                        tranInfoExportBO.id = tranInfoBO.id;
                        tranInfoExportBO.description = tranInfoBO.description;
                        tranInfoExportBO.description = CommonUtils.decodeBase64ToString(tranInfoBO.description);
                        if(tranInfoExportBO.description == null) tranInfoExportBO.description = tranInfoBO.description;
                        tranInfoExportBO.status_message = tranInfoBO.status_message;
                        tranInfoExportBO.device_name = tranInfoBO.device_name;
                        tranInfoExportBO.app_name = tranInfoBO.app_name;

                        try{
                            Date myDate = DateTimeUtils.convertStringToTime(tranInfoBO.created_date, "yyyy-MM-dd HH:mm:ss");
                            tranInfoExportBO.created_date = DateTimeUtils.convertDateTimeToString(myDate, "dd-MM-yyyy HH:mm:ss");
                        }
                        catch (Exception e){
                            logger.error(e);
                        }

                        tranInfoExportBO.fileNameList = "";
                        List<String> fileList = new ArrayList<>();
                        if(tranInfoBO.datas != null && tranInfoBO.datas.size() != 0){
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

                String folderDestPath = Constants.SEARCH_EXPORT_FOLDER_PATH +
                        Constants.FILE_SEPARATOR +
                        FilenameUtils.getName(objectRequest.userId) +
                        Constants.FILE_SEPARATOR +
                        DateTimeUtils.convertDateTimeToString(new Date(), "yyyyMMdd");

                String fileDestPath = "";
                fileDestPath = folderDestPath +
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

}
