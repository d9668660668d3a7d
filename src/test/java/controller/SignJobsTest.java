/*
 * Exercises the remote signing endpoint end to end, and serves as a helper kit for other test
 * classes. One lazily performed password login supplies the session, access token and credential
 * list that every helper shares, so everything reads that state through token() or session().
 * Helpers build request entries, post them, decode the returned files and find the copies the
 * program writes under the signed-files folder. The tests check several things: each file is
 * signed with its own credential's certificate in request order; stored copies turn up in
 * transaction search and are served back only to the signer; and bad requests map to specific
 * error codes.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import support.TestApp;
import utils.Constants;

/** /signfileListMySign through the program's start and the remote-server stand-in; helpers for the pdf/xml/ooxml tests. */
public class SignJobsTest {
    public static final String USER = "signer2";
    static final String PASSWORD = "Signer2@123";
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * session, token and credentials are filled together by token() and stay null until then;
     * being static, one login serves every caller in the JVM.
     */
    static String session;
    static String token;
    static JsonNode credentials;

    /** Logs USER in once; its access token. */
    public static synchronized String token() {
        // The null check under synchronized makes the login happen once even with concurrent
        // callers. A response without login_access_token throws before token is assigned, so a
        // later call logs in again.
        if (token == null) {
            session = TestApp.session();
            JsonNode r = TestApp.post("/loginMySignByPassword", "objectRequest.sessionId", session,
                "objectRequest.userId", USER, "objectRequest.password", PASSWORD, "objectRequest.timeout", "30000");
            token = r.get("login_access_token").asText();
            // at() yields a missing node rather than null for an absent path, so a malformed
            // response only surfaces later, when credential(i) or certificate(i) gets null from
            // get(i).
            credentials = r.at("/customerInfo/credentialInfoList");
        }
        return token;
    }

    /**
     * Index i follows the order of credentialInfoList in the login response; the tests use 0 and
     * 1, so USER needs at least two credentials.
     */
    public static String credential(int i) {
        token();
        return credentials.get(i).get("credential_id").asText();
    }

