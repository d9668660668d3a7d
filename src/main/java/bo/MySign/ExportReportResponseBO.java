/*
 * Report answer whose data.content keeps each row as generic parsed JSON (maps, lists or plain
 * values).
 */
package bo.MySign;

import java.util.List;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExportReportResponseBO extends MySignApiResponseBO {
    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public List<Object> content;
    }
}
