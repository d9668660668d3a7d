package bo.MySign;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The claims of a login JWT that the program reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccesTokenBO {
    /** Expiry, in seconds since the epoch. */
    public long exp;
    /** The user id. */
    public String sub;
}
