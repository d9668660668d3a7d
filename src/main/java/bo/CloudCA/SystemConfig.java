/*
 * Converts settings between the map-based ConfigSystem, where templates are keyed by id, and this
 * list-based form, whose public fields Jackson binds while skipping unknown properties. Both
 * static methods start from a freshly built target. They copy the scalar ids, and they copy the
 * network and CA objects by reference, so source and result then share those nested settings.
 * Template collections are flattened from map values into lists in one direction and rebuilt as
 * maps keyed by each template's own id in the other. A null argument yields a fresh default object
 * rather than null.
 */
package bo.CloudCA;

import bo.ConfigCA;
import bo.ConfigConnectNetwork;
import bo.ConfigDisplaySignTemplate;
import bo.ConfigSystem;
import bo.QuickSignTemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemConfig {
    //configSystem
    public ConfigConnectNetwork configConnectNetwork = new ConfigConnectNetwork();
    public ConfigCA configCA = new ConfigCA();

    /**
     * Starts as an empty list, so a SystemConfig built from a ConfigSystem with no display
     * templates still serializes an empty list rather than null.
     */
    public List<ConfigDisplaySignTemplate> configDisplaySignTemplateList = new ArrayList<>();
    public String idTemplateDefault = null; //mã template default (tham chiếu tới configDisplaySignTemplateMap)

    public String credentialIdDefault = null;

    public List<QuickSignTemplate> quickSignTemplateList = new ArrayList<>();
    public String idQuickTemplateDefault = null; //mã template default (tham chiếu tới configMap)
    public String idQuickTemplateSelected = null; //mã template mà người dùng đã chọn (tham chiếu tới configMap)

    public static SystemConfig convertToSystemConfig(ConfigSystem configSystem){
        SystemConfig systemConfig = new SystemConfig();
        if(configSystem != null){
            systemConfig.configConnectNetwork = configSystem.configConnectNetwork;
            systemConfig.configCA = configSystem.configCA;

            systemConfig.idTemplateDefault = configSystem.idTemplateDefault;

            systemConfig.credentialIdDefault = configSystem.credentialIdDefault;

            systemConfig.idQuickTemplateDefault = configSystem.idQuickTemplateDefault;

            // A null or empty map leaves the default empty list. Otherwise the values are copied
            // in the map's iteration order, so the list order need not match any list the map was
            // built from.
            if(configSystem.configDisplaySignTemplateMap != null && configSystem.configDisplaySignTemplateMap.size() != 0){
                List<ConfigDisplaySignTemplate> configDisplaySignTemplateList = new ArrayList<>();
                for (Map.Entry<String, ConfigDisplaySignTemplate> entry : configSystem.configDisplaySignTemplateMap.entrySet()) {
                    configDisplaySignTemplateList.add(entry.getValue());
                }
                systemConfig.configDisplaySignTemplateList = configDisplaySignTemplateList;
            }

            systemConfig.idQuickTemplateSelected = configSystem.idQuickTemplateSelected; //người dùng đã chọn

            if(configSystem.quickSignTemplateMap != null && configSystem.quickSignTemplateMap.size() != 0) {
                List<QuickSignTemplate> quickSignTemplateList = new ArrayList<>();
                for (Map.Entry<String, QuickSignTemplate> entry : configSystem.quickSignTemplateMap.entrySet()) {
                    quickSignTemplateList.add(entry.getValue());
                }
                systemConfig.quickSignTemplateList = quickSignTemplateList;
            }
        }
        return systemConfig;
    }

    /**
     * Does the inverse of convertToSystemConfig. For example, a list holding templates with ids
     * "a" and "b" becomes a map with keys a and b. A second template with id "a" would replace the
     * first, so duplicate ids lose entries.
     */
    public static ConfigSystem convertToConfigSystem(SystemConfig systemConfig){
        ConfigSystem configSystem = new ConfigSystem();
        if(systemConfig != null){
            configSystem.configConnectNetwork = systemConfig.configConnectNetwork;
            configSystem.configCA = systemConfig.configCA;

            configSystem.idTemplateDefault = systemConfig.idTemplateDefault;

            configSystem.credentialIdDefault = systemConfig.credentialIdDefault;

            configSystem.idQuickTemplateDefault = systemConfig.idQuickTemplateDefault;

            // An empty or null list leaves configDisplaySignTemplateMap at whatever the new
            // ConfigSystem starts with.
            if(systemConfig.configDisplaySignTemplateList != null && systemConfig.configDisplaySignTemplateList.size() != 0){
                Map<String, ConfigDisplaySignTemplate> configDisplaySignTemplateMap = new ConcurrentHashMap<>();
                for (ConfigDisplaySignTemplate configDisplaySignTemplate :systemConfig.configDisplaySignTemplateList) {
                    // ConcurrentHashMap rejects null keys, so a template whose idTemplate is null
                    // throws NullPointerException here. A null element in the list throws the same
                    // exception.
                    configDisplaySignTemplateMap.put(configDisplaySignTemplate.idTemplate, configDisplaySignTemplate);
                }
                configSystem.configDisplaySignTemplateMap = configDisplaySignTemplateMap;
            }

            configSystem.idQuickTemplateSelected = systemConfig.idQuickTemplateSelected; //người dùng đã chọn

            if(systemConfig.quickSignTemplateList != null && systemConfig.quickSignTemplateList.size() != 0) {
                Map<String, QuickSignTemplate> quickSignTemplateMap = new ConcurrentHashMap<>();
                for (QuickSignTemplate quickSignTemplate : systemConfig.quickSignTemplateList) {
                    // Uses the same keying rule as above, by idQuickTemplate.
                    // idQuickTemplateDefault and idQuickTemplateSelected are copied as plain
                    // strings and are not checked against these keys.
                    quickSignTemplateMap.put(quickSignTemplate.idQuickTemplate, quickSignTemplate);
                }
                configSystem.quickSignTemplateMap = quickSignTemplateMap;
            }
        }
        return configSystem;
    }
}
