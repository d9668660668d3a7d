/*
 * Prepares a PDF for signing by appending one extra page that carries a two-row table from a
 * DisplayConfig, written to a new file while the input bytes stay unchanged.
 */
package pdf;

import bo.DisplayConfig;

import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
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
	 * Writes pdfContent to outputFile with one page, the size of the last page, added at the end
	 * holding the signature table of displayConfig: a row of its titles over a row of its values, in
	 * its column shares and alignments, in the font at its fontPath. The page goes in as an
	 * incremental update, so earlier signatures stay valid.
	 */
	public static void addPageEmpty(byte[] pdfContent, String outputFile, DisplayConfig displayConfig) throws Exception {
		PdfReader reader = new PdfReader(pdfContent);
		try (FileOutputStream out = new FileOutputStream(outputFile)) {
			int pages = reader.getNumberOfPages();
			// The zero character keeps the PDF version, and true appends changes after the
			// original bytes instead of rewriting them.
			PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
			// The size is taken with rotation, so a landscape last page gives a landscape new
			// page.
			Rectangle size = reader.getPageSizeWithRotation(pages);
			stamper.insertPage(pages + 1, size);
			Font font = new Font(BaseFont.createFont(displayConfig.getFontPath(), BaseFont.IDENTITY_H, BaseFont.EMBEDDED), 11);
			PdfPTable table = new PdfPTable(displayConfig.getWidthsPercent());
			// Leaves 36 points on each side to match the offsets below; on an A4 page 595 points
			// wide the table is 523 points. writeSelectedRows also needs this width set.
			table.setTotalWidth(size.getWidth() - 72);
			for (String[] row : new String[][] {displayConfig.getTitles(), displayConfig.getValues()}) {
				for (int i = 0; i < row.length; i++) {
					PdfPCell cell = new PdfPCell(new Phrase(row[i], font));
					// Indexed by column, so the alignment array must be at least as long as the
					// longest row, and titles and values should each have one entry per width.
					cell.setHorizontalAlignment(displayConfig.getAlignment()[i]);
					cell.setPadding(4);
					table.addCell(cell);
				}
			}
			table.writeSelectedRows(0, -1, size.getLeft() + 36, size.getTop() - 36, stamper.getOverContent(pages + 1));
			// Closing the stamper writes the update, so it must happen before the stream closes at
			// the end of the try.
			stamper.close();
			logger.info("Added the signature table page " + (pages + 1));
		} finally {
			reader.close();
		}
	}
}
