/*
 * Reads PDFs through iText for three jobs: finding where a regular expression's matches sit on
 * each page, detecting signature fields named as signature tables, and verifying every embedded
 * signature. The overloads that take a path, bytes or a stream open a PdfReader, delegate to the
 * PdfReader version and close the reader in a finally block. Verification turns each signature
 * into a Verifier, using CertUtils to read certificate fields, build the issuer chain and
 * optionally check it. It then records InvalidReason entries for modification, missing issuers,
 * failed checks and validity dates.
 */
package utils;

import bo.InvalidReason;
import bo.Verifier;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfUtils {
	private static final Logger logger = LogManager.getLogger(PdfUtils.class);

	/**
	 * Any failure, including an unreadable file, is logged and reported as null, so callers must
	 * tell null (an error or blank text) from an empty list (no matches).
	 */
	public List<TextLocation> searchText(String input, String text) {
		try {
			PdfReader reader = null;
			try {
				reader = new PdfReader(input);
				return searchText(reader, text);
			} finally {
				if(reader != null)
					reader.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return null;
		}
	}

	public List<TextLocation> searchText(byte[] input, String text) {
		try {
			PdfReader reader = null;
			try {
				reader = new PdfReader(input);
				return searchText(reader, text);
			} finally {
				if(reader != null)
					reader.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return null;
		}
	}

	public List<TextLocation> searchText(InputStream input, String text) {
		try {
			PdfReader reader = null;
			try {
				reader = new PdfReader(input);
				return searchText(reader, text);
			} finally {
				if(reader != null)
					reader.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return null;
		}
	}

	/**
	 * The text is compiled as a regular expression, so characters such as '.' or '(' act as
	 * pattern syntax. A null reader or blank text gives null; otherwise the result is a list,
	 * possibly empty.
	 */
	public static List<TextLocation> searchText(PdfReader pdfReader, String text) {
		List<TextLocation> positionList = new ArrayList<TextLocation>();
		try {
			if(pdfReader == null || text == null || text.trim().length()==0)
				return null;
			PdfReaderContentParser parser = new PdfReaderContentParser(pdfReader);
	
			for (int pageNumber = 1; pageNumber <= pdfReader.getNumberOfPages(); pageNumber++) {
				Collection<SearchTextLocationExtractionStrategy.TextRectangle> locations = Collections.emptyList();
				try{ 
					SearchTextLocationExtractionStrategy strategy = new SearchTextLocationExtractionStrategy(Pattern.compile(text));
		 
					// Running the parser feeds the page's content through the strategy; the
					// returned text is discarded, and only the strategy's collected rectangles are
					// used.
					parser.processContent(pageNumber, strategy, Collections.emptyMap()).getResultantText();
					locations = strategy.getLocations(null);
				} catch(Exception e) {
					// A failure on one page is logged and leaves that page with the empty location
					// list, so the remaining pages are still searched.
					logger.error(e);
				}
				for (SearchTextLocationExtractionStrategy.TextRectangle textRectangle : locations) {
					TextLocation textLocation = new TextLocation();
					textLocation.Text = text;
					textLocation.numberPageSign = pageNumber;
					// Each match's rectangle bounds are narrowed from double to float, with min
					// values going to start and max values to end.
					textLocation.startX = (float) textRectangle.getMinX();
					textLocation.endX = (float) textRectangle.getMaxX();
					textLocation.startY = (float) textRectangle.getMinY();
					textLocation.endY = (float) textRectangle.getMaxY();
					positionList.add(textLocation);
				}
			}
		} catch (Exception ex) {
			logger.error("Search text '" + text + "' ERROR: " + ex.getMessage(),ex);
		}
		return positionList;
	}

	public static boolean hasSignatureTable(byte[] src) {
		try {
			PdfReader reader = null;
			try {
				// Errors from opening or checking are logged and turned into false, so an
				// unreadable document reads as having no signature table.
				reader = new PdfReader(src);
				return hasSignatureTable(reader);
			} catch (Exception ex) {
				logger.error("Check has signature table FAIL: " + ex.getMessage(),ex);
				return false;
			} finally {
				if(reader != null)
					reader.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}
	}

	public static boolean hasSignatureTable(String src) {
		try {
			PdfReader reader = null;
			try {
				reader = new PdfReader(src);
				return hasSignatureTable(reader);
			} catch (Exception ex) {
				logger.error("Check has signature table FAIL: " + ex.getMessage(),ex);
				return false;
			} finally {
				if(reader != null)
					reader.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}
	}

	public static boolean hasSignatureTable(PdfReader reader) {
		try {
			AcroFields fields = reader.getAcroFields();
			List<String> listSignature = fields.getSignatureNames();
			// Returns true as soon as any signature field name contains SIGN_TABLE_ anywhere, not
			// only as a prefix; a document without signatures gives false.
			for (String signame : listSignature) {
				if (signame != null) {
					if (signame.contains("SIGN_TABLE_"))
						return true;
				}
			}
			return false;
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}
	}

	public static List<Verifier> verify(String fileName, boolean useOcspVerifyCert) throws Exception {
		try {
			// The reader is created outside the inner try, so a failure to open skips the close;
			// errors are logged and rethrown.
			PdfReader reader = new PdfReader(fileName);
			try {
				return verify(reader, useOcspVerifyCert);
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			logger.error("Sign ERROR: " + ex.getMessage(),ex);
			throw ex;
		}
	}

	public static List<Verifier> verify(byte[] input, boolean useOcspVerifyCert) throws Exception {
		try {
			PdfReader reader = null;
			try {
				reader = new PdfReader(input);
				return verify(reader, useOcspVerifyCert);
			} finally {
				if(reader != null)
					reader.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}
	}

	public static List<Verifier> verify(InputStream input, boolean useOcspVerifyCert) throws Exception {
		try {
			PdfReader reader = null;
			try {
				reader = new PdfReader(input);
				return verify(reader, useOcspVerifyCert);
			} finally {
				if(reader != null)
					reader.close();
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Builds one Verifier per signature field, in the order getSignatureNames returns them.
	 */
	public static List<Verifier> verify(PdfReader reader, boolean useOcspVerifyCert) throws Exception {
		try {
			List<Verifier> verifiers = new ArrayList<Verifier>();
			AcroFields af = reader.getAcroFields();
			List<String> names = af.getSignatureNames();
			for (String name : names) {
				PdfPKCS7 pkcs7 = af.verifySignature(name);

				// Get signing time
				Calendar signingTime = pkcs7.getSignDate();

				Certificate[] chain = pkcs7.getSignCertificateChain();
				// If any signature has no certificate chain, the whole call returns null and
				// discards the verifiers already built. Otherwise the first certificate of the
				// chain is taken as the signer's.
				if (chain != null && chain.length != 0) {
					X509Certificate x509cert = (X509Certificate) chain[0];
					String signer = CertUtils.getCN(x509cert);
					String location = CertUtils.getLocation(x509cert);
					// The fourth argument is true when the PKCS#7 signature fails its integrity
					// check.
					Verifier verifier = new Verifier(x509cert, signer, signingTime.getTime(), !pkcs7.verify(), location);
					verifier.comment = pkcs7.getReason();
					verifier.signerSerialNumber = CertUtils.getSerialNumber(x509cert);
					verifier.signerDN = CertUtils.getDN(x509cert);
					verifier.isserDN = CertUtils.getIssuerDN(x509cert);
					verifier.notAfter = x509cert.getNotAfter();
					verifier.notBefore = x509cert.getNotBefore();
					verifier.keyLength = CertUtils.getKeyLength(x509cert);

					List<X509Certificate> certChainList = CertUtils.getX509CertChainOfCert(x509cert);

					if (verifier.modified) {
						verifier.invalidReasonList.add(InvalidReason.SIGNATURE_MODIFIED);
					}

					verifier.validOfCert = true;
					// A chain with fewer than two certificates means no issuer was found for the
					// signer, so the certificate is marked invalid without any further chain
					// check.
					if (certChainList == null || certChainList.size() < 2) {
						verifier.validOfCert = false;
						verifier.invalidReasonList.add(InvalidReason.NOT_FOUND_TRUSTED_CA_ISSSUE_CERT);
					} else {
						// The chain is checked at the signing time only when useOcspVerifyCert is
						// true, so inside this branch the second argument passed to verifyCert is
						// always false.
						if (useOcspVerifyCert) {
							InvalidReason invalidReason = CertUtils.verifyCert(certChainList, !useOcspVerifyCert, signingTime);
							if (invalidReason == null) {
								if (verifier.invalidReasonList == null || verifier.invalidReasonList.size() == 0)
									verifier.validOfCert = true;
							} else {
								verifier.validOfCert = false;
								verifier.invalidReasonList.add(invalidReason);
							}
						}
					}

					Date now = new Date();
					// Validity is judged against the current clock. A certificate that expired
					// after signing but before now gets
					// CERT_EXPIRATION_INVALID_BUT_VALID_IN_SIGNING_TIME, while one already outside
					// its period at signing gets CERT_EXPIRATION_INVALID.
					if (now.after(verifier.notAfter) || now.before(verifier.notBefore)) {
						verifier.validOfCert = false;
						if (!signingTime.getTime().after(verifier.notAfter) && !signingTime.getTime().before(verifier.notBefore))
							verifier.invalidReasonList.add(InvalidReason.CERT_EXPIRATION_INVALID_BUT_VALID_IN_SIGNING_TIME);
						else
							verifier.invalidReasonList.add(InvalidReason.CERT_EXPIRATION_INVALID);
					}

					verifiers.add(verifier);
				} else
					return null;
			}

			return verifiers;
		} catch (Exception ex) {
			logger.error("Verify ERROR: )" + ex.getMessage(),ex);
			throw ex;
		}
	}
}
