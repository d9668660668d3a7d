/*
 * Timestamp authority settings: an address, an account, a password and an on/off switch, each
 * behind a getter and setter named after its field, such as setTsa_url for tsa_url.
 */
package bo;

public class TimestampConfig {
    private String tsa_url;
    private String tsa_acc;
    private String tsa_pass;
    /**
     * Starts false, so binding that omits useTimestamp leaves it off.
     */
    private boolean useTimestamp = false;

    public String getTsa_url() {
        return tsa_url;
    }

    public void setTsa_url(String tsa_url) {
        this.tsa_url = tsa_url;
    }

    public String getTsa_acc() {
        return tsa_acc;
    }

    public void setTsa_acc(String tsa_acc) {
        this.tsa_acc = tsa_acc;
    }

    public String getTsa_pass() {
        return tsa_pass;
    }

    public void setTsa_pass(String tsa_pass) {
        this.tsa_pass = tsa_pass;
    }

    public boolean isUseTimestamp() {
        return useTimestamp;
    }

    public void setUseTimestamp(boolean useTimestamp) {
        this.useTimestamp = useTimestamp;
    }
}
