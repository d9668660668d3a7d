/*
 * Base of the response classes here; each subclass adds a data field of its own type, parsed
 * alongside these three.
 */
package bo.MySign;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Envelope of every answer of the remote account server: {success, code, message, data}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MySignApiResponseBO {
    public boolean success;
    public String code;
    public String message;
}
