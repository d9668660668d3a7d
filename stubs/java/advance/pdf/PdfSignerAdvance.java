/*
 * Stand-in for the outside PDF-signer library (its deferred PDF signer), over iText 5; written from
 * the calls in pdf/SignPdfFileAdvance.java, see README. The setters only record; getSecondHashAsBase64
 * prepares the signed revision and returns the hash to sign, sign(...) puts the external signature in.
 */
package advance.pdf;

import advance.common.HashAlgorithm;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

public class PdfSignerAdvance {

    public enum RenderMode {
        LOGO_ONLY, TEXT_ONLY, TEXT_WITH_LOGO_LEFT
    }

    public enum FontStyle {
        Normal
    }

    public enum FontName {
        Roboto, Arial, Times_New_Roman
    }

    private static final String TTF = "/usr/share/fonts/truetype/";

    private final byte[] content;
    private final X509Certificate certificate;
    private TSAClient tsaClient;
    private HashAlgorithm hashAlgorithm = HashAlgorithm.SHA256;
    private String contact;
    private String reason;
    private String location;
    private byte[] image;
    private RenderMode renderMode;
    private final List<PdfViewSignature> views = new ArrayList<>();
    private final List<PdfCommentSignature> comments = new ArrayList<>();
    private String signatureText = "";
    private float fontSize;
    private BaseColor fontColor = BaseColor.BLACK;
    private int fontStyle = Font.NORMAL;
    private FontName fontName = FontName.Times_New_Roman;

    // kept from getSecondHashAsBase64 for sign(...)
    private byte[] prepared;
    private String fieldName;
    private byte[] documentDigest;
    private PdfPKCS7 pkcs7;
    private byte[] signedAttributes;

    public PdfSignerAdvance(byte[] content, X509Certificate certificate) {
        this.content = content;
        this.certificate = certificate;
    }

    public void setTsaClient(String url, String user, String password) {
        tsaClient = new TSAClientBouncyCastle(url, user, password);
    }

    public void setHashAlgorithm(HashAlgorithm hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
    }

    public void addSignatureViews(PdfViewSignature view) {
        views.add(view);
    }

    public void addSignatureComment(PdfCommentSignature comment) {
        comments.add(comment);
    }

    public void setSignatureText(String signatureText) {
        this.signatureText = signatureText;
    }

