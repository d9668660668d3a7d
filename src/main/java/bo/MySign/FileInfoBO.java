/*
 * One file of a remote transaction: its type, original type and download links, plus two fields
 * the program fills itself.
 */
package bo.MySign;

import java.util.List;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfoBO {
    public String type;
    public String origin_type;
    public List<LinkBO> link;
    /** Set locally. */
    public boolean exist;
    /** Set locally. */
    public String fileBase64;
}
