/*
 * Envelope whose data is a flat list of strings.
 */
package bo.MySign;

import java.util.List;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetAgencyListResponseBO extends MySignApiResponseBO {
    public List<String> data;
}
