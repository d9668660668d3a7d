/*
 * Swing helpers: one sets the platform's native look and feel, and the other loads a classpath
 * image. Failures are only logged.
 */
package utils;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GuiUtils {
    private static final Logger logger = LogManager.getLogger(GuiUtils.class);

    private GuiUtils() {
    }

    public static void initLookAndFeel() {
        try {
            // Call this before any window is built, because existing components keep the old look;
            // on failure the default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            logger.error("initLookAndFeel: " + ex.getMessage(), ex);
        }
    }

    /**
     * The image of a classpath resource; null when it is missing.
     */
    public static Image createImage(String path, String description) {
        // A path starting with '/' is looked up from the classpath root; any other path is looked
        // up relative to the utils package.
        URL url = GuiUtils.class.getResource(path);
        if (url == null) {
            logger.error("Resource not found: " + path);
            return null;
        }
        return new ImageIcon(url, description).getImage();
    }
}
