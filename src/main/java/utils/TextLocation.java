/*
 * Mutable holder with public fields and no behaviour; callers set the text, page field and x and y
 * extents directly.
 */
package utils;

/**
 * One text hit on a PDF page, in PDF user space (origin bottom-left): startY is the bottom and endY
 * the top of the hit.
 */
public class TextLocation {
    public String Text;
    public int numberPageSign;
    public float startX;
    public float endX;
    public float startY;
    public float endY;

    public TextLocation() {
    }
}
