/*
 * Tests the file endpoints over the running server: format checks for PDF, XML, OOXML and images,
 * PDF signature verification with and without OCSP, finding signature positions, image-to-PDF
 * conversion, the example PDF and the captcha. callAs base64-encodes each file into
 * objectRequest.fileBase64, together with the shared session and a fresh one-hour login token for
 * the named user. Test PDFs and signatures come from TestPki. Results are read with path, which
 * gives a missing node rather than null when a field is absent, so absent fields fail assertions
 * instead of throwing.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestApp.error;

import com.fasterxml.jackson.databind.JsonNode;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.TestApp;
import utils.TestPki;

/** The file jobs (checks, verification, positions, conversions, example, captcha) from the program's start. */
class FileJobsTest {
    /**
     * Put into the last signer's certificate in verifyFilePdfAsksOcsp; that certificate is unknown
     * to the responder, so its signature gets CERT_UNKNOWN.
     */
    static final String OCSP_URL = "http://remotesigning.example:8779/ocsp";
    static String session;

    static String token(String sub) {
        return TestApp.jwt(sub, System.currentTimeMillis() / 1000 + 3600);
    }

    @BeforeAll
    static void start() {
        // Shared by every call, whereas tokens are made anew for each call because each carries
        // its own expiry.
        session = TestApp.session();
    }

    /** POSTs the file (as base64) with the session and a login token of the user "filesuser", plus further pairs. */
    static JsonNode call(String path, byte[] file, String... more) {
        return callAs("filesuser", path, file, more);
    }

    static JsonNode callAs(String user, String path, byte[] file, String... more) {
        // A null file is sent as a null fileBase64, which endpoints that take no file use; the
        // pairs in more are appended after the three fixed ones.
        List<String> pairs = new ArrayList<>(Arrays.asList("objectRequest.sessionId", session,
                "objectRequest.loginAccessToken", token(user),
                "objectRequest.fileBase64", file == null ? null : Base64.getEncoder().encodeToString(file)));
        pairs.addAll(Arrays.asList(more));
        return TestApp.post(path, pairs.toArray(new String[0]));
    }

    static byte[] image(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black 300 by 200 RGB image with no alpha channel, so it can be written as either
        // PNG or JPEG; convertImagesToPdf relies on this size.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    static List<String> reasons(JsonNode signature) {
        List<String> result = new ArrayList<>();
        // path never returns null, so a signature without invalidReasonList gives an empty list;
        // each reason adds its Status text.
        signature.path("invalidReasonList").forEach(r -> result.add(r.path("Status").asText()));
        return result;
    }

    @Test
    void checkFilePdf() throws Exception {
        byte[] plain = TestPki.pdf("one", "two");
        JsonNode r = call("/checkFilePdf", plain);
        assertTrue(r.path("isValid").asBoolean(), r.toString());
        assertEquals(2, r.path("numberOfPages").asInt());
        // The assertions expect A4 pages of 595 by 842 points, within one point.
        assertEquals(595f, r.path("maxWidthPage").floatValue(), 1f);
        assertEquals(2, r.path("pageSizeList").size());
        assertEquals(842f, r.path("pageSizeList").get(1).path("height").floatValue(), 1f);

        byte[] signed = TestPki.sign(plain, TestPki.issued("Trusted Signer", null));
        assertTrue(call("/checkFilePdf", signed).path("isValid").asBoolean());
        // ISO-8859-1 maps each byte to one char and back, so the round trip changes only one
        // character of the title and leaves the binary rest intact, so the signed bytes no longer
        // match their signature.
        byte[] changed = new String(signed, StandardCharsets.ISO_8859_1).replaceFirst("ORIGINAL-TITLE", "ORIGINAL-TITLX")
                .getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("FILE_PDF_CONTAIN_SIGNATURE_INVALID", error(call("/checkFilePdf", changed)));
        assertEquals("FILE_PDF_INVALID", error(call("/checkFilePdf", "not a pdf".getBytes(StandardCharsets.UTF_8))));
        // An empty array encodes to an empty base64 string, which is reported as FILE_BASE64_NULL
        // rather than as an invalid PDF.
        assertEquals("FILE_BASE64_NULL", error(call("/checkFilePdf", new byte[0])));
    }

