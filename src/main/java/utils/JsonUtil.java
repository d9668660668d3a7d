/*
 * Turns any object into compact JSON text through Jackson, returning null and logging the error
 * instead of throwing.
 */
package utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonUtil {
    private static final Logger logger = LogManager.getLogger(JsonUtil.class);

    private JsonUtil() {
    }

    /**
     * Compact JSON of o; null when it cannot be written.
     */
    public static String encodeJson(Object o) {
        try {
            // A new mapper per call means no configuration is shared between callers.
            ObjectMapper mapper = new ObjectMapper();
            // With this off, a bean with no readable properties becomes {} instead of an error; a
            // null argument gives the text null.
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            return mapper.writeValueAsString(o);
        } catch (Exception ex) {
            logger.error("encodeJson: " + ex.getMessage(), ex);
            return null;
        }
    }
}
