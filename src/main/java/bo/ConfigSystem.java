package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user's stored settings, saved as JSON under the field names. A new instance is the default
 * configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigSystem {
    public ConfigConnectNetwork configConnectNetwork = new ConfigConnectNetwork();
    public ConfigCA configCA = new ConfigCA();
    public Map<String, ConfigDisplaySignTemplate> configDisplaySignTemplateMap = new ConcurrentHashMap<>();
    public String idTemplateDefault = null;
    public String credentialIdDefault = null;
    public Map<String, QuickSignTemplate> quickSignTemplateMap = new ConcurrentHashMap<>();
    public String idQuickTemplateDefault = null;
    public String idQuickTemplateSelected = null;
}
