/*
 * Tests CertUtils against the small PKI from TestPki. The cases cover chain building from the
 * trust store, the order of checks in verifyCert, parsing certificates from text, reading subject
 * fields, lookup by serial, and the signature display text built from a template. Validity windows
 * are set relative to NOW, so the one-day margins either side hold through the run.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import bo.ConfigDisplaySignTemplate;
import bo.InvalidReason;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import usb.CertInfo;

/** Chain building from the trust store, chain/validity/OCSP checks, certificate parsing and display text. */
class CertUtilsTest {
    /**
     * Read once when the class loads, so every certificate here shares one reference time.
     */
    static final long NOW = System.currentTimeMillis();

    /**
     * Valid from one day before NOW to one day after; not issued by TestPki.CA.
     */
    static X509Certificate selfSigned(String cn) throws Exception {
        return TestPki.cert(cn, new Date(NOW - TestPki.DAY), new Date(NOW + TestPki.DAY), null, null, null);
    }

    static Calendar at(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    @Test
    void chainComesFromTheTrustStore() throws Exception {
        X509Certificate leaf = TestPki.issued("Leaf", null);
        // The chain is the leaf first, then the CA taken from the trust store.
        assertEquals(List.of(leaf, TestPki.CA), CertUtils.getX509CertChainOfCert(leaf));
        X509Certificate self = selfSigned("Self");
        // A certificate that is not issued by a trusted CA stays a chain of one.
        assertEquals(List.of(self), CertUtils.getX509CertChainOfCert(self));
        // Same issuer name as the CA, but signed by another key.
        X509Certificate forged = TestPki.cert("Forged", new Date(NOW - TestPki.DAY), new Date(NOW + TestPki.DAY), null,
                TestPki.KEYS.getPrivate(), TestPki.CA);
        // A matching issuer name alone does not pull in the CA, because the signature does not
        // verify against it, so the chain stays one certificate long.
        assertEquals(1, CertUtils.getX509CertChainOfCert(forged).size());
    }

    @Test
    void verifyCertChecksChainThenValidity() throws Exception {
        X509Certificate leaf = TestPki.issued("Leaf", null);
        X509Certificate other = selfSigned("Other");
        // The checks run in order: null list, then chain shape, then issuer signature, then
        // validity. A leaf alone gives CERT_CHAIN_INVALID, a leaf followed by an unrelated
        // certificate gives CA_NOT_VERIFY_CERT, and a valid pair with an extra certificate
        // appended gives CERT_CHAIN_INVALID.
        assertEquals(InvalidReason.CERT_NULL, CertUtils.verifyCert(null, true, null));
        assertEquals(InvalidReason.CERT_CHAIN_INVALID, CertUtils.verifyCert(List.of(leaf), true, null));
        assertEquals(InvalidReason.CA_NOT_VERIFY_CERT, CertUtils.verifyCert(List.of(leaf, other), true, null));
        assertEquals(InvalidReason.CERT_CHAIN_INVALID, CertUtils.verifyCert(List.of(leaf, TestPki.CA, other), true, null));
        assertNull(CertUtils.verifyCert(List.of(leaf, TestPki.CA), true, null));

        // Valid only from NOW − 10 days to NOW − 5 days, so checking at the current time fails on
        // validity.
        X509Certificate expired = TestPki.cert("Expired", new Date(NOW - 10 * TestPki.DAY), new Date(NOW - 5 * TestPki.DAY), null,
                TestPki.CA_KEY, TestPki.CA);
        assertEquals(InvalidReason.CERT_EXPIRATION_INVALID, CertUtils.verifyCert(List.of(expired, TestPki.CA), true, null));
        // NOW − 7 days falls inside that window, so the same chain passes; the Calendar argument
        // replaces the current time, and null means now.
        assertNull(CertUtils.verifyCert(List.of(expired, TestPki.CA), true, at(NOW - 7 * TestPki.DAY)));
        // The CA itself (valid from 2024) was not valid yet in 2020.
        X509Certificate old = TestPki.cert("Old", new Date(0), new Date(NOW + TestPki.DAY), null, TestPki.CA_KEY, TestPki.CA);
        // The leaf's window starts at the epoch and covers this instant, but the CA's does not, so
        // the result is CERT_CHAIN_INVALID rather than the expiration code.
        assertEquals(InvalidReason.CERT_CHAIN_INVALID, CertUtils.verifyCert(List.of(old, TestPki.CA), true, at(1_580_000_000_000L)));
    }

    @Test
    void verifyCertOcspFailures() throws Exception {
        // With false as the second argument, OCSP is checked: a certificate without an OCSP
        // address gives CERT_NOT_OCSP_INFO, and one whose responder on localhost port 1 cannot be
        // reached gives CHECK_OCSP_ERROR.
        assertEquals(InvalidReason.CERT_NOT_OCSP_INFO, CertUtils.verifyCert(List.of(TestPki.issued("No AIA", null), TestPki.CA), false, null));
        X509Certificate unreachable = TestPki.issued("Unreachable", "http://localhost:1/ocsp");
        assertEquals(InvalidReason.CHECK_OCSP_ERROR, CertUtils.verifyCert(List.of(unreachable, TestPki.CA), false, null));
    }

    @Test
    void certificateTextForms() throws Exception {
        X509Certificate leaf = TestPki.issued("Nguyễn Văn A", null);
        // MIME base64 breaks lines every 76 characters; getX509Cert accepts this form and PEM, and
        // throws CertificateException on text that is not base64.
        String mime = Base64.getMimeEncoder().encodeToString(leaf.getEncoded());
        assertEquals(leaf, CertUtils.getX509Cert(mime));
        assertEquals(leaf, CertUtils.getX509Cert(CertUtils.exportToPEM(leaf)));
        assertThrows(CertificateException.class, () -> CertUtils.getX509Cert("not base64!"));
        assertEquals("Nguyễn Văn A", CertUtils.getCN(leaf));
        // The location and unit are read from the subject that TestPki gives issued certificates.
        assertEquals("Ha Noi", CertUtils.getLocation(leaf));
        assertEquals("Test Unit", CertUtils.getOrganizationUnit(leaf));
        assertEquals(2048, CertUtils.getKeyLength(leaf));
        String serial = CertUtils.getSerialNumber(leaf);
        assertEquals(leaf.getSerialNumber().toString(16), serial);
        CertInfo other = new CertInfo(selfSigned("Other"), null, 3);
        CertInfo info = new CertInfo(leaf, null, 3);
        // Lookup trims spaces and ignores case, so the padded upper-case form of the hex serial
        // still finds the matching entry, and "0" finds none.
        assertEquals(info, CertUtils.GetBySerial(" " + serial.toUpperCase() + " ", List.of(other, info)));
        assertNull(CertUtils.GetBySerial("0", List.of(other, info)));
    }

    @Test
    void displayTextFollowsTemplate() throws Exception {
        bo.Cert cert = CertInfo.getCertBO(TestPki.issued("Signer", null));
        ConfigDisplaySignTemplate template = new ConfigDisplaySignTemplate();
        // The signing time is turned off so the expected text is fixed; the template's defaults
        // give Vietnamese labels and signer, organization and unit lines joined by CRLF.
        template.isShowSigningTime = false;
        assertEquals("Người ký: Signer\r\nCơ quan: Test Org\r\nĐơn vị: Test Unit", CertUtils.getDisplayText(template, cert));
        template.isSignatureLanguageVn = false;
        template.isShowOrgLevel1 = false;
        template.isShowOrgLevel3 = true;
        template.isShowTitle = true;
        template.title = "Director";
        template.isShowDepartment = true;
        // With English labels, organization level 1 hidden, level 3, department and title shown,
        // the lines come out as signer, unit, location and title.
        assertEquals("Signer: Signer\r\nUnit: Test Unit\r\nLocation: Ha Noi\r\nTitle: Director", CertUtils.getDisplayText(template, cert));
        // Without labels each line is the bare value, and turning the signing time on adds a fifth
        // line.
        template.isShowLable = false;
        template.isShowSigningTime = true;
        String[] lines = CertUtils.getDisplayText(template, cert).split("\r\n");
        assertEquals("Signer", lines[0]);
        assertEquals(5, lines.length);
        // A null template gives null rather than a default text.
        assertNull(CertUtils.getDisplayText(null, cert));
    }
}