    @Test
    void verifyFilePdfListsEachSignature() throws Exception {
        X509Certificate trusted = TestPki.issued("Trusted Signer", null);
        // Made with TestPki.cert rather than TestPki.issued and valid from one day ago to one day
        // ahead; the NOT_FOUND_TRUSTED_CA_ISSSUE_CERT reason below shows it has no trusted issuer.
        X509Certificate untrusted = TestPki.cert("Untrusted Signer", new Date(System.currentTimeMillis() - TestPki.DAY),
                new Date(System.currentTimeMillis() + TestPki.DAY), null, null, null);
        byte[] once = TestPki.sign(TestPki.pdf("one"), trusted);
        JsonNode result = call("/verifyFilePdf", once).path("verifyFileResult");
        assertTrue(result.path("isValid").asBoolean(), result.toString());
        JsonNode only = result.path("verifySignatureBOList").get(0);
        assertEquals("Trusted Signer", only.path("signerName").asText());
        // The serial is compared as lowercase hex without leading zeros, which is what
        // BigInteger.toString(16) gives.
        assertEquals(trusted.getSerialNumber().toString(16), only.path("signerSerialNumber").asText());
        assertTrue(only.path("validOfCert").asBoolean());

        // Signing the already signed PDF adds a second signature. The list puts the newest first,
        // so the untrusted signature is index 0 and the earlier trusted one keeps no reasons.
        result = call("/verifyFilePdf", TestPki.sign(once, untrusted)).path("verifyFileResult");
        assertFalse(result.path("isValid").asBoolean());
        JsonNode list = result.path("verifySignatureBOList");
        assertEquals(2, list.size());
        assertEquals("Untrusted Signer", list.get(0).path("signerName").asText());
        assertEquals(List.of("NOT_FOUND_TRUSTED_CA_ISSSUE_CERT"), reasons(list.get(0)));
        assertEquals(List.of(), reasons(list.get(1)));
    }

    /** With the OCSP flags saved for the user, each signer's status comes from the stand-in's responder. */
    @Test
    void verifyFilePdfAsksOcsp() throws Exception {
        // Saved for its own user, "filesocsp", so the OCSP flags do not reach the other tests,
        // which run as "filesuser".
        JsonNode saved = callAs("filesocsp", "/saveConfigSystem", null, "objectRequest.configSystemJson",
                "{\"configCA\":{\"useVaVerifyCert\":true,\"useOcspVerifyCert\":true}}");
        assertTrue(saved.path("error").isNull(), saved.toString());
        KeyStore credentials = KeyStore.getInstance("PKCS12");
        // The keys of seeded credentials come from the PKCS12 store in the state folder, so these
        // signatures carry certificates the responder knows.
        try (InputStream in = Files.newInputStream(TestApp.STATE.resolve("credentials.p12"))) {
            credentials.load(in, "changeit".toCharArray());
        }
        byte[] pdf = TestPki.pdf("one");
        // Signs with the active credential first and the revoked one second; after the third
        // signature below, the response lists all three in reverse order.
        for (String alias : List.of("cred-user01", "cred-revoked01")) {
            pdf = TestPki.sign(pdf, (PrivateKey) credentials.getKey(alias, "changeit".toCharArray()),
                    (X509Certificate) credentials.getCertificate(alias));
        }
        pdf = TestPki.sign(pdf, TestPki.issued("Unknown To Responder", OCSP_URL));
        JsonNode list = callAs("filesocsp", "/verifyFilePdf", pdf).path("verifyFileResult").path("verifySignatureBOList");
        assertEquals(List.of("CERT_UNKNOWN"), reasons(list.get(0)), list.toString());
        assertEquals(List.of("CERT_REVOKED_OR_SUSPENDED"), reasons(list.get(1)));
        assertEquals("Pham Van Dung", list.get(1).path("signerName").asText());
        assertEquals(List.of(), reasons(list.get(2)));
        assertTrue(list.get(2).path("validOfCert").asBoolean());
        // Under this user, a signature that fails OCSP makes the whole PDF fail the plain check as
        // well.
        assertEquals("FILE_PDF_CONTAIN_SIGNATURE_INVALID", error(callAs("filesocsp", "/checkFilePdf", pdf)));
    }

