/*
 * Flat export row: transaction fields as strings, a numeric index, and the file names and file
 * types each held in a single string field.
 */
package bo.MySign;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One row of the exported search result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TranInfoExportBO {
    public int index;
    public String id;
    public String description;
    public String status_message;
    public String device_name;
    public String app_name;
    public String created_date;
    public String fileNameList;
    public String fileTypeList;
}
