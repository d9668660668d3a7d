/*
 * Envelope whose data object carries only userId; any other keys inside it are dropped during
 * parsing.
 */
package bo.MySign;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetUserInfoResponseBO extends MySignApiResponseBO {
    public Data data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public String userId;
    }
}
