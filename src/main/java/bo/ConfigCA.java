package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Certificate checking and timestamp settings. OCSP runs only when both verify flags are on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigCA {
    public boolean useVaVerifyCert = false;
    public boolean useOcspVerifyCert = false;
    // Built-in timestamp authority.
    public boolean useTsaViettel = false;
    public boolean useTsa = false;
    public String addressTsa = null;
}
