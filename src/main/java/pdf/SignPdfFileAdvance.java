/*
 * Builds a deferred signature for a PDF in two steps. createHash reads the file and the
 * certificate chain, sets up a signer with timestamp, hash algorithm, signature boxes, display
 * text, font and text comments, and returns the Base64 hash to sign elsewhere. insertSignature
 * checks the returned signature against that hash and writes the signed PDF. The signer lives in
 * an instance field, so both calls must go to the same object in that order, and a later
 * createHash replaces the earlier signer.
 */
package pdf;

import advance.common.HashAlgorithm;
import advance.pdf.PdfCommentSignature;
import advance.pdf.PdfSignerAdvance;
import advance.pdf.PdfViewSignature;
import advance.signer.DocumentType;
import advance.signer.HashSignerCreator;
import advance.signer.SignatureParameter;

import bo.CommentLocation;
import bo.DisplayConfig;
import bo.SignatureLocation;
import bo.TimestampConfig;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import utils.CertUtils;

public class SignPdfFileAdvance {

	private static final Logger logger = LogManager.getLogger(SignPdfFileAdvance.class);
	/**
	 * Accepted values for the algorithm argument of createHash, matched by exact, case-sensitive
	 * equality.
	 */
	public static final String HASH_ALGORITHM_SHA_1 = "SHA1";
	public static final String HASH_ALGORITHM_SHA_256 = "SHA256";
	public static final String HASH_ALGORITHM_SHA_384 = "SHA384";
	public static final String HASH_ALGORITHM_SHA_512 = "SHA512";

	/**
	 * Set by createHash and read by insertSignature; while it is still null, insertSignature fails
	 * inside its try block and returns false.
	 */
	private PdfSignerAdvance signer;

