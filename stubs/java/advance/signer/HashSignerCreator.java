/*
 * Stand-in for the outside PDF-signer library (its signer factory); written from the calls in
 * pdf/SignPdfFileAdvance.java, see README. The method name is spelled as the caller spells it.
 */
package advance.signer;

import advance.pdf.PdfSignerAdvance;

public class HashSignerCreator {

    private HashSignerCreator() {
    }

    public static PdfSignerAdvance genenrateSigner(DocumentType type, SignatureParameter param) throws Exception {
        if (type != DocumentType.PDF) {
            throw new IllegalArgumentException("Unsupported document type: " + type);
        }
        return new PdfSignerAdvance(param.content, param.certificate());
    }
}