    @Test
    void checkFileXml() {
        assertTrue(call("/checkFileXml", "<a><b>x</b></a>".getBytes(StandardCharsets.UTF_8)).path("isValid").asBoolean());
        // A document whose DOCTYPE declares an entity is refused as invalid even though it is well
        // formed.
        JsonNode r = call("/checkFileXml", "<!DOCTYPE a [<!ENTITY e \"x\">]><a>&e;</a>".getBytes(StandardCharsets.UTF_8));
        assertEquals("FILE_XML_INVALID", error(r));
        // Mismatched tags are refused with the same code.
        assertEquals("FILE_XML_INVALID", error(call("/checkFileXml", "<a><b></a>".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void checkFileOoxml() throws Exception {
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        ByteArrayOutputStream pptx = new ByteArrayOutputStream();
        // Builds one minimal file of each OOXML kind with Apache POI: a one-run document, a
        // one-cell sheet and one empty slide.
        try (XWPFDocument d = new XWPFDocument(); XSSFWorkbook w = new XSSFWorkbook(); XMLSlideShow s = new XMLSlideShow()) {
            d.createParagraph().createRun().setText("x");
            d.write(docx);
            w.createSheet("a").createRow(0).createCell(0).setCellValue("x");
            w.write(xlsx);
            s.createSlide();
            s.write(pptx);
        }
        assertTrue(call("/checkFileDocx", docx.toByteArray()).path("isValid").asBoolean());
        assertTrue(call("/checkFileXlsx", xlsx.toByteArray()).path("isValid").asBoolean());
        assertTrue(call("/checkFilePptx", pptx.toByteArray()).path("isValid").asBoolean());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write('x');
        }
        // A zip without OOXML parts is read as a zip but not as a document, so isValid is false
        // with no error code; plain text instead gives FILE_OOXML_INVALID.
        JsonNode r = call("/checkFileDocx", zip.toByteArray());
        assertFalse(r.path("isValid").asBoolean());
        assertTrue(r.path("error").isNull(), r.toString());
        assertEquals("FILE_OOXML_INVALID", error(call("/checkFileXlsx", "text".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void checkFileImages() throws Exception {
        assertTrue(call("/checkFilePng", image("png")).path("isValid").asBoolean());
        assertTrue(call("/checkFileJpg", image("jpg")).path("isValid").asBoolean());
        assertEquals("FILE_IMAGE_INVALID", error(call("/checkFilePng", "text".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void getPositionSignatureFilePdf() throws Exception {
        // Page one ends with "./." and page two contains "Nơi nhận:". Each marker yields a main
        // position, and the hit on page 2 comes first in the list.
        JsonNode r = call("/getPositionSignatureFilePdf", TestPki.pdf("Công văn số 1./.", "Trang hai\nNơi nhận:\n- Lưu"));
        JsonNode main = r.path("positionMainSignatureList");
        assertEquals(2, main.size(), r.toString());
        assertEquals(2, main.get(0).path("numberPageSign").asInt());
        assertEquals(1, main.get(1).path("numberPageSign").asInt());
        // x is expected at eleven twentieths of the page width, 11 * 595 / 20 = 327.25 points,
        // within one point.
        assertEquals(11 * 595.0 / 20, main.get(0).path("x").asDouble(), 1);
        // PDF y counts up from the bottom, so a value above 700 is near the top of an 842-point
        // page.
        assertTrue(main.get(0).path("y").asDouble() > 700, r.toString());
        JsonNode extra = r.path("positionExtraSignatureList");
        assertEquals(1, extra.get(0).path("numberPageSign").asInt());
        assertEquals(2, extra.get(1).path("numberPageSign").asInt());
        // Both "Nơi nhận:" positions come from the same hit: main is 12 below its bottom, extra 6 above.
        assertEquals(extra.get(1).path("y").asDouble() - 18, main.get(0).path("y").asDouble(), 0.01);

        // With neither marker present, the single fallback goes on the last page, centred at 595 /
        // 2 = 297.5 and 100 points up.
        r = call("/getPositionSignatureFilePdf", TestPki.pdf("one", "two"));
        JsonNode fallback = r.path("positionMainSignatureList");
        assertEquals(1, fallback.size());
        assertEquals(2, fallback.get(0).path("numberPageSign").asInt());
        assertEquals(297.5, fallback.get(0).path("x").asDouble(), 0.1);
        assertEquals(100, fallback.get(0).path("y").asDouble(), 0.1);
    }

    @Test
    void convertImagesToPdf() throws Exception {
        JsonNode r = call("/convertFilePngToPdf", image("png"));
        assertEquals(1, r.path("numberOfPages").asInt(), r.toString());
        // The page of the returned PDF takes the image's pixel size as points, 300 by 200.
        PdfReader pdf = new PdfReader(Base64.getDecoder().decode(r.path("fileBase64").asText()));
        assertEquals(300f, pdf.getPageSize(1).getWidth(), 0.1f);
        assertEquals(200f, pdf.getPageSize(1).getHeight(), 0.1f);
        assertEquals(1, call("/convertFileJpgToPdf", image("jpg")).path("numberOfPages").asInt());
        // Posted without a login token; "!!!" is not valid base64, so the answer is
        // FILE_BASE64_INVALID.
        assertEquals("FILE_BASE64_INVALID", error(TestApp.post("/convertFileJpgToPdf", "objectRequest.sessionId", session,
                "objectRequest.fileBase64", "!!!")));
    }

    /** Each upload goes to a temp file, and each check, verification, position read or conversion removes it again. */
    @Test
    void uploadsLeaveNoTempFiles() throws Exception {
        byte[] pdf = TestPki.pdf("one");
        // Takes a snapshot of the .tmp names before the calls, so only names that are new
        // afterwards count and files already there are ignored.
        List<String> before = tempFiles();
        call("/checkFilePdf", pdf);
        call("/verifyFilePdf", pdf);
        call("/getPositionSignatureFilePdf", pdf);
        call("/checkFileXml", "<a/>".getBytes(StandardCharsets.UTF_8));
        call("/checkFileDocx", "text".getBytes(StandardCharsets.UTF_8));
        call("/checkFilePng", image("png"));
        call("/convertFilePngToPdf", image("png"));
        // A failed conversion must remove its temp file too.
        assertEquals("CONVERT_FILE_ERROR", error(call("/convertFileJpgToPdf", "text".getBytes(StandardCharsets.UTF_8))));
        List<String> left = tempFiles();
        left.removeAll(before);
        assertEquals(List.of(), left);
    }

    static List<String> tempFiles() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            // Only names ending in ".tmp" are compared.
            return files.map(Path::toString).filter(name -> name.endsWith(".tmp")).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void getFilePdfExample() throws Exception {
        JsonNode r = call("/getFilePdfExample", null);
        assertTrue(r.path("isValid").asBoolean(), r.toString());
        // Resolved against the working directory, so the test must run from the project root.
        byte[] example = Files.readAllBytes(Paths.get("config", "example.pdf"));
        // The returned bytes must equal the file exactly, not a re-saved copy.
        assertArrayEquals(example, Base64.getDecoder().decode(r.path("fileBase64").asText()));
        assertEquals(new PdfReader(example).getNumberOfPages(), r.path("pageSizeList").size());
        assertTrue(r.path("positionMainSignatureList").size() > 0);
    }

    @Test
    void getCaptcha() throws Exception {
        JsonNode r = call("/getCaptcha", null);
        // The captcha arrives as a base64 PNG and is expected to be 400 by 100 pixels.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(r.path("captcha").asText())));
        assertEquals(400, png.getWidth());
        assertEquals(100, png.getHeight());
    }
}
