/*
 * Single response object for every endpoint: each call sets only the fields it produces and leaves
 * the rest at null, 0 or false. Only the first six fields have setters, all plain assignments;
 * every other field is written directly.
 */
package bo;

import bo.CloudCA.CustomerInfo;
import bo.CloudCA.SystemConfig;
import bo.MySign.FileInfoBO;
import bo.MySign.SearchTransResponseBO;

import java.util.List;

/**
 * The one response shape of every endpoint. Public fields are written under their own names,
 * nulls included; error null means success.
 */
public class ObjectResponse {
    public ObjectError error;
    /**
     * Defaults to false, so a response that never sets it reports not valid.
     */
    public boolean isValid;
    public String sessionId;
    public About about;
    public List<Cert> certChain;
    public String signatureBase64;

    public List<Position> positionExtraSignatureList;
    public List<Position> positionMainSignatureList;
    public float maxWidthPage;
    public int numberOfPages;
    public List<PageSize> pageSizeList;
    public VerifyFileResult verifyFileResult;
    public String fileBase64;
    public List<String> signedFileBase64List;
    public String captcha;

    public String otpToken;
    public String login_access_token;
    public double login_access_token_expire_time;
    public String login_refresh_token;
    public double login_refresh_token_expire_time;
    public CustomerInfo customerInfo;
    public SystemConfig configSystem;
    public String access_token;
    public int expires_in;

    /**
     * Same element type as ExportReportResponseBO.Data.content, a list of untyped parsed JSON
     * rows.
     */
    public List<Object> reportTransResult;
    public List<String> agencyList;
    /**
     * Holds the search answer's whole data object instead of a copy of its content list.
     */
    public SearchTransResponseBO.Data searchTransContent;
    public List<FileInfoBO> fileList;

    public void setError(ObjectError error) {
        this.error = error;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setAbout(About about) {
        this.about = about;
    }

    public void setCertChain(List<Cert> certChain) {
        this.certChain = certChain;
    }

    public void setSignatureBase64(String signatureBase64) {
        this.signatureBase64 = signatureBase64;
    }
}
