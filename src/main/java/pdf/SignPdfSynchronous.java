package pdf;

import bo.DisplayConfig;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.FileOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Page work done before a PDF is signed.
 */
public class SignPdfSynchronous {

	private static final Logger logger = LogManager.getLogger(SignPdfSynchronous.class);

	/**
	 * Writes pdfContent to outputFile with one blank page, the size of the last page, added at the
	 * end for the signature table. The page goes in as an incremental update, so earlier signatures
	 * stay valid. displayConfig is not read: the page stays empty.
	 */
	public static void addPageEmpty(byte[] pdfContent, String outputFile, DisplayConfig displayConfig) throws Exception {
		PdfReader reader = new PdfReader(pdfContent);
		try (FileOutputStream out = new FileOutputStream(outputFile)) {
			int pages = reader.getNumberOfPages();
			PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
			stamper.insertPage(pages + 1, reader.getPageSizeWithRotation(pages));
			stamper.close();
			logger.info("Added the signature table page " + (pages + 1));
		} finally {
			reader.close();
		}
	}
}
