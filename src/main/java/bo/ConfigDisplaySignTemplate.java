/*
 * Holds one signature-appearance template as public fields that Jackson fills from JSON, skipping
 * keys it does not know. A key missing from the input keeps its initializer value, so an empty
 * object gives display type 4, the "times" font and most show flags on.
 */
package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigDisplaySignTemplate {

    public String idTemplate = null;
    public String nameTemplate = null;
    public boolean isOrgTemplate = false;

    public boolean isSignatureLanguageVn = true;
    public String fontName = "times";
    public int typeDisplay = 4;
    public boolean isShowLable = true;
    public boolean isShowEmail = true;
    public boolean isShowOrgLevel1 = true;
    public boolean isShowOrgLevel2 = true;
    public boolean isShowOrgLevel3 = false;
    public boolean isShowSigningTime = true;
    public boolean isShowTitle = false;
    public boolean isShowDepartment = false;

    public String title = null;
    public String department = null;

    public String imageStampBase64 = null;
    public String imageTextBase64 = null;
    public String typeDisplayPreviewText = null;

    public ConfigDisplaySignTemplate() {
    }

}
