/*
 * Stand-in for the outside PDF-signer library (one place where the signature shows); written from
 * the calls in pdf/SignPdfFileAdvance.java, see README.
 */
package advance.pdf;

import com.itextpdf.text.Rectangle;

/** A page (1-based) and a rectangle "llx,lly,urx,ury" in PDF points. */
public class PdfViewSignature {

    int page = 1;
    Rectangle rectangle = new Rectangle(0, 0, 0, 0);

    public void setPage(int page) {
        this.page = page;
    }

    public void setRectangle(String rectangle) {
        this.rectangle = parse(rectangle);
    }

    static Rectangle parse(String text) {
        String[] p = text.split(",");
        return new Rectangle(Float.parseFloat(p[0].trim()), Float.parseFloat(p[1].trim()),
                Float.parseFloat(p[2].trim()), Float.parseFloat(p[3].trim()));
    }
}
