/*
 * Receives one page's text chunks from an iText content parser and joins their characters into one
 * string, keeping a parallel list of character boxes. Afterwards it answers regex searches by
 * joining the boxes of each match. renderText is the only callback that records anything, and
 * getLocations must run after parsing ends because it reads what renderText gathered. Nothing is
 * ever cleared, so each page needs a fresh instance.
 */
package utils;

import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects a page's text in content-stream order with a box per character, then finds where a
 * pattern matches. A new baseline starts a new line ('\n'); a gap wider than half a space on the
 * same line counts as a space.
 */
public class SearchTextLocationExtractionStrategy implements TextExtractionStrategy {
    /**
     * Default search pattern, used when getLocations receives null.
     */
    private final Pattern pattern;
    private final StringBuilder text = new StringBuilder();
    /** One entry per char of text; null for the '\n' and ' ' put in between chunks. */
    private final List<Rectangle2D.Float> boxes = new ArrayList<>();
    /**
     * End of the previous chunk's baseline, compared with each new chunk's start to decide whether
     * to add a separator.
     */
    private Vector lastEnd;

    public SearchTextLocationExtractionStrategy(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void beginTextBlock() {
    }

    @Override
    public void endTextBlock() {
    }

    @Override
    public void renderImage(ImageRenderInfo renderInfo) {
    }

    @Override
    public void renderText(TextRenderInfo renderInfo) {
        LineSegment baseline = renderInfo.getBaseline();
        Vector start = baseline.getStartPoint();
        // No separator goes before the first chunk, so the text never starts with '\n' or ' '.
        if (lastEnd != null && text.length() > 0) {
            // A baseline more than one unit higher or lower starts a new line; for example, y 700
            // followed by y 688 adds '\n'.
            if (Math.abs(start.get(Vector.I2) - lastEnd.get(Vector.I2)) > 1f) {
                append('\n', null);
            } else if (start.get(Vector.I1) - lastEnd.get(Vector.I1) > renderInfo.getSingleSpaceWidth() / 2
                    && text.charAt(text.length() - 1) != ' ') {
                // On the same line, a gap wider than half a space adds one space unless the text
                // already ends in one. Previous end x=100, start x=103 and space width 4 give 3 >
                // 2, so ' ' is added.
                append(' ', null);
            }
        }
        for (TextRenderInfo character : renderInfo.getCharacterRenderInfos()) {
            Vector low = character.getDescentLine().getStartPoint();
            Vector high = character.getAscentLine().getEndPoint();
            // Taking the minimum and absolute sizes keeps the box valid when the glyph line runs
            // right-to-left or is flipped.
            float minX = Math.min(low.get(Vector.I1), high.get(Vector.I1));
            float minY = Math.min(low.get(Vector.I2), high.get(Vector.I2));
            Rectangle2D.Float box = new Rectangle2D.Float(minX, minY,
                    Math.abs(high.get(Vector.I1) - low.get(Vector.I1)), Math.abs(high.get(Vector.I2) - low.get(Vector.I2)));
            String chars = character.getText();
            // A glyph can map to several chars or to none. Each char gets the same box, so text
            // and boxes always stay the same length.
            for (int i = 0; chars != null && i < chars.length(); i++) {
                append(chars.charAt(i), box);
            }
        }
        // Set after the chars are recorded, so the next chunk is measured from this chunk's end.
        lastEnd = baseline.getEndPoint();
    }

    private void append(char c, Rectangle2D.Float box) {
        text.append(c);
        boxes.add(box);
    }

    @Override
    public String getResultantText() {
        return text.toString();
    }

    /** One rectangle per match of the pattern (null: the constructor's), in match order. */
    public Collection<TextRectangle> getLocations(Pattern searchPattern) {
        // Match offsets are char indexes in text, and they index boxes directly because every
        // append adds one of each.
        Matcher matcher = (searchPattern != null ? searchPattern : pattern).matcher(text);
        List<TextRectangle> result = new ArrayList<>();
        while (matcher.find()) {
            TextRectangle rectangle = null;
            for (int i = matcher.start(); i < matcher.end(); i++) {
                Rectangle2D.Float box = boxes.get(i);
                // Separator entries have no box, so a match across a line break joins only the
                // real characters.
                if (box == null) {
                    continue;
                }
                if (rectangle == null) {
                    rectangle = new TextRectangle();
                    rectangle.setRect(box);
                } else {
                    rectangle.add(box);
                }
            }
            // A match made only of inserted separators has no box and is left out of the result.
            if (rectangle != null) {
                result.add(rectangle);
            }
        }
        return result;
    }

    /**
     * A named subtype of the float rectangle that gives callers a distinct result type; it adds no
     * members.
     */
    public static class TextRectangle extends Rectangle2D.Float {
        private static final long serialVersionUID = 1L;
    }
}
