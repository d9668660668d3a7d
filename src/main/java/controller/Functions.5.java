package controller;
import api.MySignApi;
import bo.ConfigSystem;
import bo.MySign.AccesTokenBO;
import bo.ObjectError;
import bo.ObjectRequest;
import bo.ObjectRequestSimple;
import bo.ObjectResponse;
import bo.VerifyFileResult;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import utils.FileUtils;

/**
 * Each endpoint takes a base64 file from the request, writes it to a temp file and checks it.
 * Every endpoint returns null when the request fails isValidRequest or has no body. Otherwise it
 * returns a response carrying either an error code or a result.
 */
@RestController
public class Functions {
	private static final Logger logger = LogManager.getLogger(Functions.class);

	@RequestMapping(value="/checkFilePdf", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFilePdf(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		// On a failed request check the caller receives no ObjectResponse at all, not an error
		// code.
		if(!isValidRequest(request)) {
			return null;
		}
		
		if(objectRequestSimple == null) {
			return null;
		}
		ObjectRequest objectRequest = objectRequestSimple.getObjectRequest();
		ObjectResponse response = new ObjectResponse();
		try {
			// The checks run in a fixed order: session, file, login token, then expiry. Only the
			// first failure is reported.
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
			// An exception while decoding the token falls to the outer catch and is reported as
			// PROCESS_ERROR.
			AccesTokenBO login_access_token_current = MySignApi.DecodeJwtToken(objectRequest.loginAccessToken);
			Date now = new Date();
			// The token's exp is in seconds and getTime() is in milliseconds, so it is divided by
			// 1000 first: 5,000,123 ms gives 5,000 s. An exp equal to the current second still
			// passes, because the test is strict.
			if(login_access_token_current.exp < now.getTime()/1000) {
				response.error = ObjectError.SESSION_EXPIRED;
				return response;
			}

			byte[] fileByteArray = null;
			try {
				// Base64.decodeBase64 skips characters outside the base64 alphabet rather than
				// throwing. Input with no valid characters therefore decodes to an empty array,
				// which the length check below reports as FILE_BASE64_INVALID.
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
				// Only an exception from writeFile returns FILE_BASE64_WRITE_FILE_ERROR here. Any
				// other outcome is left to the existence check below.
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
							// A reader that fails to open sets the error but does not return. The
							// reader stays null and the else branch below sets the same error
							// again.
							reader = new PdfReader(inputFile);
						}catch (Exception e) {
							logger.error(e.getMessage(), e);
							response.error = ObjectError.FILE_PDF_INVALID;
						}
			        	if(reader != null) {
			            	//get number of page PDF
			        		int numberOfPages = reader.getNumberOfPages();
				            response.numberOfPages = numberOfPages;
				            
				            // Page numbers in PdfReader start at 1, so page 1 is read only when
				            // the document has at least one page.
				            if(response.numberOfPages > 0) {
				            	Rectangle pagesize = reader.getPageSize(1);
				            	logger.info("width of page 1 size: " + pagesize.getWidth());
				            
				            	// Page widths are filled in before signature verification, so they
				            	// are returned even when verification fails.
				            	response.maxWidthPage = getMaxWidthPage(reader);
				            	
				            	response.pageSizeList = getPageSizeList(reader);
					            		
				            	//load config system
				            	ConfigSystem configSystem = readConfig(login_access_token_current.sub);
				            	boolean useOcspVerifyCert = false;
				            	// A missing config is replaced by defaults so that
				            	// configConnectNetwork can be read below without a null check.
				            	if(configSystem == null) {
				            		configSystem = new ConfigSystem();
				            	}
				            	// OCSP is used only when both the VA flag and the OCSP flag are
				            	// on.
				            	if(configSystem.configCA != null && configSystem.configCA.useVaVerifyCert && configSystem.configCA.useOcspVerifyCert) {
				            		useOcspVerifyCert = true;
				            	}
				            	VerifyFileResult verifyFileResult =  verifyFilePdf(inputFile, useOcspVerifyCert, configSystem.configConnectNetwork, true);
		            			// A null result and an invalid result both map to
		            			// FILE_PDF_CONTAIN_SIGNATURE_INVALID. isValid is set only when
		            			// verification reports the file valid.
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
						// The reader is closed on every path, including exceptions thrown during
						// verification.
						if(reader != null) reader.close();
					}
				}
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
				response.error = ObjectError.FILE_PDF_INVALID;
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
	/**
	 * Unlike checkFilePdf, this endpoint needs no login access token, only a valid session id and
	 * a file.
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

							// Any document carrying a DOCTYPE is rejected, so no DTD or external
							// entity is ever resolved. Such files report FILE_XML_INVALID even
							// when they are well-formed.
							dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							dbFactory.setXIncludeAware(false);
							dbFactory.setExpandEntityReferences(false);
							dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
							dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							dbFactory.setNamespaceAware(true);
							
							DocumentBuilder db = dbFactory.newDocumentBuilder();
							// Success here means only that the file parsed as well-formed XML. No
							// schema is applied and the parsed document is discarded.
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
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
	/**
	 * The requested type is not passed on to checkFileOOXml. Any file that passes isFileOOXML is
	 * accepted by the docx, xlsx and pptx endpoints alike.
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
						// A false result sets no error code, so the response carries neither an
						// error nor isValid.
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
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
	@RequestMapping(value="/checkFilePng", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFilePng(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		return checkFileImage(objectRequestSimple, request);
	}
	
	@RequestMapping(value="/checkFileJpg", method = { RequestMethod.GET, RequestMethod.POST })
	public static ObjectResponse checkFileJpg(ObjectRequestSimple objectRequestSimple, HttpServletRequest request) {
		return checkFileImage(objectRequestSimple, request);
	}
	
	/**
	 * checkFilePng and checkFileJpg both land here. The format is detected from the bytes, not
	 * from which endpoint was called.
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
			
			// An empty string passes this check. It decodes to an empty array and is then reported
			// as FILE_BASE64_INVALID.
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
					
					// ImageIO.read returns null when no installed reader recognises the bytes. The
					// file must be accepted by both ImageIO and iText's Image before isValid is
					// set.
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
				// An exception from either image library is reported as CONVERT_FILE_ERROR, not as
				// FILE_IMAGE_INVALID.
				logger.error(e.getMessage(), e);
				response.error = ObjectError.CONVERT_FILE_ERROR;
				return response;
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.error = ObjectError.PROCESS_ERROR;
			return response;
		}
		return response;
	}
	
	/**
	 * This endpoint returns the VerifyFileResult itself instead of a single verdict. It does not
	 * fill pageSizeList.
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
				            	// This calls the four-argument overload of verifyFilePdf, not this
				            	// endpoint. Its last flag is false here and true in checkFilePdf.
				            	VerifyFileResult verifyFileResult = verifyFilePdf(inputFile, useOcspVerifyCert, configSystem.configConnectNetwork, false);
		            			// Only a null result sets an error. A non-null result whose
		            			// signatures do not verify is returned to the caller without an
		            			// error code.
		            			if(verifyFileResult == null) {
		            				logger.error("Verify FILE ERROR");
		            				response.error = ObjectError.VERIFY_FILE_ERROR;
		            			}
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
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
	/**
	 * This endpoint needs no login access token. The page count is returned even when it is zero.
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
				            
							// Signature positions are collected even when the document reports
							// zero pages. An exception here yields
							// GET_POSITION_SIGNATURE_FILE_PDF_ERROR, not FILE_PDF_INVALID.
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
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			response.setError(ObjectError.PROCESS_ERROR);
		}
		return response;
	}
	
}
