/*
 * Builds captchas in two steps: generateCaptchaCode picks the text, and generateCaptchaImageBase64
 * draws that same text, so the caller keeps the code and sends the picture. Both use one shared
 * SecureRandom.
 */
package utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Captcha helpers: a random code and its picture as a base64 PNG.
 */
public final class Utils {
    private static final String CAPTCHA_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * SecureRandom is thread-safe, so concurrent calls can share this one instance without a lock.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    /** Random upper-case letters and digits. */
    public static String generateCaptchaCode(int length) {
        // A negative length fails here and zero gives an empty string; each character is picked
        // evenly from the 36 symbols.
        StringBuilder code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            code.append(CAPTCHA_CHARS.charAt(RANDOM.nextInt(CAPTCHA_CHARS.length())));
        }
        return code.toString();
    }

    /** The code drawn on a white image with a few noise lines, as base64 PNG (no data: prefix). */
    public static String generateCaptchaImageBase64(String code, int width, int height) throws IOException {
        // Width and height must be positive, because nextInt below throws for zero.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setStroke(new BasicStroke(2f));
            // Noise colours stay under 200 per channel and text colours under 120, so both show on
            // white and the text is darker than the lines.
            for (int i = 0; i < 8; i++) {
                g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
                g.drawLine(RANDOM.nextInt(width), RANDOM.nextInt(height), RANDOM.nextInt(width), RANDOM.nextInt(height));
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height * 2 / 3));
            // Characters go in equal slots with half a slot of margin. With width 200 and a
            // 5-character code, step is 33, so character i starts at 16 + 33i plus up to 8 px of
            // jitter.
            int step = width / (code.length() + 1);
            for (int i = 0; i < code.length(); i++) {
                g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
                // The baseline sits about three quarters down with a small random shift; with
                // height 60 it lands between 42 and 49.
                g.drawString(String.valueOf(code.charAt(i)), step / 2 + i * step + RANDOM.nextInt(step / 4 + 1),
                        height * 3 / 4 + RANDOM.nextInt(height / 8 + 1) - height / 16);
            }
        } finally {
            // Disposed in finally, so the graphics context is released even if drawing throws.
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
