/*
 * Exposes one static decrypt call that ignores both of its arguments, logs a warning and returns
 * null every time, so any caller must handle a null result.
 */
package utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the decoding of the strings the program hides (the built-in timestamp service's
 * address and account). It decodes nothing and always returns null, so no timestamp service is
 * handed to the signer on that path.
 */
public final class EncryptionUtils {
    private static final Logger logger = LogManager.getLogger(EncryptionUtils.class);

    private EncryptionUtils() {
    }

    public static String decrypt(String encrypted, String key) {
        logger.warn("Hidden values are not decoded in this build; returning null");
        return null;
    }
}
