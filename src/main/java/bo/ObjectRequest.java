/*
 * Carries every parameter any endpoint can take in one flat object, so each call fills only what
 * it sends and the rest keep Java defaults. It does no validation, parsing or cross-checking:
 * every accessor is a bare assignment or read, and values such as JSON lists, epoch dates and
 * Base64 payloads stay as the text received. Binding works through setter names alone, which is
 * why each public field also has a setter even though it has no getter.
 */
package bo;

/**
 * One request's parameters, bound by property setters from objectRequest.* form or query
 * parameters. Fields the controller reads directly are public; each has a setter for binding.
 */
public class ObjectRequest {
    /**
     * These eight are the only properties with getters; everything declared after them is read as
     * a field.
     */
    private String sessionId;
    private String hashAlg;
    private String fileBase64;
    private String serialNumber;
    private String hashBase64;
    private String dataBase64;
    private String fileType;
    /**
     * Bound as a nested bean, for example from objectRequest.timestampConfig.tsa_url through its
     * setTsa_url.
     */
    private TimestampConfig timestampConfig;

    /**
     * Start null and stay null when their parameter is not sent.
     */
    public String userId;
    public String dataDisplay;
    public String password;
    public String passNew;
    public String passOld;
    public String otp;
    public String captcha;
    public String searchAgency;
    /**
     * configSystemJson and infoFileListJson hold JSON as raw text; nothing here parses them.
     */
    public String configSystemJson;
    public String fileList;
    public String infoFileListJson;
    public String loginAccessToken;
    public String loginRefreshToken;
    public String reportType;
    public String searchStatus;
    public String searchFileType;
    // Epoch time as text; the controller parses it.
    public String dateFrom;
    public String dateTo;
    /**
     * Int fields start at 0, so an absent searchSize, searchPage, report count or timeout all read
     * as 0.
     */
    public int searchSize;
    public int searchPage;
    public int reportSize;
    public int reportSizeRemoved;
    // Milliseconds.
    public int timeout;

    /**
     * Getter and setter pairs for the private fields; each is a plain read or write with no check
     * or conversion.
     */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getHashAlg() {
        return hashAlg;
    }

    public void setHashAlg(String hashAlg) {
        this.hashAlg = hashAlg;
    }

    public String getFileBase64() {
        return fileBase64;
    }

    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getHashBase64() {
        return hashBase64;
    }

    public void setHashBase64(String hashBase64) {
        this.hashBase64 = hashBase64;
    }

    public String getDataBase64() {
        return dataBase64;
    }

    public void setDataBase64(String dataBase64) {
        this.dataBase64 = dataBase64;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public TimestampConfig getTimestampConfig() {
        return timestampConfig;
    }

    public void setTimestampConfig(TimestampConfig timestampConfig) {
        this.timestampConfig = timestampConfig;
    }

    /**
     * Setter-only properties: binding writes through these while code reads the public field, so
     * removing a setter stops that parameter from being bound.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDataDisplay(String dataDisplay) {
        this.dataDisplay = dataDisplay;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPassNew(String passNew) {
        this.passNew = passNew;
    }

    public void setPassOld(String passOld) {
        this.passOld = passOld;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public void setSearchAgency(String searchAgency) {
        this.searchAgency = searchAgency;
    }

    public void setConfigSystemJson(String configSystemJson) {
        this.configSystemJson = configSystemJson;
    }

    public void setFileList(String fileList) {
        this.fileList = fileList;
    }

    public void setInfoFileListJson(String infoFileListJson) {
        this.infoFileListJson = infoFileListJson;
    }

    public void setLoginAccessToken(String loginAccessToken) {
        this.loginAccessToken = loginAccessToken;
    }

    public void setLoginRefreshToken(String loginRefreshToken) {
        this.loginRefreshToken = loginRefreshToken;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setSearchStatus(String searchStatus) {
        this.searchStatus = searchStatus;
    }

    public void setSearchFileType(String searchFileType) {
        this.searchFileType = searchFileType;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public void setSearchSize(int searchSize) {
        this.searchSize = searchSize;
    }

    public void setSearchPage(int searchPage) {
        this.searchPage = searchPage;
    }

    public void setReportSize(int reportSize) {
        this.reportSize = reportSize;
    }

    public void setReportSizeRemoved(int reportSizeRemoved) {
        this.reportSizeRemoved = reportSizeRemoved;
    }

    /**
     * Plain store; stays 0 when not sent, and no range is enforced here.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
