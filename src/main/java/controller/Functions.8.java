package controller;
import api.MySignApi;
import bo.MySign.AccesTokenBO;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;
import com.itextpdf.text.pdf.PdfReader;
import java.io.File;
import java.util.Date;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import utils.Constants;
import utils.FileUtils;

/**
 * REST endpoints that turn uploaded images into PDF and serve a sample PDF. Each handler answers
 * with an ObjectResponse whose error field is left unset on success.
 */
@RestController
public class Functions {
    private static final Logger logger = LogManager.getLogger(Functions.class);

    /**
     * Mapped to both GET and POST. The ObjectRequestSimple argument has no body annotation, so
     * Spring binds it from request parameters.
     */
    @RequestMapping(value = "/convertFilePngToPdf", method = {RequestMethod.GET, RequestMethod.POST})
    public static ObjectResponse convertFilePngToPdf(ObjectRequestSimple objectRequestSimple,
                                                     HttpServletRequest request) {

        // A rejected request or a missing wrapper gives a null body with no error code, unlike the
        // later checks, which fill response.error.
        if (!isValidRequest(request)) {
            return null;
        }

        if (objectRequestSimple == null) {
            return null;
        }

        ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
        // The endpoint decides the type, so any fileType the client sent is overwritten before
        // convertFile sees it.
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
     * Decodes the base64 image, writes it to a temp file, converts it to a temp PDF, and returns
     * that PDF as base64 with its page count. Each failing step returns at once with its own error
     * code.
     */
    public static ObjectResponse convertFile(ObjectRequest objectRequest) {
        ObjectResponse response = new ObjectResponse();

        try {

            // The session is checked before the null checks. An invalid session therefore reports
            // SESSION_ID_INVALID even when the file is missing.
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

            // Trimmed and lower-cased so that values like " PNG" still match the cases below.
            fileType = fileType.trim().toLowerCase();
            logger.info("Convert to fileType: " + fileType);
            switch (fileType) {

                case "png":
                case "jpg":
                    byte[] fileByteArray = null;
                    try {
                        fileByteArray = Base64.decodeBase64(objectRequest.getFileBase64());
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        response.error = ObjectError.FILE_BASE64_INVALID;
                        return response;
                    }

                    // A decode that throws and one that yields no bytes both map to
                    // FILE_BASE64_INVALID.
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
                        String outputName = FileUtils.generateTempFile();
                        logger.info("Convert to outputName: " + outputName);
                        // image2Pdf returns null on success and a message otherwise. The "error"
                        // start value is always replaced before it is read.
                        String convertResult = "error";
                        switch (fileType) {
                            case "png":
                            case "jpg":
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

                                // The base64 is stored before the PDF is reopened. A response
                                // flagged FILE_PDF_INVALID still carries the file.
                                response.fileBase64 = fileBase64;
                                PdfReader reader = null;
                                try {
                                    try {
                                        // The output is reopened only to count its pages. An open
                                        // failure is logged here and reported through the null
                                        // reader below.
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
                                    // The reader is closed on every path, including the early
                                    // returns and exceptions inside the try.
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
                    }

                    // On success response.error stays unset, which callers can read as "no error".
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

            // The token is decoded only after checkLoginAccessTokenValid has passed.
            AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
            Date now = new Date();
            // exp is in seconds since the epoch, while Date.getTime() is in milliseconds. For
            // example, 1,700,000,000,500 ms / 1000 = 1,700,000,000 s. A token whose exp equals
            // that second still passes.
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
                                    // A PDF with zero pages is not returned as valid. It falls
                                    // through to the PROCESS_ERROR at the end.
                                    if (numberOfPages > 0) {
                                        response.positionExtraSignatureList = getPositionExtraSignatureList(reader);
                                        response.positionMainSignatureList = getPositionMainSignatureList(reader);
                                        response.maxWidthPage = getMaxWidthPage(reader);
                                        response.pageSizeList = getPageSizeList(reader);
                                        response.isValid = true;
                                        // This is the only path that returns with isValid set.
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
                    // Read and parse failures are logged only. Control continues to the
                    // PROCESS_ERROR assignment below.
                    logger.error(e.getMessage(), e);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                response.error = ObjectError.PROCESS_ERROR;
                return response;
            }

            // Every path that did not return above ends here. This includes a missing file, a null
            // base64, zero pages, and FILE_PDF_INVALID set earlier, which this line replaces.
            response.error = ObjectError.PROCESS_ERROR;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setError(ObjectError.PROCESS_ERROR);
            return response;
        }
        return response;
    }

    /**
     * Checks only the request and the session. A valid call gets back an empty response with no
     * error.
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
