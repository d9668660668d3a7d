/*
 * Tests the account, transaction and update-check jobs against the remote account and signing
 * servers, always through the local endpoints. call adds the shared session id and a 20000 ms
 * timeout to every request, and login, token and captcha build on it. captcha reads the static
 * Functions.captchaCode by reflection right after /getCaptcha, so each value matches the captcha
 * just issued. sign creates transactions directly through CloudCAApi and MySignApi, so the search,
 * report and export endpoints have known data. The update tests rewrite the served version file,
 * start a child JVM through ChildStart, and restore the file in finally.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestApp.error;
import static support.TestApp.jwt;

import api.CloudCAApi;
import api.MySignApi;
import app.Application;
import bo.CloudCA.DocumentBO;
import bo.CloudCA.SignHashRequestBO;
import bo.FileInfo;
import com.fasterxml.jackson.databind.JsonNode;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import support.ChildStart;
import support.Dialogs;
import support.TestApp;
import utils.Constants;

/** The account jobs, the transaction jobs and the update checks, from the program's start against the remote-server stand-in. */
public class ServersJobsTest {
    /**
     * Bases of the account server and the signing server; sign uses SIGNING for the hash signature
     * and ACCOUNT to record the file details.
     */
    static final String ACCOUNT = "https://remotesigning.example:8778", SIGNING = "https://remotesigning.example:8773";
    /**
     * The update check reads the served version data from this file; tests overwrite it and always
     * put the original back.
     */
    static final Path SERVED = TestApp.STATE.resolve("mysign_desktop_config.txt");
    static String session;

    @BeforeAll
    static void start() {
        session = TestApp.session();
    }

    static JsonNode call(String path, String... pairs) {
        // Every request carries the session and a 20000 ms objectRequest.timeout ahead of its own
        // pairs.
        List<String> all = new ArrayList<>(Arrays.asList("objectRequest.sessionId", session, "objectRequest.timeout", "20000"));
        all.addAll(Arrays.asList(pairs));
        return TestApp.post(path, all.toArray(new String[0]));
    }

    static JsonNode login(String user, String password) {
        return call("/loginMySignByPassword", "objectRequest.userId", user, "objectRequest.password", password);
    }

    static String token(String user, String password) {
        JsonNode r = login(user, password);
        assertNull(error(r), r.toString());
        // Fails the test on any login error and shows the whole response.
        return r.get("login_access_token").asText();
    }

    static String captcha() throws Exception {
        assertNull(error(call("/getCaptcha")));
        // captchaCode is a private static field of Functions, so setAccessible is needed before
        // get(null) can read it.
        Field code = Functions.class.getDeclaredField("captchaCode");
        code.setAccessible(true);
        return (String) code.get(null);
    }