    /** A size of 0 or less lets the text fit the box. */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /** Hex "RRGGBB". */
    public void setFontColor(String hex) {
        int rgb = Integer.parseInt(hex.trim(), 16);
        fontColor = new BaseColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    public void setFontStyle(FontStyle fontStyle) {
        this.fontStyle = Font.NORMAL; // Normal is the only style
    }

    public void setFontName(FontName fontName) {
        this.fontName = fontName;
    }

    /** Prepares the signed revision and returns base64 of the digest of the CMS signed attributes. */
    public String getSecondHashAsBase64() throws Exception {
        PdfReader reader = new PdfReader(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
        PdfSignatureAppearance sap = stamper.getSignatureAppearance();
        sap.setReason(reason);
        sap.setLocation(location);
        sap.setContact(contact);
        sap.setSignDate(Calendar.getInstance());
        sap.setCertificate(certificate);

        PdfViewSignature first = views.isEmpty() ? null : views.get(0);
        if (first == null || first.rectangle.getWidth() <= 0 || first.rectangle.getHeight() <= 0) {
            sap.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, null);
        } else {
            sap.setVisibleSignature(first.rectangle, first.page, null);
            appearance(sap);
            PdfTemplate template = sap.getAppearance();
            float w0 = first.rectangle.getWidth();
            float h0 = first.rectangle.getHeight();
            for (PdfViewSignature view : views.subList(1, views.size())) {
                Rectangle r = view.rectangle;
                if (r.getWidth() > 0 && r.getHeight() > 0) {
                    stamper.getOverContent(view.page).addTemplate(template, r.getWidth() / w0, 0, 0,
                            r.getHeight() / h0, r.getLeft(), r.getBottom());
                }
            }
        }
        for (PdfCommentSignature comment : comments) {
            stamper.addAnnotation(PdfAnnotation.createText(stamper.getWriter(), comment.rectangle, null,
                    comment.text, false, "Comment"), comment.page);
        }

        String alg = hashAlgorithm.name();
        byte[][] digest = new byte[1][];
        ExternalSignatureContainer blank = new ExternalSignatureContainer() {
            @Override
            public byte[] sign(InputStream data) throws java.security.GeneralSecurityException {
                try {
                    digest[0] = DigestAlgorithms.digest(data, new BouncyCastleDigest().getMessageDigest(alg));
                } catch (java.io.IOException e) {
                    throw new java.security.GeneralSecurityException(e);
                }
                return new byte[0];
            }

            @Override
            public void modifySigningDictionary(PdfDictionary dic) {
                dic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
                dic.put(PdfName.SUBFILTER, PdfName.ADBE_PKCS7_DETACHED);
            }
        };
        MakeSignature.signExternalContainer(sap, blank,
                8192 + (tsaClient != null ? tsaClient.getTokenSizeEstimate() + 32 : 0));
        prepared = out.toByteArray();
        fieldName = sap.getFieldName();
        documentDigest = digest[0];
        pkcs7 = new PdfPKCS7(null, new Certificate[] {certificate}, alg, null, new BouncyCastleDigest(), false);
        signedAttributes = pkcs7.getAuthenticatedAttributeBytes(documentDigest, null, null,
                MakeSignature.CryptoStandard.CMS);
        return Base64.getEncoder().encodeToString(
                DigestAlgorithms.digest(new java.io.ByteArrayInputStream(signedAttributes),
                        new BouncyCastleDigest().getMessageDigest(alg)));
    }

    /** True when the value is an RSA signature of the certificate's key over the last prepared hash. */
    public boolean checkHashSignature(String signatureBase64) {
        try {
            Signature verifier = Signature.getInstance(hashAlgorithm.signatureName());
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(signedAttributes);
            return verifier.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    /** Puts the external signature (and a time stamp when a TSA is set) in; returns the signed PDF. */
    public byte[] sign(String signatureBase64) throws Exception {
        pkcs7.setExternalDigest(Base64.getDecoder().decode(signatureBase64), null, "RSA");
        byte[] cms = pkcs7.getEncodedPKCS7(documentDigest, tsaClient, null, null, MakeSignature.CryptoStandard.CMS);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MakeSignature.signDeferred(new PdfReader(prepared), fieldName, out, new ExternalSignatureContainer() {
            @Override
            public byte[] sign(InputStream data) {
                return cms;
            }

            @Override
            public void modifySigningDictionary(PdfDictionary dic) {
            }
        });
        return out.toByteArray();
    }

    private void appearance(PdfSignatureAppearance sap) throws Exception {
        sap.setLayer2Text(signatureText == null ? "" : signatureText);
        sap.setLayer2Font(new Font(font(), fontSize, fontStyle, fontColor));
        Image logo = image == null ? null : Image.getInstance(image);
        if (logo != null && renderMode == RenderMode.LOGO_ONLY) {
            sap.setSignatureGraphic(logo);
            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
        } else if (logo != null && renderMode == RenderMode.TEXT_WITH_LOGO_LEFT) {
            sap.setSignatureGraphic(logo);
            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
        } else {
            // a logo given without a render mode is drawn behind the text, keeping its proportions
            if (logo != null && renderMode == null) {
                sap.setImage(logo);
                sap.setImageScale(-1);
            }
            sap.setRenderingMode(PdfSignatureAppearance.RenderingMode.DESCRIPTION);
        }
    }

    /** The first font file present for the chosen name (Vietnamese needs a TTF); else iText's own. */
    private BaseFont font() throws Exception {
        String[] files;
        if (fontName == FontName.Roboto) {
            files = new String[] {"roboto/unhinted/RobotoTTF/Roboto-Regular.ttf", "liberation2/LiberationSans-Regular.ttf",
                "dejavu/DejaVuSans.ttf"};
        } else if (fontName == FontName.Arial) {
            files = new String[] {"liberation2/LiberationSans-Regular.ttf", "dejavu/DejaVuSans.ttf"};
        } else {
            files = new String[] {"liberation2/LiberationSerif-Regular.ttf", "dejavu/DejaVuSerif.ttf",
                "dejavu/DejaVuSans.ttf"};
        }
        for (String f : files) {
            if (new File(TTF + f).exists()) {
                return BaseFont.createFont(TTF + f, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            }
        }
        return BaseFont.createFont(fontName == FontName.Times_New_Roman ? BaseFont.TIMES_ROMAN : BaseFont.HELVETICA,
                BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
    }
}
