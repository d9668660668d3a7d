/*
 * Envelope whose data lists credentials, one CertInfoBO each.
 */
package bo.MySign;

import java.util.List;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetCertListResponseBO extends MySignApiResponseBO {
    public List<CertInfoBO> data;
}
