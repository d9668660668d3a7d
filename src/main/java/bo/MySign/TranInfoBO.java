/*
 * One searched transaction as the server sends it, with its encoded fields left undecoded, its
 * files, and one flag the program sets after looking on disk.
 */
package bo.MySign;

import java.util.List;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TranInfoBO {
    public String id;
    /** Base64 text. */
    public String description;
    public String status_message;
    public String device_name;
    public String app_name;
    /** yyyy-MM-dd HH:mm:ss */
    public String created_date;
    /** Base64 document names. */
    public List<String> datas;
    public List<FileInfoBO> list_file;
    /** Set locally: a signed copy of one of its files is on this disk. */
    public boolean exist;
}