    @Test
    void loginByPassword() throws Exception {
        long now = System.currentTimeMillis();
        JsonNode r = login("user01", "Passw0rd!1");
        assertNull(error(r), r.toString());
        // Decodes the access token and checks that its subject is the user who logged in.
        assertEquals("user01", MySignApi.DecodeJwtToken(r.get("login_access_token").asText()).sub);
        double accessExpiry = r.get("login_access_token_expire_time").asDouble();
        // Expiry times are compared with the current epoch milliseconds, and the access token must
        // expire before the refresh token.
        assertTrue(accessExpiry > now && accessExpiry < r.get("login_refresh_token_expire_time").asDouble(), r.toString());
        JsonNode credential = r.at("/customerInfo/credentialInfoList/0");
        assertEquals("cred-user01", credential.get("credential_id").asText());
        assertEquals("ACTIVE", credential.get("status").asText());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getDecoder().decode(credential.at("/cert/certBase64").asText())));
        // The certificate arrives as base64 DER inside the credential; only its subject common
        // name is checked.
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Nguyen Van An"));
        // The login of revoked01 succeeds, but its first credential is listed with status REVOKED.
        assertEquals("REVOKED", login("revoked01", "Passw0rd!2").at("/customerInfo/credentialInfoList/0/status").asText());

        assertEquals("MYSIGN_LOGIN_ERROR_USER_PASS_INVALID", error(login("user01", "wrong")));
        assertEquals("MYSIGN_LOGIN_ERROR_USER_DISABLE", error(login("disabled01", "Passw0rd!5")));
        assertEquals("MYSIGN_LOGIN_ERROR_USER_NOT_EXIST", error(login("nobody", "Passw0rd!1")));
        // A user id of 21 characters is refused as USER_ID_INVALID, which is a different code from
        // an unknown user.
        assertEquals("USER_ID_INVALID", error(login("u".repeat(21), "Passw0rd!1")));
    }

    @Test
    void refreshThenCustomerInfo() {
        JsonNode first = login("user01", "Passw0rd!1");
        JsonNode r = call("/refreshLoginToken", "objectRequest.loginAccessToken", first.get("login_access_token").asText(),
            "objectRequest.loginRefreshToken", first.get("login_refresh_token").asText());
        assertNull(error(r), r.toString());
        String access = r.get("login_access_token").asText();
        // A refresh must hand out a new access token, not the old one again.
        assertNotEquals(first.get("login_access_token").asText(), access);
        JsonNode info = call("/getCustInfo", "objectRequest.userId", "user01", "objectRequest.loginAccessToken", access);
        assertEquals("user01", info.at("/customerInfo/userInfoBO/userId").asText(), info.toString());
        assertEquals("cred-user01", info.at("/customerInfo/credentialInfoList/0/credential_id").asText());

        String expired = jwt("user01", System.currentTimeMillis() / 1000 - 60);
        // An expired token made locally gives SESSION_EXPIRED.
        assertEquals("SESSION_EXPIRED", error(call("/getCustInfo", "objectRequest.userId", "user01", "objectRequest.loginAccessToken", expired)));
        // A newer login ends the session the refreshed token belongs to.
        token("user01", "Passw0rd!1");
        assertEquals("LOGINED_OTHER_DEVICE_ERROR",
            error(call("/getCustInfo", "objectRequest.userId", "user01", "objectRequest.loginAccessToken", access)));
    }

    @Test
    void resetPasswordWithOtpFromTheStandInLog() throws Exception {
        // A random new password, so repeated runs never reuse an old one.
        String newPassword = "Pw" + UUID.randomUUID().toString().substring(0, 8);
        JsonNode sent = call("/sendOtpForgetPass", "objectRequest.userId", "otpuser");
        assertNull(error(sent), sent.toString());
        assertFalse(sent.path("otpToken").asText("").isEmpty());
        // A second OTP request while the first is still valid is refused with OTP_CURRENT_VALID.
        assertEquals("OTP_CURRENT_VALID", error(call("/sendOtpForgetPass", "objectRequest.userId", "otpuser")));
        List<String> lines = Files.readAllLines(TestApp.STATE.resolve("otp.log"));
        // The OTP is taken from the last log line as the text after " otpuser "; the greedy ".*"
        // removes everything up to the last such match.
        String otp = lines.get(lines.size() - 1).replaceAll(".* otpuser ", "");

        String[] reset = {"objectRequest.userId", "otpuser", "objectRequest.passNew", newPassword, "objectRequest.otp", null};
        // The wrong OTP is chosen so it always differs from the real one: "111111" when the real
        // one is "000000", otherwise "000000".
        reset[5] = otp.equals("000000") ? "111111" : "000000";
        assertEquals("MYSIGN_ERROR_OTP_WRONG", error(call("/resetMySignPassword", reset)));
        reset[5] = otp;
        // The correct OTP resets the password, and the login with the new password right after
        // proves it.
        assertNull(error(call("/resetMySignPassword", reset)));
        token("otpuser", newPassword);
        // Reusing the same OTP after it succeeded is reported as expired, so each OTP works only
        // once.
        assertEquals("MYSIGN_ERROR_OTP_EXPIRED", error(call("/resetMySignPassword", reset)));
    }

    @Test
    void changePasswordWithCaptcha() throws Exception {
        String token = token("pwuser", "Passw0rd!3");
        String[] change = {"objectRequest.loginAccessToken", token, "objectRequest.passOld", "Passw0rd!3",
            "objectRequest.passNew", "NewPass!3", "objectRequest.captcha", captcha() + "x"};
        assertEquals("CAPTCHA_INVALID", error(call("/changeMySignPassword", change)));
        // Index 3 is passOld and index 7 the captcha, and a fresh captcha is fetched for each
        // attempt.
        change[3] = "wrong";
        change[7] = captcha();
        assertEquals("MYSIGN_ERROR_OLD_PASS_WRONG", error(call("/changeMySignPassword", change)));
        change[3] = "Passw0rd!3";
        change[7] = captcha();
        assertNull(error(call("/changeMySignPassword", change)));
        // Back to the seed password, with the new one.
        assertNull(error(call("/changeMySignPassword", "objectRequest.loginAccessToken", token("pwuser", "NewPass!3"),
            "objectRequest.passOld", "NewPass!3", "objectRequest.passNew", "Passw0rd!3", "objectRequest.captcha", captcha())));
    }

    @Test
    void expiredOrMalformedTokenStopsEachAccountJob() throws Exception {
        String expired = jwt("user01", System.currentTimeMillis() / 1000 - 60);
        for (String token : new String[] {expired, "malformed"}) {
            // Each row holds a path followed by its own pairs, and the loop puts the token first.
            // Every job must answer SESSION_EXPIRED for the expired token and PROCESS_ERROR for
            // the malformed one.
            String[][] calls = {{"/refreshLoginToken", "objectRequest.loginRefreshToken", "r"},
                {"/changeMySignPassword", "objectRequest.passOld", "a", "objectRequest.passNew", "b", "objectRequest.captcha", captcha()},
                {"/exportReportTrans", "objectRequest.reportType", "month", "objectRequest.reportSize", "1"}, {"/getAgencyList"},
                {"/searchTrans", "objectRequest.dateFrom", "1", "objectRequest.dateTo", "2", "objectRequest.searchSize", "1"},
                {"/downloadSearchTransResult", "objectRequest.dateFrom", "1", "objectRequest.dateTo", "2"}};
            for (String[] c : calls) {
                List<String> pairs = new ArrayList<>(Arrays.asList("objectRequest.loginAccessToken", token));
                // subList(1, ...) drops the path and keeps only the key/value pairs.
                pairs.addAll(Arrays.asList(c).subList(1, c.length));
                assertEquals(token.equals(expired) ? "SESSION_EXPIRED" : "PROCESS_ERROR", error(call(c[0], pairs.toArray(new String[0]))), c[0]);
            }
        }
    }

    /** Signs one document as user01 through the signing server and records where its signed copy lies. */
    static String sign(String token, String app, String name, String type, String storedAt) throws Exception {
        SignHashRequestBO request = new SignHashRequestBO();
        request.client_id = app;
        request.credentialID = "cred-user01";
        // The description and the document name are base64 of UTF-8 text; the export later shows
        // them decoded, for example "Ký c.txt" and "c.txt".
        request.description = Base64.getEncoder().encodeToString(("Ký " + name).getBytes(StandardCharsets.UTF_8));
        request.numSignatures = 1;
        request.documents = new DocumentBO[] {new DocumentBO(0, Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)))};
        // Hashes name.getBytes() in the platform charset; the names used are plain ASCII, so the
        // bytes are the same as in UTF-8.
        request.hash = new String[] {Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(name.getBytes()))};
        request.hashAlgo = "2.16.840.1.101.3.4.2.1";
        request.signAlgo = "1.2.840.113549.1.1.1";
        // Only the transactionId of the first result is kept.
        request.async = 1;
        // A separate signing-server token for user01, issued under the client id app.
        String signToken = CloudCAApi.login("user01", SIGNING, app, "", "profile", 20000, null).access_token;
        FileInfo file = new FileInfo();
        file.transactionId = CloudCAApi.signHashAsync(List.of(request), SIGNING, signToken, 20000, null).get(0).transactionId;
        file.docNameBase64 = request.documents[0].name;
        file.fileType = type;
        file.fileTypeOri = type;
        // storedAt is recorded as the path of the signed copy, and search later reports whether
        // that path exists.
        file.fileDestPath = storedAt;
        // Records the transaction's file details on the account server using the login token.
        assertTrue(MySignApi.updateFileInfo(ACCOUNT, file, token, 20000, null).success);
        return file.transactionId;
    }

    static List<String> ids(JsonNode response) {
        List<String> ids = new ArrayList<>();
        // Transaction ids in the order the response lists them.
        response.at("/searchTransContent/content").forEach(t -> ids.add(t.get("id").asText()));
        return ids;
    }

    @Test
    void agenciesReportSearchAndExport() throws Exception {
        String token = token("user01", "Passw0rd!1");
        // A random client id per run, so searching by agency sees only these three transactions.
        String app = "t" + UUID.randomUUID().toString().substring(0, 8);
        // The window runs from one second before signing to one second after, in epoch
        // milliseconds as strings.
        String from = String.valueOf(System.currentTimeMillis() - 1000);
        // Only a.pdf gets a real file under the signed folder; b and c point to paths that do not
        // exist.
        Path local = Paths.get(Constants.SIGNED_FILE_FOLDER_PATH, "user01", app, "a.pdf");
        Files.createDirectories(local.getParent());
        Files.write(local, new byte[] {1});
        String a = sign(token, app, "a.pdf", "pdf", local.toString());
        String b = sign(token, app, "b.docx", "docx", "/elsewhere/b.docx");
        String c = sign(token, app, "c.txt", "txt", "/elsewhere/c.txt");
        String to = String.valueOf(System.currentTimeMillis() + 1000);
        try {
            assertTrue(call("/getAgencyList", "objectRequest.loginAccessToken", token).get("agencyList").toString().contains(app));
            JsonNode report = call("/exportReportTrans", "objectRequest.loginAccessToken", token, "objectRequest.reportType", "day",
                "objectRequest.reportSize", "3", "objectRequest.reportSizeRemoved", "1").get("reportTransResult");
            // reportSize 3 with reportSizeRemoved 1 is expected to give four rows, the last being
            // today's period and counting at least these three transactions.
            assertEquals(4, report.size(), report.toString());
            assertEquals(LocalDate.now().toString(), report.get(3).get("period").asText());
            assertTrue(report.get(3).get("count").asInt() >= 3);

            // token, dateFrom, dateTo, agency, status, fileType, size, page
            String[] q = {"objectRequest.loginAccessToken", token, "objectRequest.dateFrom", from, "objectRequest.dateTo", to,
                "objectRequest.searchAgency", app, "objectRequest.searchStatus", null, "objectRequest.searchFileType", null,
                "objectRequest.searchSize", "10", "objectRequest.searchPage", "0"};
            JsonNode all = call("/searchTrans", q);
            // Newest first: c, then b, then a.
            assertEquals(List.of(c, b, a), ids(all), all.toString());
            // The link of a, at index 2, is reported as existing because its local file was
            // written; b, at index 1, is reported as not existing.
            assertTrue(all.at("/searchTransContent/content/2/list_file/0/link/0/exist").asBoolean(), all.toString());
            assertFalse(all.at("/searchTransContent/content/1/exist").asBoolean());
            // q[11] is searchFileType: "PDF" matches the stored "pdf", so case is ignored, and
            // "other" returns only c, whose type is txt, leaving out the docx b.
            q[11] = "PDF";
            assertEquals(List.of(a), ids(call("/searchTrans", q)));
            q[11] = "other";
            assertEquals(List.of(c), ids(call("/searchTrans", q)));
            q[11] = null;
            // q[9] is searchStatus: "4000" matches none of the three, while "1" is then used for
            // the remaining queries.
            q[9] = "4000";
            assertEquals(List.of(), ids(call("/searchTrans", q)));
            q[9] = "1";
            // q[5] is dateTo; setting it equal to dateFrom leaves a window that excludes every
            // transaction.
            q[5] = from;
            assertEquals(List.of(), ids(call("/searchTrans", q)));
            q[5] = to;
            // Page size 2 and page index 1, counted from zero, leave only the third item, which is
            // a.
            q[13] = "2";
            q[15] = "1";
            assertEquals(List.of(a), ids(call("/searchTrans", q)));
            // The page size must lie between 1 and 100, so 0 and 101 are both refused.
            for (String size : new String[] {"0", "101"}) {
                q[13] = size;
                assertEquals("SEARCH_SIZE_INVALID", error(call("/searchTrans", q)));
            }
            q[13] = "10";
            // A non-numeric dateTo is refused with DATE_TO_INVALID by both search and download.
            q[5] = "not-a-date";
            assertEquals("DATE_TO_INVALID", error(call("/searchTrans", q)));
            assertEquals("DATE_TO_INVALID", error(call("/downloadSearchTransResult", q)));
            q[5] = to;
            // dateTo is valid again, so the null q[3] tests only the dateFrom check.
            q[3] = null;
            assertEquals("DATE_FROM_INVALID", error(call("/searchTrans", q)));
            q[3] = from;

            JsonNode export = call("/downloadSearchTransResult", q);
            // The export is an old-format .xls (HSSF) workbook sent as base64.
            try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(export.get("fileBase64").asText())))) {
                Sheet sheet = book.getSheetAt(0);
                // getLastRowNum counts from zero: row 0 is the header and rows 1 to 3 hold the
                // three transactions, newest first.
                assertEquals(3, sheet.getLastRowNum());
                Row first = sheet.getRow(1);
                assertEquals(c, first.getCell(1).getStringCellValue());
                assertEquals("Ký c.txt", first.getCell(2).getStringCellValue());
                // The name and type cells number each file, with "1. " for the first.
                assertEquals("1. c.txt", first.getCell(3).getStringCellValue());
                assertEquals("1. txt", first.getCell(4).getStringCellValue());
                assertEquals(app, first.getCell(7).getStringCellValue());
                assertEquals(a, sheet.getRow(3).getCell(1).getStringCellValue());
            }
        } finally {
            // Removes a.pdf and then its app folder even when an assertion failed; the folder
            // delete works only because the folder is empty by then.
            Files.delete(local);
            Files.delete(local.getParent());
        }
    }

    @Test
    void startUpWithANewerServedVersionPromptsThenEnds() throws Exception {
        // Starts the shared in-process app first, since its window and ports are separate from the
        // child's.
        TestApp.start();
        String served = Files.readString(SERVED);
        // Replaces the served data with version 9.9.9 and a download link, so the child sees a
        // newer version when it starts.
        Files.writeString(SERVED, "{\"mysign_desktop_version_macos\":\"9.9.9\",\"mysign_desktop_link_download_macos\":\"https://downloads.example/new\"}");
        // The child gets its own ports so it does not clash with the in-process app; the last
        // argument pairs the update dialog's title with the button to press, OK here.
        Process child = ChildStart.launch(List.of(), List.of("--portList=16892", "--portHttpsList=16893"), "Cập nhật phần mềm=>OK");
        try {
            // After OK the child must exit by itself within two minutes; its output is shown on
            // failure.
            assertTrue(child.waitFor(120, TimeUnit.SECONDS), ChildStart.output(child));
            assertTrue(ChildStart.output(child).contains("DIALOG: Cập nhật phần mềm Phần mềm MySign Desktop phiên bản 9.9.9"), ChildStart.output(child));
            // Pressing OK must open the download link taken from the served data.
            assertTrue(ChildStart.output(child).contains("Open link https://downloads.example/new"), ChildStart.output(child));
        } finally {
            // Restores the served data and stops the child whatever the outcome, so later tests
            // see the real version.
            Files.writeString(SERVED, served);
            ChildStart.stop(child);
        }
    }

    @Test
    void updateButton() throws Exception {
        TestApp.start();
        // Answers the "no new version" dialog with OK in the background, for up to 60 s; the
        // Future gives the dialog's text.
        Future<String> seen = Dialogs.answerLater("Không tìm thấy phiên bản mới", null, "OK", 60_000);
        // Finds the Application window among all open AWT windows and presses its update button.
        Dialogs.press(Arrays.stream(Window.getWindows()).filter(w -> w instanceof Application).findFirst().get(), "Cập nhật");
        assertTrue(seen.get(90, TimeUnit.SECONDS).contains("Không tìm thấy phiên bản mới của phần mềm!"));

        // A child started with the current version; its main presses the button once a newer one is served.
        String served = Files.readString(SERVED);
        // The child runs this class's main instead of ChildStart's, and its update dialog is
        // answered with Cancel so no link is opened.
        Process child = ChildStart.launch(List.of("-cp", System.getProperty("java.class.path"), ServersJobsTest.class.getName()),
            List.of("--portList=16892", "--portHttpsList=16893"), "Cập nhật phần mềm=>Cancel");
        try {
            // Waits for the server start line, so the version is changed only after the child's
            // startup check has passed with the current version.
            assertTrue(ChildStart.waitForOutput(child, "Tomcat started on port", 120_000), ChildStart.output(child));
            // Replacing the current version with a higher one ends the wait loop in the child's
            // main, which then presses the update button.
            Files.writeString(SERVED, served.replace("1.4.3", "9.9.8"));
            // After Cancel the child must exit within 60 s.
            assertTrue(child.waitFor(60, TimeUnit.SECONDS), ChildStart.output(child));
            assertTrue(ChildStart.output(child).contains("DIALOG: Cập nhật phần mềm Phần mềm MySign Desktop phiên bản 9.9.8"), ChildStart.output(child));
        } finally {
            Files.writeString(SERVED, served);
            ChildStart.stop(child);
        }
    }

    /** Child JVM main for updateButton: ChildStart's start, then "Cập nhật" once the served version is newer. */
    public static void main(String[] args) throws Exception {
        ChildStart.main(Arrays.copyOfRange(args, 3, args.length)); // drops "-cp <path> support.ChildStart"
        // Polls every 200 ms until the served file no longer holds the current version string.
        while (Files.readString(SERVED).contains("1.4.3")) {
            Thread.sleep(200);
        }
        // Presses the update button in the child's own Application window, which runs the check
        // against the newer served version.
        Dialogs.press(Arrays.stream(Window.getWindows()).filter(w -> w instanceof Application).findFirst().get(), "Cập nhật");
    }
}