	/*
	 * INPUT filePath - duong dan den file pdf chain - chuoi chung thu, cert
	 * dau tien dung de ky displayConfig - bo du lieu ve thong tin hien thi tren
	 * pdf timestampConfig - cau hinh timestamp algorithm -
	 * SHA1/SHA256/SHA384/SHA512 OUTPUT - Hash (Base64)
	 */
	public String createHash(String filePath, List<X509Certificate> chain,
			DisplayConfig displayConfig, TimestampConfig timestampConfig, String algorithm) {
		PdfReader reader = null;
		try {
			// The reader is opened before the chain check, so an unreadable path throws, is caught
			// below, and yields null.
			reader = new PdfReader(filePath);
			if (chain == null || chain.size() == 0) {
				return null;
			}
			// Only the first certificate is used; it is passed in PEM form together with the raw
			// file bytes.
			X509Certificate x509 = chain.get(0);
			String x509Cert = CertUtils.exportToPEM(x509);

			byte[] fileContent = null;
			try {
				fileContent = FileUtils.readFileToByteArray(new File(filePath));
			} catch (Exception ex) {
				logger.error("Error: " + ex.getMessage(), ex);
				return null;
			}

			SignatureParameter param = new SignatureParameter(fileContent, x509Cert);
			signer = (PdfSignerAdvance)HashSignerCreator.genenrateSigner(DocumentType.PDF, param);

			// A TSA client is set only when timestamping is on and a URL is present; account and
			// password are passed as given.
			if (timestampConfig != null && timestampConfig.isUseTimestamp() && timestampConfig.getTsa_url() != null) {
				signer.setTsaClient(timestampConfig.getTsa_url(), timestampConfig.getTsa_acc(),
						timestampConfig.getTsa_pass());
			}

			// An algorithm matching none of the four constants, null included, sets nothing and
			// leaves the signer's own setting.
			if (HASH_ALGORITHM_SHA_1.equals(algorithm)) {
				signer.setHashAlgorithm(HashAlgorithm.SHA1);
			} else if (HASH_ALGORITHM_SHA_256.equals(algorithm)) {
				signer.setHashAlgorithm(HashAlgorithm.SHA256);
			} else if (HASH_ALGORITHM_SHA_384.equals(algorithm)) {
				signer.setHashAlgorithm(HashAlgorithm.SHA384);
			} else if (HASH_ALGORITHM_SHA_512.equals(algorithm)) {
				signer.setHashAlgorithm(HashAlgorithm.SHA512);
			}

			signer.setContact(displayConfig.getContact());
			signer.setReason(displayConfig.getReason());
			signer.setLocation(displayConfig.getLocation());
			String imagePath = displayConfig.getPathImage();
			// A blank path or a missing image file is skipped silently, and the signature is built
			// without image bytes.
			if (imagePath != null && !imagePath.trim().isEmpty()) {
				File imageFile = new File(imagePath);
				if (imageFile.exists()) {
					byte[] imgBytes = FileUtils.readFileToByteArray(imageFile);
					signer.setImage(imgBytes);
				}
			}

			// Get number of page of file pdf
			int numberOfPages = reader.getNumberOfPages();

			// Type 2 or 6 draws only the image, 1 only text, 4 or 7 text with the image on the
			// left; any other type sets no render mode.
			if (displayConfig.isIsDisplaySignature()) { // Hien thi chu ky
				// Neu chu ky co hinh anh
				if (displayConfig.getTypeDisplay() == 2 || displayConfig.getTypeDisplay() == 6) { 
					signer.setRenderMode(PdfSignerAdvance.RenderMode.LOGO_ONLY);
				} else if (displayConfig.getTypeDisplay() == 1) { // Neu chu ky
																	// chi co
																	// text
					signer.setRenderMode(PdfSignerAdvance.RenderMode.TEXT_ONLY);
				} else if (displayConfig.getTypeDisplay() == 4
						|| displayConfig.getTypeDisplay() == 7) { // Neu chu ky
																	// co ca
																	// hinh anh
																	// va text
					signer.setRenderMode(PdfSignerAdvance.RenderMode.TEXT_WITH_LOGO_LEFT);
				}

				// Set the location of the signature
				if (displayConfig.getSignatureLocationList() != null
						&& displayConfig.getSignatureLocationList().size() != 0) {
					for (int i = 0; i < displayConfig.getSignatureLocationList().size(); i++) {
						SignatureLocation signatureLocation = displayConfig.getSignatureLocationList().get(i);
						PdfViewSignature pdfViewSignature = new PdfViewSignature();
						// 5: vi tri mac dinh, khong them khung hien thi
						if (signatureLocation.getLocateSign() != 5) {
							int signPage = signatureLocation.getNumberPageSign();
							// A page number outside 1..numberOfPages falls back to the first page
							// instead of failing.
							if (signPage < 1 || signPage > numberOfPages) {
								signPage = 1;
							}

							// Get size page
							Rectangle psize = reader.getPageSize(signPage);
							float heightPage = psize.getHeight();
							float widthPage = psize.getWidth();
							// Get rectangle
							float widthRectangle = signatureLocation.getWidth();
							float heightRectangle = signatureLocation.getHeight();

							// Get x, y of rectangle sign
							float coorX = 0.0f;
							float coorY = 0.0f;

							// PDF coordinates start at the bottom-left, so top corners subtract
							// the margin and box height from the page height. locateSign 1 is
							// top-left, 2 top-right, 3 bottom-left, any other value bottom-right.
							// Example: on a 595 by 842 page, a 200 by 80 box with locateSign 2,
							// right margin 20 and top margin 30 gets x = 595 - 20 - 200 = 375 and
							// y = 842 - 30 - 80 = 732.
							float marginLeft = signatureLocation.getMarginLeftOfRectangle();
							float marginBottom = signatureLocation.getMarginBottomOfRectangle();
							float marginRight = signatureLocation.getMarginRightOfRectangle();
							float marginTop = signatureLocation.getMarginTopOfRectangle();

							// 1: tren trai, 2: tren phai, 3: duoi trai, con lai: duoi phai
							if (signatureLocation.getLocateSign() == 1) {
								coorX = marginLeft;
								coorY = heightPage - marginTop - heightRectangle;
							} else if (signatureLocation.getLocateSign() == 2) {
								coorX = widthPage - marginRight - widthRectangle;
								coorY = heightPage - marginTop - heightRectangle;
							} else if (signatureLocation.getLocateSign() == 3) {
								coorX = marginLeft;
								coorY = marginBottom;
							} else {
								coorX = widthPage - marginRight - widthRectangle;
								coorY = marginBottom;
							}

							pdfViewSignature.setPage(signPage);
							// The rectangle is passed as llx,lly,urx,ury with each value truncated
							// to int, so the example above gives "375,732,575,812".
							pdfViewSignature
									.setRectangle("" + (int) coorX + "," + (int) coorY + "," + (int) (coorX + widthRectangle)
											+ "," + (int) (coorY + heightRectangle));
							
							signer.addSignatureViews(pdfViewSignature);
						}
					}
				}

			} else { // KHONG hien thi chu ky
				// With display off, one zero-sized view on page 1 is still added, so this branch
				// always gives the signer a view.
				PdfViewSignature pdfViewSignature = new PdfViewSignature();
				pdfViewSignature.setRectangle("0, 0, 0, 0");
				pdfViewSignature.setPage(1);
				signer.addSignatureViews(pdfViewSignature);
			}

			String displayText = "";
			// The date is formatted before the branch below, so a bad or null pattern fails even
			// when displayText is set.
			SimpleDateFormat dateFormat = new SimpleDateFormat(displayConfig.getDateFormatString());
			String dateString = dateFormat.format(displayConfig.getSignDate());
			// A non-empty displayText is used as is; otherwise the format string is compared with
			// two fixed formats to decide which arguments fill its placeholders.
			if (displayConfig.getDisplayText() != null && displayConfig.getDisplayText().length() != 0) {
				displayText = displayConfig.getDisplayText();
			} else if ("Ng\u01b0\u1eddi K\u00fd: %s\r\n%sNg\u00e0y k\u00fd: %s".equals(displayConfig.getFormatRectangleText())){
				// The first fixed format has three placeholders: contact, then the organization
				// unit if non-blank, else the trimmed organization or an empty string, then the
				// date.
				if (displayConfig.getOrganizationUnit() != null &&  displayConfig.getOrganizationUnit().trim().length() != 0) {
					displayText = String.format(displayConfig.getFormatRectangleText(), 
							displayConfig.getContact(), displayConfig.getOrganizationUnit().trim(), dateString);
				} else {
					displayText = String.format(displayConfig.getFormatRectangleText(), 
							displayConfig.getContact(),	StringUtils.trimToEmpty(displayConfig.getOrganization()), dateString);
				}
			} else if ("Ng\u01b0\u1eddi K\u00fd: %s\r\n%s\r\n%s\r\nNg\u00e0y k\u00fd: %s".equals(displayConfig.getFormatRectangleText())){
				// The second fixed format has four placeholders: contact, unit, organization and
				// date, with a null unit or organization becoming an empty string.
				displayText = String.format(displayConfig.getFormatRectangleText(), 
						displayConfig.getContact(), StringUtils.trimToEmpty(displayConfig.getOrganizationUnit()), StringUtils.trimToEmpty(displayConfig.getOrganization()), dateString);
			} else {
				// Any other format gets contact, date, reason and location in that order; a format
				// needing more arguments throws, and the method returns null.
				displayText = String.format(displayConfig.getFormatRectangleText(), 
						displayConfig.getContact(), dateString, displayConfig.getReason(), displayConfig.getLocation());
			}

			signer.setSignatureText(displayText);

			signer.setFontSize(displayConfig.getSizeFont());
			// Text is always black at normal weight; only size and font family come from the
			// config.
			signer.setFontColor("000000");
			signer.setFontStyle(PdfSignerAdvance.FontStyle.Normal);
			// "roboto" selects Roboto, "tahoma" selects the Arial entry, and any other name, null
			// included, falls back to Times New Roman.
			if ("roboto".equals(displayConfig.getFontName())) {
				signer.setFontName(PdfSignerAdvance.FontName.Roboto);
			} else if ("tahoma".equals(displayConfig.getFontName())) {
				signer.setFontName(PdfSignerAdvance.FontName.Arial);
			} else {
				signer.setFontName(PdfSignerAdvance.FontName.Times_New_Roman);
			}

			// Hien thi comment
			// Set the location of the comment
			if (displayConfig.getCommentLocationList() != null
					&& displayConfig.getCommentLocationList().size() != 0) {
				// Comment boxes use the same corner rules and page fallback as the signature
				// boxes, each carrying the location's text; locateSign 5 again adds nothing.
				for (int i = 0; i < displayConfig.getCommentLocationList().size(); i++) {
					CommentLocation commentLocation = displayConfig.getCommentLocationList().get(i);
					PdfCommentSignature pdfCommentSignature = new PdfCommentSignature();
					if (commentLocation.getLocateSign() != 5) {
						int signPage = commentLocation.getNumberPageSign();
						if (signPage < 1 || signPage > numberOfPages) {
							signPage = 1;
						}

						// Get size page
						Rectangle psize = reader.getPageSize(signPage);
						float heightPage = psize.getHeight();
						float widthPage = psize.getWidth();
						// Get rectangle
						float widthRectangle = commentLocation.getWidth();
						float heightRectangle = commentLocation.getHeight();

						// Get x, y of rectangle sign
						float coorX = 0.0f;
						float coorY = 0.0f;

						float marginLeft = commentLocation.getMarginLeftOfRectangle();
						float marginBottom = commentLocation.getMarginBottomOfRectangle();
						float marginRight = commentLocation.getMarginRightOfRectangle();
						float marginTop = commentLocation.getMarginTopOfRectangle();

						if (commentLocation.getLocateSign() == 1) {
							coorX = marginLeft;
							coorY = heightPage - marginTop - heightRectangle;
						} else if (commentLocation.getLocateSign() == 2) {
							coorX = widthPage - marginRight - widthRectangle;
							coorY = heightPage - marginTop - heightRectangle;
						} else if (commentLocation.getLocateSign() == 3) {
							coorX = marginLeft;
							coorY = marginBottom;
						} else {
							coorX = widthPage - marginRight - widthRectangle;
							coorY = marginBottom;
						}

						pdfCommentSignature.setPage(signPage);
						pdfCommentSignature
								.setRectangle("" + (int) coorX + "," + (int) coorY + ","
										+ (int) (coorX + widthRectangle) + ","
										+ (int) (coorY + heightRectangle));

						pdfCommentSignature.setText(commentLocation.getText());
						pdfCommentSignature.setType(PdfCommentSignature.Types.TEXT);

						signer.addSignatureComment(pdfCommentSignature);
					}
				}
			}

			// The caller must sign this Base64 value externally; any setup exception is logged and
			// returned as null, as is an empty chain.
			return signer.getSecondHashAsBase64();
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
	}

	/*
	 * INPUT extSig - chu ky tao voi Digest tu createHash destFile - duong dan
	 * den file se luu hashAlgorithm - SHA1/SHA256/SHA384/SHA512 (khong dung)
	 * OUTPUT - true/false
	 */
	public boolean insertSignature(String extSig,
			String destFile, String hashAlgorithm) {

		try {
			// The signature is checked against the hash from createHash before anything is
			// written, so a mismatch returns false and leaves destFile untouched.
			if(!signer.checkHashSignature(extSig)) {
				logger.info("Error: Signature not match");
				return false;
			}
			
			// The external signature is embedded into the prepared document, and the write result
			// for destFile becomes the return value.
			byte[] signed = signer.sign(extSig);
			return utils.FileUtils.writeFile(destFile, signed);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	
}