    public static X509Certificate certificate(int i) throws Exception {
        token();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getDecoder().decode(credentials.get(i).at("/cert/certBase64").asText())));
    }

    /** Saves the templates (each an idTemplate and its typeDisplay) as USER's config. */
    public static void saveTemplates(Object... idAndType) {
        ArrayNode list = MAPPER.createArrayNode();
        // Arguments are read in pairs: ("t1", 1) gives one entry with idTemplate t1, typeDisplay 1
        // and fontName roboto. An odd count throws on the missing type, and a non-Integer type
        // throws ClassCastException.
        for (int i = 0; i < idAndType.length; i += 2) {
            list.addObject().put("idTemplate", (String) idAndType[i]).put("typeDisplay", (Integer) idAndType[i + 1]).put("fontName", "roboto");
        }
        ObjectNode config = MAPPER.createObjectNode();
        config.set("configDisplaySignTemplateList", list);
        // The config travels as a JSON string inside a form field, not as nested JSON.
        JsonNode r = TestApp.post("/saveConfigSystem", "objectRequest.sessionId", session(), "objectRequest.loginAccessToken", token(),
            "objectRequest.configSystemJson", config.toString());
        // path() returns a missing node when error is absent, and isNull() is false for it, so
        // success requires the response to carry an explicit JSON null error.
        assertTrue(r.path("error").isNull(), r.toString());
    }

    static String session() {
        token();
        return session;
    }

    /** One entry of infoFileListJson. */
    public static ObjectNode file(String type, String name, byte[] content, String credentialId) {
        // put returns the same node, so callers can chain .put("idTemplate", ...) onto the result
        // for PDF entries.
        return MAPPER.createObjectNode().put("name", name).put("fileType", type).put("credentialId", credentialId)
            .put("fileBase64", Base64.getEncoder().encodeToString(content));
    }

    public static JsonNode sign(String accessToken, String userId, ObjectNode... files) {
        // The session always comes from the shared login, even when accessToken or userId differ;
        // requestErrors relies on this to vary only those two.
        return TestApp.post("/signfileListMySign", "objectRequest.sessionId", session(), "objectRequest.loginAccessToken", accessToken,
            "objectRequest.userId", userId, "objectRequest.dataDisplay", "Ký tài liệu", "objectRequest.timeout", "60000",
            "objectRequest.infoFileListJson", MAPPER.createArrayNode().addAll(Arrays.asList(files)).toString());
    }

    /** Signs USER's files; the signed files in the request's order. */
    public static List<byte[]> signOk(ObjectNode... files) {
        JsonNode r = sign(token(), USER, files);
        // Same explicit-null error rule as in saveTemplates.
        assertTrue(r.path("error").isNull(), r.toString());
        List<byte[]> signed = new ArrayList<>();
        r.get("signedFileBase64List").forEach(n -> signed.add(Base64.getDecoder().decode(n.asText())));
        // The count check ties index i of the result to file i of the request.
        assertEquals(files.length, signed.size());
        return signed;
    }

    /** A PDF whose pages carry a line of text each. */
    public static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document d = new Document();
        PdfWriter.getInstance(d, out);
        d.open();
        // newPage on a page with no content adds nothing in iText, so pdf(n) yields exactly n
        // pages; the c.pdf check expects two from pdf(2).
        for (int i = 1; i <= pages; i++) {
            d.add(new Paragraph("Page " + i + " of the test document"));
            d.newPage();
        }
        d.close();
        return out.toByteArray();
    }

    /** The certificate that signed the PDF's only signature. */
    static X509Certificate pdfSigner(byte[] pdf) throws Exception {
        AcroFields fields = new PdfReader(pdf).getAcroFields();
        // Only the first signature name is inspected; verifySignature checks it and returns the
        // certificate embedded in it.
        return fields.verifySignature(fields.getSignatureNames().get(0)).getSigningCertificate();
    }

    /** Stored copies under the signed-files folder, with their transaction (parent folder) name. */
    static List<Path> storedCopies() throws Exception {
        // Walks SIGNED_FILE_FOLDER_PATH/USER recursively. Copies from earlier runs stay there, so
        // lookups match by content rather than by name. The stream from Files.walk must be closed,
        // hence the try.
        try (Stream<Path> s = Files.walk(Paths.get(Constants.SIGNED_FILE_FOLDER_PATH, USER))) {
            return s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    static Path storedCopyOf(byte[] content) throws Exception {
        for (Path p : storedCopies()) {
            // Full byte equality; the first matching file wins, and no match fails the test.
            if (Arrays.equals(Files.readAllBytes(p), content)) {
                return p;
            }
        }
        throw new AssertionError("no stored copy");
    }

    @Test
    void severalFilesAcrossTwoCredentialsAreSignedEachWithItsOwnKeyInOrder() throws Exception {
        // Both PDF entries name t1, which must exist in the saved config or the request fails with
        // ID_TEMPLATE_NOT_FOUND.
        saveTemplates("t1", 1);
        ObjectNode a = file("pdf", "a.pdf", pdf(1), credential(0)).put("idTemplate", "t1");
        // The XML entry carries no idTemplate, unlike PDF entries, which requestErrors shows are
        // rejected without one.
        ObjectNode b = file("xml", "b.xml", "<a>b</a>".getBytes(StandardCharsets.UTF_8), credential(1));
        ObjectNode c = file("pdf", "c.pdf", pdf(2), credential(0)).put("idTemplate", "t1");
        List<byte[]> signed = signOk(a, b, c);

        assertEquals(certificate(0), pdfSigner(signed.get(0)));
        assertEquals(certificate(1), xml.SignXmlFileTest.validSigner(signed.get(1)));
        assertEquals(certificate(0), pdfSigner(signed.get(2)));
        assertEquals(2, new PdfReader(signed.get(2)).getNumberOfPages());
        // one remote transaction per credential: a and c share one, b has its own
        Path pa = storedCopyOf(signed.get(0));
        // A copy's parent folder is its transaction, so equal parents mean a shared transaction.
        assertEquals(pa.getParent(), storedCopyOf(signed.get(2)).getParent());
        assertNotEquals(pa.getParent(), storedCopyOf(signed.get(1)).getParent());
    }

    @Test
    void signedCopiesAreReportedThenFoundLocalAndServedBack() throws Exception {
        saveTemplates("t1", 1);
        byte[] signed = signOk(file("pdf", "report.pdf", pdf(1), credential(1)).put("idTemplate", "t1")).get(0);
        Path copy = storedCopyOf(signed);
        // The transaction id is read from the stored copy's folder name, as the search results
        // identify transactions by it.
        String transactionId = copy.getParent().getFileName().toString();

        long now = System.currentTimeMillis();
        // The window runs 86400000 ms (one day) either side of now, so the just-created
        // transaction falls inside it even with clock skew.
        JsonNode found = TestApp.post("/searchTrans", "objectRequest.sessionId", session(), "objectRequest.loginAccessToken", token(),
            "objectRequest.dateFrom", "" + (now - 86400000L), "objectRequest.dateTo", "" + (now + 86400000L),
            "objectRequest.searchSize", "100", "objectRequest.searchPage", "0", "objectRequest.timeout", "30000");
        JsonNode tran = null;
        // Only page 0 of up to 100 results is scanned, so the new transaction must be among them;
        // if an id repeats, the last match is kept.
        for (JsonNode t : found.at("/searchTransContent/content")) {
            if (transactionId.equals(t.get("id").asText())) {
                tran = t;
            }
        }
        assertTrue(tran != null && tran.get("exist").asBoolean(), found.toString());
        JsonNode fileEntry = tran.get("list_file").get(0);
        assertTrue(fileEntry.get("exist").asBoolean());
        // The reported link must equal the stored path exactly as built from
        // SIGNED_FILE_FOLDER_PATH, not a normalised form.
        assertEquals(copy.toString(), fileEntry.at("/link/0/url").asText());

        // The file entry from the search is sent back unchanged as the request for its content.
        String fileList = MAPPER.createArrayNode().add(fileEntry).toString();
        JsonNode served = TestApp.post("/getSignedFileInTrans", "objectRequest.sessionId", session(), "objectRequest.loginAccessToken", token(),
            "objectRequest.fileList", fileList);
        assertEquals(Base64.getEncoder().encodeToString(signed), served.at("/fileList/0/fileBase64").asText());
        // only the user who signed it gets the copy back
        assertEquals("ACCESS_TOKEN_INVALID", TestApp.error(TestApp.post("/getSignedFileInTrans", "objectRequest.sessionId", session(),
            "objectRequest.fileList", fileList)));
        // A token for user01 valid for an hour (now in seconds plus 3600) is accepted, yet must
        // receive no content for USER's file.
        served = TestApp.post("/getSignedFileInTrans", "objectRequest.sessionId", session(),
            "objectRequest.loginAccessToken", TestApp.jwt("user01", System.currentTimeMillis() / 1000 + 3600), "objectRequest.fileList", fileList);
        // at() on a field holding JSON null gives a null node; an absent field would give a
        // missing node, so the response must carry an explicit null.
        assertTrue(served.at("/fileList/0/fileBase64").isNull(), "served to another user");
    }

    @Test
    void requestErrors() throws Exception {
        saveTemplates("t1", 1);
        byte[] doc = pdf(1);
        // An entry without idTemplate gives ID_TEMPLATE_INVALID, while one naming an unsaved
        // template gives ID_TEMPLATE_NOT_FOUND.
        assertEquals("ID_TEMPLATE_INVALID", TestApp.error(sign(token(), USER, file("pdf", "a.pdf", doc, credential(0)))));
        assertEquals("ID_TEMPLATE_NOT_FOUND",
            TestApp.error(sign(token(), USER, file("pdf", "a.pdf", doc, credential(0)).put("idTemplate", "nothing"))));
        // A blank credential id of one space is rejected as invalid.
        assertEquals("CREDENTIAL_ID_INVALID", TestApp.error(sign(token(), USER, file("pdf", "a.pdf", doc, " ").put("idTemplate", "t1"))));
        // The expiry is 1000 seconds after the epoch, long past, while the session stays valid.
        String expired = TestApp.jwt(USER, 1000);
        assertEquals("SESSION_EXPIRED", TestApp.error(sign(expired, USER, file("pdf", "a.pdf", doc, credential(0)).put("idTemplate", "t1"))));
        // A valid token paired with an unknown userId fails at the remote login step.
        assertEquals("MYSIGN_LOGIN_ERROR",
            TestApp.error(sign(token(), "nobody-here", file("pdf", "a.pdf", doc, credential(0)).put("idTemplate", "t1"))));
    }

}
