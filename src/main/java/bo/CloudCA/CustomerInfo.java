package bo.CloudCA;

import bo.MySign.GetUserInfoResponseBO;
import java.util.List;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerInfo {
    public GetUserInfoResponseBO.Data userInfoBO;
    public String userId;
    public List<CredentialInfo> credentialInfoList;
}
