/*
 * Builds a small Word document, a spreadsheet and a slide show in memory and has them signed
 * through the SignJobsTest helpers with one credential. It then checks each returned package with
 * Apache POI's own signature verification. The bytes helper serializes each document before it is
 * sent. The loop reopens every signed result and requires three things: the package signature
 * verifies, the first signature part validates on its own, and that part's signer equals the
 * certificate for credential 1.
 */
package ooxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.SignJobsTest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.apache.poi.ooxml.POIXMLDocument;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignaturePart;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

class SignOOXmlFileTest {

    /**
     * Writes the whole package into a memory buffer, so the signing request carries the same bytes
     * POI would save to disk.
     */
    static byte[] bytes(POIXMLDocument document) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.write(out);
        return out.toByteArray();
    }

    @Test
    void docxXlsxAndPptxGetSignaturesPoiAccepts() throws Exception {
        XWPFDocument docx = new XWPFDocument();
        docx.createParagraph().createRun().setText("Văn bản thử");
        XSSFWorkbook xlsx = new XSSFWorkbook();
        xlsx.createSheet("Bảng").createRow(0).createCell(0).setCellValue("Số liệu");
        XMLSlideShow pptx = new XMLSlideShow();
        pptx.createSlide();
        // All three files share one credential, so every signature checked below must name the
        // same certificate.
        String credential = SignJobsTest.credential(1);
        List<byte[]> signed = SignJobsTest.signOk(SignJobsTest.file("docx", "a.docx", bytes(docx), credential),
            SignJobsTest.file("xlsx", "b.xlsx", bytes(xlsx), credential), SignJobsTest.file("pptx", "c.pptx", bytes(pptx), credential));

        for (byte[] file : signed) {
            // The package is opened from the signed bytes and closed by try-with-resources after
            // each file is checked.
            try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(file))) {
                SignatureConfig config = new SignatureConfig();
                // a pptx package signature references more parts than the JDK's secure validation allows (30)
                config.setSecureValidation(false);
                SignatureInfo info = new SignatureInfo();
                info.setSignatureConfig(config);
                info.setOpcPackage(pkg);
                assertTrue(info.verifySignature());
                // Only the first signature part is examined; next() throws if a signed file
                // carries none.
                SignaturePart part = info.getSignatureParts().iterator().next();
                assertTrue(part.validate());
                assertEquals(SignJobsTest.certificate(1), part.getSigner());
            }
        }
    }
}
