/*
 * One download location of a file: the server kind, its URL and a local flag.
 */
package bo.MySign;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkBO {
    public String server_type;
    public String url;
    /** Set locally. */
    public boolean exist;
}
