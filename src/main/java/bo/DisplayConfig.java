package bo;

import java.util.Date;
import java.util.List;

/**
 * How a PDF signature looks. Built only through the generate* factories; each keeps the inputs
 * the PDF signer reads back. typeDisplay: 0 text, 1 rectangle text, 2 image, 3 table, 4 image with
 * text, 5 image with text ("valid" variant). Placement comes from the location lists only.
 */
public class DisplayConfig {
    private String contact;
    private String reason;
    private String location;
    private String pathImage;
    private boolean isDisplaySignature;
    private int typeDisplay;
    private List<SignatureLocation> signatureLocationList;
    private List<CommentLocation> commentLocationList;
    private String dateFormatString = "dd/MM/yyyy HH:mm:ss";
    private Date signDate = new Date();
    private String displayText;
    private String formatRectangleText;
    private String organizationUnit;
    private String organization;
    private int sizeFont;
    private String fontName;
    private boolean hasAddPageEmpty;
    private String[] titles;
    private float[] widthsPercent;
    private int[] alignment;
    private String[] values;
    private String fontPath;

    private DisplayConfig() {
    }

    private static DisplayConfig base(int typeDisplay, String contact, String reason, String location) {
        DisplayConfig config = new DisplayConfig();
        config.isDisplaySignature = true;
        config.typeDisplay = typeDisplay;
        config.contact = contact;
        config.reason = reason;
        config.location = location;
        return config;
    }

    // Text settings shared by the layouts that print text; a null date format keeps the default.
    private DisplayConfig text(String textDisplay, String formatRectangleText, String dateFormat, String fontName, int sizeFont, String title, String department) {
        this.displayText = textDisplay;
        this.formatRectangleText = formatRectangleText;
        if (dateFormat != null) {
            this.dateFormatString = dateFormat;
        }
        this.fontName = fontName;
        this.sizeFont = sizeFont;
        this.organizationUnit = title;
        this.organization = department;
        return this;
    }

    private DisplayConfig locations(List<SignatureLocation> signatureLocationList, List<CommentLocation> commentLocationList) {
        this.signatureLocationList = signatureLocationList;
        this.commentLocationList = commentLocationList;
        return this;
    }

    public static DisplayConfig generateDisplayConfigNoDisplay(String contact, String reason, String location) {
        DisplayConfig config = base(0, contact, reason, location);
        config.isDisplaySignature = false;
        return config;
    }

    public static DisplayConfig generateDisplayConfigNoDisplay_ExistSignatureField(String contact, String reason, String location, String nameOfField) {
        return generateDisplayConfigNoDisplay(contact, reason, location);
    }

    public static DisplayConfig generateDisplayConfigTextDisplay_ExistSignatureField(String textDisplay, String contact, String reason, String location,
            String fontPath, String fontName, int sizeFont, String nameOfField) {
        return base(0, contact, reason, location).text(textDisplay, null, null, fontName, sizeFont, null, null);
    }

    public static DisplayConfig generateDisplayConfigRectangleText(int numberPageSign, float width, float height, int locateSign,
            float marginTopOfRectangle, float marginBottomOfRectangle, float marginRightOfRectangle, float marginLeftOfRectangle,
            String textDisplay, String formatRectangleText, String contact, String reason, String location, String dateFormat,
            String fontPath, String fontName, int sizeFont, String title, String department,
            List<SignatureLocation> signatureLocationList, List<CommentLocation> commentLocationList) {
        return base(1, contact, reason, location).text(textDisplay, formatRectangleText, dateFormat, fontName, sizeFont, title, department)
                .locations(signatureLocationList, commentLocationList);
    }

    public static DisplayConfig generateDisplayConfigImage(int numberPageSign, float width, float height, int locateSign,
            float marginTopOfRectangle, float marginBottomOfRectangle, float marginRightOfRectangle, float marginLeftOfRectangle,
            String contact, String reason, String location, String pathImage,
            List<SignatureLocation> signatureLocationList, List<CommentLocation> commentLocationList) {
        DisplayConfig config = base(2, contact, reason, location).locations(signatureLocationList, commentLocationList);
        config.pathImage = pathImage;
        return config;
    }

    public static DisplayConfig generateDisplayConfigImageWithText(int numberPageSign, float width, float height, int locateSign,
            float marginTopOfRectangle, float marginBottomOfRectangle, float marginRightOfRectangle, float marginLeftOfRectangle,
            String textDisplay, String formatRectangleText, String contact, String reason, String location, String dateFormat,
            String fontPath, String fontName, int sizeFont, String title, String department, String pathImage,
            List<SignatureLocation> signatureLocationList, List<CommentLocation> commentLocationList) {
        DisplayConfig config = base(4, contact, reason, location).text(textDisplay, formatRectangleText, dateFormat, fontName, sizeFont, title, department)
                .locations(signatureLocationList, commentLocationList);
        config.pathImage = pathImage;
        return config;
    }

