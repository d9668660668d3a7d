/*
 * Covers the PDF signing path in two ways. The first test signs the same two-page PDF eight times,
 * once per display type 0 to 7, each with its own saved template. It then uses the program's
 * /verifyFilePdf endpoint and iText to check that each signature verifies, where its widget sits,
 * whether a table page was added and whether the comment note appears. The second test drives
 * SignPdfFileAdvance directly in two steps, createHash then insertSignature, with a raw RSA
 * signature made here. It shows that a signature over a different hash is refused and leaves no
 * output file.
 */
package pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.DisplayConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import controller.SignJobsTest;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import javax.imageio.ImageIO;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import support.TestApp;

class SignPdfDisplayTypesTest {
    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Builds one placement in the field names the signing request uses; the margins are fixed at
     * right 30, bottom 40, top 30 and left 50, so only page, locate, width and height vary.
     */
    static ObjectNode box(int page, int locate, int width, int height) {
        return MAPPER.createObjectNode().put("numberPageSign", page).put("locateSign", locate).put("width", width)
            .put("height", height).put("marginRightOfRectangle", 30).put("marginBottomOfRectangle", 40)
            .put("marginTopOfRectangle", 30).put("marginLeftOfRectangle", 50);
    }

    /**
     * A 120 x 120 PNG with a red disc, returned as base64 for the display types that show an
     * image.
     */
    static String logo() throws Exception {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillOval(10, 10, 100, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    void eachDisplayTypeShowsWherePlacedAndVerifies() throws Exception {
        String[] ids = {"none", "text", "image2", "table", "imageText4", "valid", "image6", "imageText7"};
        // Pairs each id with the type number at the same index, so file i uses template ids[i]
        // together with typeDisplay i.
        SignJobsTest.saveTemplates(ids[0], 0, ids[1], 1, ids[2], 2, ids[3], 3, ids[4], 4, ids[5], 5, ids[6], 6, ids[7], 7);
        // Two boxes are offered: 200 x 70 at locate 4 on page 2, and 120 x 42 at locate 1 on page
        // 1; the assertions below expect the signature in the first.
        ArrayNode boxes = MAPPER.createArrayNode().add(box(2, 4, 200, 70)).add(box(1, 1, 120, 42));
        // The comment box is 24 x 24 at locate 3 on page 1, with the same margins as the signature
        // boxes.
        ArrayNode comments = MAPPER.createArrayNode().add(box(1, 3, 24, 24).put("text", "Ý kiến: đồng ý"));
        String image = logo();
        ObjectNode[] files = new ObjectNode[ids.length];
        for (int i = 0; i < ids.length; i++) {
            files[i] = SignJobsTest.file("pdf", ids[i] + ".pdf", SignJobsTest.pdf(2), SignJobsTest.credential(0))
                .put("idTemplate", ids[i]).put("typeDisplay", i).put("isDisplaySignature", i != 0).put("fileImageBase64", image);
            files[i].set("signatureLocationList", boxes);
            files[i].set("commentLocationList", comments);
        }
        List<byte[]> signed = SignJobsTest.signOk(files);

        for (int i = 0; i < ids.length; i++) {
            JsonNode verified = TestApp.post("/verifyFilePdf", "objectRequest.sessionId", TestApp.session(),
                "objectRequest.loginAccessToken", SignJobsTest.token(), "objectRequest.fileBase64", Base64.getEncoder().encodeToString(signed.get(i)));
            // The check goes through the running program's HTTP endpoint with a fresh session and
            // the login token, and the response is put in the failure message.
            assertTrue(verified.at("/verifyFileResult/isValid").asBoolean(), ids[i] + verified);
            PdfReader reader = new PdfReader(signed.get(i));
            AcroFields fields = reader.getAcroFields();
            // The first signature field's first widget gives the page and rectangle compared next.
            AcroFields.FieldPosition widget = fields.getFieldPositions(fields.getSignatureNames().get(0)).get(0);
            // Worked numbers for the visible case: right edge 595 − 30 = 565, left 565 − 200 =
            // 365, bottom 40, top 40 + 70 = 110, so with page 2 in front the string is "2 365 40
            // 565 110". An invisible signature still has a widget, on page 1 with a zero
            // rectangle.
            boolean visible = i != 0 && i != 3;
            // bottom right of page 2 (A4 595 x 842), 30 from the right and 40 from the bottom; 0/3 show no box
            assertEquals(visible ? "2 365 40 565 110" : "1 0 0 0 0", widget.page + rect(widget.position), ids[i]);
            // Only type 3 leaves the document with a third page.
            assertEquals(i == 3 ? 3 : 2, reader.getNumberOfPages(), ids[i]);
            if (i == 3) {
                // the added page holds the table: the four titles, then the signer's name, organization and signing date
                String table = PdfTextExtractor.getTextFromPage(reader, 3);
                // (?s) lets the dot match line breaks, so the pattern can follow the extracted
                // table across its lines in the given order.
                assertTrue(table.matches("(?s).*Người Ký.*Đơn vị.*Thời gian ký.*Ý kiến.*Tran Thi Binh.*Cong ty Thu.*\\d\\d/\\d\\d/\\d{4}.*"), table);
            }
            // getAsArray gives null when page 1 has no annotations, which the loop condition
            // allows for.
            PdfArray annotations = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
            boolean noted = false;
            for (int a = 0; annotations != null && a < annotations.size(); a++) {
                PdfDictionary annotation = annotations.getAsDict(a);
                // A match needs a Text annotation with the exact comment at rectangle 50 40 74 64:
                // left margin 50 plus width 24 gives 74, and bottom margin 40 plus height 24 gives
                // 64.
                noted |= PdfName.TEXT.equals(annotation.getAsName(PdfName.SUBTYPE))
                    && "Ý kiến: đồng ý".equals(annotation.getAsString(PdfName.CONTENTS).toUnicodeString())
                    && " 50 40 74 64".equals(rect(PdfReader.getNormalizedRectangle(annotation.getAsArray(PdfName.RECT))));
            }
            // So the comment note is present exactly when the signature box is visible, and absent
            // for types 0 and 3.
            assertEquals(visible, noted, ids[i]);
        }
    }

    /**
     * The leading space lets the result follow the page number directly; coordinates are truncated
     * to int.
     */
    static String rect(Rectangle r) {
        return " " + (int) r.getLeft() + " " + (int) r.getBottom() + " " + (int) r.getRight() + " " + (int) r.getTop();
    }

    /** A raw RSA signature over DigestInfo(alg, hash), as the remote signing server makes it. */
    static String remoteSignature(KeyPair key, boolean sha1, byte[] hash) throws Exception {
        // NONEwithRSA applies PKCS#1 padding without hashing, so signing the DigestInfo encoding
        // gives the same bytes a SHA1withRSA or SHA256withRSA signature over that hash would.
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(key.getPrivate());
        rsa.update(new DigestInfo(new AlgorithmIdentifier(sha1 ? OIWObjectIdentifiers.idSHA1 : NISTObjectIdentifiers.id_sha256,
            DERNull.INSTANCE), hash).getEncoded());
        return Base64.getEncoder().encodeToString(rsa.sign());
    }

    @Test
    void hashLengthNamesTheAlgorithmAndAForeignSignatureIsRefused() throws Exception {
        // Security.addProvider ignores a provider that is already installed, so running this again
        // in the same JVM is harmless.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test Signer");
        // A self-signed certificate with serial 1, valid from one minute ago for one hour, signed
        // with SHA256withRSA by its own 2048-bit key.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
            new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), name, key.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        Path source = Files.createTempFile("unsigned", ".pdf");
        Path output = Files.createTempFile("signed", ".pdf");
        try {
            Files.write(source, SignJobsTest.pdf(1));
            DisplayConfig display = DisplayConfig.generateDisplayConfigNoDisplay("Test Signer", "Ký số", "Việt Nam");
            display.setDisplayText("Test Signer");
            for (String algorithm : new String[] {"SHA1", "SHA256"}) {
                // createTempFile made the output file, and the refused insert below is checked by
                // its absence, so the file is removed at the start of each pass.
                Files.delete(output);
                // A fresh instance per algorithm: insertSignature takes no source path, so it
                // completes the document prepared by this instance's createHash.
                SignPdfFileAdvance signer = new SignPdfFileAdvance();
                String hash = signer.createHash(source.toString(), List.of(cert), display, null, algorithm);
                // the controller names SHA-1 for a 28-character hash and SHA-256 otherwise
                boolean sha1 = hash.length() == 28;
                assertEquals("SHA1".equals(algorithm), sha1, hash);
                // The digest of one zero byte has the right length and algorithm but differs from
                // the document's hash, so only the content check can reject it.
                byte[] other = MessageDigest.getInstance(sha1 ? "SHA-1" : "SHA-256").digest(new byte[1]);
                assertFalse(signer.insertSignature(remoteSignature(key, sha1, other), output.toString(), algorithm));
                assertFalse(Files.exists(output));
                // Signing the decoded hash from createHash must succeed, and iText then checks the
                // embedded PKCS#7 and the hash algorithm it names.
                assertTrue(signer.insertSignature(remoteSignature(key, sha1, Base64.getDecoder().decode(hash)), output.toString(), algorithm));
                AcroFields fields = new PdfReader(output.toString()).getAcroFields();
                PdfPKCS7 pkcs7 = fields.verifySignature(fields.getSignatureNames().get(0));
                assertTrue(pkcs7.verify());
                assertEquals(algorithm, pkcs7.getHashAlgorithm());
            }
            // the three-line text on a certificate with neither organization unit nor organization
            DisplayConfig threeLines = DisplayConfig.generateDisplayConfigRectangleText_ExistedSignatureField(null,
                "Người Ký: %s\r\n%s\r\n%s\r\nNgày ký: %s", "Test Signer", "Ký số", "Việt Nam", null, null, "times", 10, null, null, null);
            // Only the hash step runs here; a non-null hash shows the four-placeholder template is
            // filled without failing.
            assertTrue(new SignPdfFileAdvance().createHash(source.toString(), List.of(cert), threeLines, null, "SHA256") != null);
        } finally {
            // Both temporary files are removed even when an assertion fails.
            Files.deleteIfExists(source);
            Files.deleteIfExists(output);
        }
    }
}
