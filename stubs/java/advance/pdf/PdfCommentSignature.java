/*
 * Stand-in for the outside PDF-signer library (a comment added with the signature); written from the
 * calls in pdf/SignPdfFileAdvance.java, see README.
 */
package advance.pdf;

import com.itextpdf.text.Rectangle;

/** A note on a page (1-based), at a rectangle "llx,lly,urx,ury", added in the signed revision. */
public class PdfCommentSignature {

    public enum Types {
        TEXT
    }

    int page = 1;
    Rectangle rectangle = new Rectangle(0, 0, 0, 0);
    String text;
    Types type = Types.TEXT;

    public void setPage(int page) {
        this.page = page;
    }

    public void setRectangle(String rectangle) {
        this.rectangle = PdfViewSignature.parse(rectangle);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(Types type) {
        this.type = type;
    }
}