    public static DisplayConfig generateDisplayConfigImageWithTextValid(int numberPageSign, float width, float height, int locateSign,
            float marginTopOfRectangle, float marginBottomOfRectangle, float marginRightOfRectangle, float marginLeftOfRectangle,
            String textDisplay, String formatRectangleText, String contact, String reason, String location, String dateFormat,
            String fontPath, String fontName, int sizeFont, String title, String department, String pathImage,
            List<SignatureLocation> signatureLocationList, List<CommentLocation> commentLocationList) {
        DisplayConfig config = generateDisplayConfigImageWithText(numberPageSign, width, height, locateSign, marginTopOfRectangle,
                marginBottomOfRectangle, marginRightOfRectangle, marginLeftOfRectangle, textDisplay, formatRectangleText, contact, reason,
                location, dateFormat, fontPath, fontName, sizeFont, title, department, pathImage, signatureLocationList, commentLocationList);
        config.typeDisplay = 5;
        return config;
    }

    public static DisplayConfig generateDisplayConfigRectangleText_ExistedSignatureField(String textDisplay, String formatRectangleText,
            String contact, String reason, String location, String dateFormat, String fontPath, String fontName, int sizeFont,
            String nameOfField, String title, String department) {
        return base(1, contact, reason, location).text(textDisplay, formatRectangleText, dateFormat, fontName, sizeFont, title, department);
    }

    public static DisplayConfig generateDisplayConfigImage_ExistedSignatureField(String contact, String reason, String location,
            String pathImage, String nameOfField) {
        DisplayConfig config = base(2, contact, reason, location);
        config.pathImage = pathImage;
        return config;
    }

    public static DisplayConfig generateDisplayConfigImageWithText_ExistedSignatureField(String textDisplay, String formatRectangleText,
            String contact, String reason, String location, String dateFormat, String fontPath, String fontName, int sizeFont,
            String pathImage, String nameOfField, String title, String department) {
        DisplayConfig config = base(4, contact, reason, location).text(textDisplay, formatRectangleText, dateFormat, fontName, sizeFont, title, department);
        config.pathImage = pathImage;
        return config;
    }

    public static DisplayConfig generateDisplayConfigImageWithTextValid_ExistedSignatureField(String textDisplay, String formatRectangleText,
            String contact, String reason, String location, String dateFormat, String fontPath, String fontName, int sizeFont,
            String pathImage, String nameOfField, String title, String department) {
        DisplayConfig config = generateDisplayConfigImageWithText_ExistedSignatureField(textDisplay, formatRectangleText, contact, reason,
                location, dateFormat, fontPath, fontName, sizeFont, pathImage, nameOfField, title, department);
        config.typeDisplay = 5;
        return config;
    }

    /**
     * The signature table (typeDisplay 3), which goes on a page added at the end of the document.
     */
    public static DisplayConfig generateDisplayConfigTable(int n, String[] titles, float[] widthsPercent, int[] alignment, String[] values,
            String fontPath, String fontName) {
        DisplayConfig config = base(3, null, null, null);
        config.fontName = fontName;
        config.hasAddPageEmpty = true;
        config.titles = titles;
        config.widthsPercent = widthsPercent;
        config.alignment = alignment;
        config.values = values;
        config.fontPath = fontPath;
        return config;
    }

    public String getContact() {
        return contact;
    }

    public String getReason() {
        return reason;
    }

    public String getLocation() {
        return location;
    }

    public String getPathImage() {
        return pathImage;
    }

    public boolean isIsDisplaySignature() {
        return isDisplaySignature;
    }

    public int getTypeDisplay() {
        return typeDisplay;
    }

    public void setTypeDisplay(int typeDisplay) {
        this.typeDisplay = typeDisplay;
    }

    public List<SignatureLocation> getSignatureLocationList() {
        return signatureLocationList;
    }

    public List<CommentLocation> getCommentLocationList() {
        return commentLocationList;
    }

    public String getDateFormatString() {
        return dateFormatString;
    }

    public Date getSignDate() {
        return signDate;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getFormatRectangleText() {
        return formatRectangleText;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public String getOrganization() {
        return organization;
    }

    public int getSizeFont() {
        return sizeFont;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public boolean isHasAddPageEmpty() {
        return hasAddPageEmpty;
    }

    public String[] getTitles() {
        return titles;
    }

    public float[] getWidthsPercent() {
        return widthsPercent;
    }

    public int[] getAlignment() {
        return alignment;
    }

    public String[] getValues() {
        return values;
    }

    public String getFontPath() {
        return fontPath;
    }
}
