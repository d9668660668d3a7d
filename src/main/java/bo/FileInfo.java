package bo;

import bo.CloudCA.DocumentBO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.itextpdf.text.Element;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import ooxml.SignOOXmlFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import os.OperatingSystem;
import os.OperatingSystemNames;

import pdf.SignPdfFileAdvance;

import utils.CertUtils;
import utils.DateTimeUtils;
import utils.FileUtils;

import xml.SignXmlFile;

/**
 * Holds one file's signing input (content, placement, image) and its output (hash, signature,
 * signed content). Unknown JSON keys are skipped, so extra keys do not make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {

    private static final Logger logger = LogManager.getLogger(FileInfo.class);

    public String transactionId;
    public int id;
    public String name;
    public String docName;
    public String docNameBase64;
    public String idTemplate;
    public String serialNumber;
    public String credentialId;
    
    public String fileTypeOri; // Loại file gốc
    public String fileType; // Loại file khi lưu
    public String fileBase64;

    public int numberPageSign;
    public int typeDisplay;
    public boolean isDisplaySignature;
    public float width;
    public float height;
    public int locateSign;
    public float marginBottomOfRectangle;
    public float marginLeftOfRectangle;
    public int sizeFont;
    public String fileImageBase64;
    public byte[] fileByteArray;

    /**
     * getDisplayConfig(X509Certificate) writes its result into this field as well as returning it.
     */
    public ConfigDisplaySignTemplate configDisplaySignTemplate;
    public DisplayConfig displayConfig;
    public SignPdfFileAdvance pdfSig;
    public SignXmlFile xmlSignature;

    public String tempFile;
    public String base64Hash;
    public DocumentBO document;
    public String outputName;
    public String fileDestPath;
    public String signatureBase64;
    public String signedFileBase64;

    /**
     * Both lists go as they are, null included, to every new-field generator of a visible
     * signature.
     */
    public List<SignatureLocation> signatureLocationList;
    public List<CommentLocation> commentLocationList;

    public SignOOXmlFile ooxmlSig;

    /**
     * Builds the signature appearance from the signer certificate and this object's placement
     * fields. Any result is stored in the displayConfig field, and that field is what gets
     * returned. So a path that assigns nothing returns whatever the field held before, possibly
     * null. Such paths are typeDisplay 0, an unlisted typeDisplay, or a null or undecodable image.
     * Exceptions are logged, not thrown, and give null. The no-display path instead returns a fresh
     * object and leaves the field untouched.
     */
    public DisplayConfig getDisplayConfig(X509Certificate signCertificate) {
        try {
            /* Thong tin chuc danh cua chu ky */
            String contact = CertUtils.getCN(signCertificate);
            // Reason and location are fixed text, and every generator below receives them.
            String reason = "Ký số";
            String location = "Việt Nam";
            // Title comes from the certificate's organization unit and department from its
            // organization, not from the template fields.
            String title = CertUtils.getOrganizationUnit(signCertificate);
            String department = CertUtils.getOrganization(signCertificate);

            // The font name and the font file must stay in step: every layout renders Times,
            // loaded from a path that depends on the OS.
            String fontName = "times";
            String fontPath;
            OperatingSystemNames systemOS = OperatingSystem.getSystemOS();
            if (systemOS.equals(OperatingSystemNames.WINDOWS)) {
                fontPath = "C:/windows/fonts/times.ttf";
            } else if (systemOS.equals(OperatingSystemNames.LINUX)) {
                fontPath = "/var/MySignDesktop/fonts/times.ttf";
            } else if (systemOS.equals(OperatingSystemNames.MACOS)) {
                fontPath = "/Applications/MySignDesktop.app/Contents/Java/fonts/times.ttf";
            } else {
                fontPath = "/var/MySignDesktop/fonts/times.ttf";
            }

            String nameOfField = null;
            String formatRectangleText;
            // Date pattern shared by the text and table layouts: day first, 24-hour clock, seconds
            // included.
            String dateFormat = "dd/MM/yyyy HH:mm:ss";
            float marginTopOfRectangle;
            // 1: new signature field, otherwise: existing signature field
            int signType = 1;

            int numberPageSign = this.numberPageSign;
            int locateSign = this.locateSign;
            int typeDisplay = this.typeDisplay;
            boolean isDisplaySignature = this.isDisplaySignature;
            float height = this.height;
            float width = this.width;
            int sizeFont = this.sizeFont;
            float marginBottomOfRectangle = this.marginBottomOfRectangle;
            float marginLeftOfRectangle = this.marginLeftOfRectangle;

            // With display off, the signature gets no visible appearance. The method returns here,
            // before typeDisplay is read.
            if (!isDisplaySignature) {
                if (signType == 1) {
                    return DisplayConfig.generateDisplayConfigNoDisplay(contact, reason, location);
                }
                return DisplayConfig.generateDisplayConfigNoDisplay_ExistSignatureField(contact, reason, location, nameOfField);
            }

            // typeDisplay picks the layout. 0 is text and 1 is rectangle text. 2 and 6 are image
            // only. 3 is a table. 4 and 7 are image with text. 5 is the "Valid" image-with-text
            // variant. Any other value leaves displayConfig unchanged.
            switch (typeDisplay) {
                // For a new signature field this case assigns nothing.
                case 0: {// TEXT
                    if (signType == 2) {
                        String textDisplay = null;
                        displayConfig = DisplayConfig.generateDisplayConfigTextDisplay_ExistSignatureField(textDisplay, contact, reason, location, fontPath, fontName, sizeFont, nameOfField);
                    }
                    break;
                }
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7: {
                    String textDisplay = null;
                    // Two %s slots on two lines joined by CRLF. The same pattern feeds the text of
                    // layouts 1, 4, 5 and 7.
                    formatRectangleText = "Người Ký: %s\r\nNgày Ký: %s";
                    // Top and right margins are fixed at 10, while bottom and left come from the
                    // request fields.
                    marginTopOfRectangle = 10;
                    float marginRightOfRectangle = 10;
                    if (signType == 1) {
                        if (typeDisplay == 1) {
                            displayConfig = DisplayConfig.generateDisplayConfigRectangleText(numberPageSign, width, height, locateSign, marginTopOfRectangle, marginBottomOfRectangle, marginRightOfRectangle, marginLeftOfRectangle, textDisplay, formatRectangleText, contact, reason, location, dateFormat, fontPath, fontName, sizeFont, title, department, signatureLocationList, commentLocationList);
                        } else if (typeDisplay == 2 || typeDisplay == 6) {
                            String fileImageBase64 = this.fileImageBase64;
                            // The image is written to a new temp file only when it is present and
                            // decodes successfully. Otherwise no config is assigned in this
                            // branch.
                            if (fileImageBase64 != null) {
                                String pathImage = FileUtils.generateTempFile();
                                if (FileUtils.decodeBase64BinaryToFile(fileImageBase64, pathImage)) {
                                    displayConfig = DisplayConfig.generateDisplayConfigImage(numberPageSign, width, height, locateSign, marginTopOfRectangle, marginBottomOfRectangle, marginRightOfRectangle, marginLeftOfRectangle, contact, reason, location, pathImage, signatureLocationList, commentLocationList);
                                }
                            }
                        } else if (typeDisplay == 4 || typeDisplay == 7) {
                            String fileImageBase64 = this.fileImageBase64;
                            // Same rule as the image-only branch: a null image or a failed decode
                            // assigns nothing.
                            if (fileImageBase64 != null) {
                                String pathImage = FileUtils.generateTempFile();
                                if (FileUtils.decodeBase64BinaryToFile(fileImageBase64, pathImage)) {
                                    displayConfig = DisplayConfig.generateDisplayConfigImageWithText(numberPageSign, width, height, locateSign, marginTopOfRectangle, marginBottomOfRectangle, marginRightOfRectangle, marginLeftOfRectangle, textDisplay, formatRectangleText, contact, reason, location, dateFormat, fontPath, fontName, sizeFont, title, department, pathImage, signatureLocationList, commentLocationList);
                                }
                            }
                        } else if (typeDisplay == 5) {
                            String fileImageBase64 = this.fileImageBase64;
                            if (fileImageBase64 != null) {
                                String pathImage = FileUtils.generateTempFile();
                                if (FileUtils.decodeBase64BinaryToFile(fileImageBase64, pathImage)) {
                                    displayConfig = DisplayConfig.generateDisplayConfigImageWithTextValid(numberPageSign, width, height, locateSign, marginTopOfRectangle, marginBottomOfRectangle, marginRightOfRectangle, marginLeftOfRectangle, textDisplay, formatRectangleText, contact, reason, location, dateFormat, fontPath, fontName, sizeFont, title, department, pathImage, signatureLocationList, commentLocationList);
                                }
                            }
                        }
                    } else {
                        //EXIST SIGNATURE FIELD
                        if (typeDisplay == 1) {
                            displayConfig = DisplayConfig.generateDisplayConfigRectangleText_ExistedSignatureField(textDisplay, formatRectangleText, contact, reason, location, dateFormat, fontPath, fontName, sizeFont, nameOfField, title, department);
                        } else if (typeDisplay == 2) {
                            String fileImageBase64 = this.fileImageBase64;
                            if (fileImageBase64 != null) {
                                String pathImage = FileUtils.generateTempFile();
                                displayConfig = DisplayConfig.generateDisplayConfigImage_ExistedSignatureField(contact, reason, location, pathImage, nameOfField);
                            }
                        } else if (typeDisplay == 4 || typeDisplay == 7) {
                            String fileImageBase64 = this.fileImageBase64;
                            if (fileImageBase64 != null) {
                                String pathImage = FileUtils.generateTempFile();
                                displayConfig = DisplayConfig.generateDisplayConfigImageWithText_ExistedSignatureField(textDisplay, formatRectangleText, contact, reason, location, dateFormat, fontPath, fontName, sizeFont, pathImage, nameOfField, title, department);
                            }
                        } else if (typeDisplay == 5) {
                            String fileImageBase64 = this.fileImageBase64;
                            if (fileImageBase64 != null) {
                                String pathImage = FileUtils.generateTempFile();
                                displayConfig = DisplayConfig.generateDisplayConfigImageWithTextValid_ExistedSignatureField(textDisplay, formatRectangleText, contact, reason, location, dateFormat, fontPath, fontName, sizeFont, pathImage, nameOfField, title, department);
                            }
                        }
                    }
                    break;
                }
                case 3: {// TABLE
                    // Four columns. Their width shares add up to exactly 1.0: 0.195 + 0.215 +
                    // 0.155 + 0.435.
                    String[] titles = {"Người Ký", "Đơn vị", "Thời gian ký", "Ý kiến"};
                    float[] widthsPercent = {0.195f, 0.215f, 0.155f, 0.435f};
                    int[] alignment = {Element.ALIGN_CENTER, Element.ALIGN_LEFT, Element.ALIGN_JUSTIFIED, Element.ALIGN_LEFT, Element.ALIGN_JUSTIFIED};

                    String titleOrg;

                    // A null or empty organization prints as an empty cell.
                    if (department == null || department.length() == 0) {
                        titleOrg = "";
                    } else {
                        titleOrg = department;
                    }
                    // The table's time is the local clock when this method runs, not a time taken
                    // from the signature.
                    String dateText = DateTimeUtils.convertDateTimeToString(new Date(), dateFormat);
                    // Values line up with the four headers, and the last column is left blank.
                    String[] values = {contact, titleOrg, dateText, ""};
                    displayConfig = DisplayConfig.generateDisplayConfigTable(2, titles, widthsPercent, alignment, values, fontPath, fontName);
                    break;
                }
            }

        } catch (Exception x) {
            // Errors stop here, and the caller gets null.
            logger.error(x.getMessage(), x);
            return null;
        }
        return displayConfig;
    }

    /**
     * @return the transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @param transactionId the transactionId to set
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the docName
     */
    public String getDocName() {
        return docName;
    }

    /**
     * @param docName the docName to set
     */
    public void setDocName(String docName) {
        this.docName = docName;
    }

    /**
     * @return the docNameBase64
     */
    public String getDocNameBase64() {
        return docNameBase64;
    }

    /**
     * @param docNameBase64 the docNameBase64 to set
     */
    public void setDocNameBase64(String docNameBase64) {
        this.docNameBase64 = docNameBase64;
    }

    /**
     * @return the idTemplate
     */
    public String getIdTemplate() {
        return idTemplate;
    }

    /**
     * @param idTemplate the idTemplate to set
     */
    public void setIdTemplate(String idTemplate) {
        this.idTemplate = idTemplate;
    }

    /**
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the credentialId
     */
    public String getCredentialId() {
        return credentialId;
    }

    /**
     * @param credentialId the credentialId to set
     */
    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    /**
     * @return the fileTypeOri
     */
    public String getFileTypeOri() {
        return fileTypeOri;
    }

    /**
     * @param fileTypeOri the fileTypeOri to set
     */
    public void setFileTypeOri(String fileTypeOri) {
        this.fileTypeOri = fileTypeOri;
    }

    /**
     * @return the fileType
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * @param fileType the fileType to set
     */
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * @return the fileBase64
     */
    public String getFileBase64() {
        return fileBase64;
    }

    /**
     * @param fileBase64 the fileBase64 to set
     */
    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }

    /**
     * @return the numberPageSign
     */
    public int getNumberPageSign() {
        return numberPageSign;
    }

    /**
     * @param numberPageSign the numberPageSign to set
     */
    public void setNumberPageSign(int numberPageSign) {
        this.numberPageSign = numberPageSign;
    }

    /**
     * @return the typeDisplay
     */
    public int getTypeDisplay() {
        return typeDisplay;
    }

    /**
     * @param typeDisplay the typeDisplay to set
     */
    public void setTypeDisplay(int typeDisplay) {
        this.typeDisplay = typeDisplay;
    }

    /**
     * @return the isDisplaySignature
     */
    public boolean isIsDisplaySignature() {
        return isDisplaySignature;
    }

    /**
     * @param isDisplaySignature the isDisplaySignature to set
     */
    public void setIsDisplaySignature(boolean isDisplaySignature) {
        this.isDisplaySignature = isDisplaySignature;
    }

    /**
     * @return the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public float getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * @return the locateSign
     */
    public int getLocateSign() {
        return locateSign;
    }

    /**
     * @param locateSign the locateSign to set
     */
    public void setLocateSign(int locateSign) {
        this.locateSign = locateSign;
    }

    /**
     * @return the marginBottomOfRectangle
     */
    public float getMarginBottomOfRectangle() {
        return marginBottomOfRectangle;
    }

    /**
     * @param marginBottomOfRectangle the marginBottomOfRectangle to set
     */
    public void setMarginBottomOfRectangle(float marginBottomOfRectangle) {
        this.marginBottomOfRectangle = marginBottomOfRectangle;
    }

    /**
     * @return the marginLeftOfRectangle
     */
    public float getMarginLeftOfRectangle() {
        return marginLeftOfRectangle;
    }

    /**
     * @param marginLeftOfRectangle the marginLeftOfRectangle to set
     */
    public void setMarginLeftOfRectangle(float marginLeftOfRectangle) {
        this.marginLeftOfRectangle = marginLeftOfRectangle;
    }

    /**
     * @return the sizeFont
     */
    public int getSizeFont() {
        return sizeFont;
    }

    /**
     * @param sizeFont the sizeFont to set
     */
    public void setSizeFont(int sizeFont) {
        this.sizeFont = sizeFont;
    }

    /**
     * @return the fileImageBase64
     */
    public String getFileImageBase64() {
        return fileImageBase64;
    }

    /**
     * @param fileImageBase64 the fileImageBase64 to set
     */
    public void setFileImageBase64(String fileImageBase64) {
        this.fileImageBase64 = fileImageBase64;
    }

    /**
     * @return the fileByteArray
     */
    public byte[] getFileByteArray() {
        return fileByteArray;
    }

    /**
     * @param fileByteArray the fileByteArray to set
     */
    public void setFileByteArray(byte[] fileByteArray) {
        this.fileByteArray = fileByteArray;
    }

    /**
     * @return the configDisplaySignTemplate
     */
    public ConfigDisplaySignTemplate getConfigDisplaySignTemplate() {
        return configDisplaySignTemplate;
    }

    /**
     * @param configDisplaySignTemplate the configDisplaySignTemplate to set
     */
    public void setConfigDisplaySignTemplate(ConfigDisplaySignTemplate configDisplaySignTemplate) {
        this.configDisplaySignTemplate = configDisplaySignTemplate;
    }

    /**
     * @return the displayConfig
     */
    public DisplayConfig getDisplayConfig() {
        return displayConfig;
    }

    /**
     * @param displayConfig the displayConfig to set
     */
    public void setDisplayConfig(DisplayConfig displayConfig) {
        this.displayConfig = displayConfig;
    }

    /**
     * @return the pdfSig
     */
    public SignPdfFileAdvance getPdfSig() {
        return pdfSig;
    }

    /**
     * @param pdfSig the pdfSig to set
     */
    public void setPdfSig(SignPdfFileAdvance pdfSig) {
        this.pdfSig = pdfSig;
    }

    /**
     * @return the xmlSignature
     */
    public SignXmlFile getXmlSignature() {
        return xmlSignature;
    }

    /**
     * @param xmlSignature the xmlSignature to set
     */
    public void setXmlSignature(SignXmlFile xmlSignature) {
        this.xmlSignature = xmlSignature;
    }

    /**
     * @return the tempFile
     */
    public String getTempFile() {
        return tempFile;
    }

    /**
     * @param tempFile the tempFile to set
     */
    public void setTempFile(String tempFile) {
        this.tempFile = tempFile;
    }

    /**
     * @return the base64Hash
     */
    public String getBase64Hash() {
        return base64Hash;
    }

    /**
     * @param base64Hash the base64Hash to set
     */
    public void setBase64Hash(String base64Hash) {
        this.base64Hash = base64Hash;
    }

    /**
     * @return the document
     */
    public DocumentBO getDocument() {
        return document;
    }

    /**
     * @param document the document to set
     */
    public void setDocument(DocumentBO document) {
        this.document = document;
    }

    /**
     * @return the outputName
     */
    public String getOutputName() {
        return outputName;
    }

    /**
     * @param outputName the outputName to set
     */
    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    /**
     * @return the fileDestPath
     */
    public String getFileDestPath() {
        return fileDestPath;
    }

    /**
     * @param fileDestPath the fileDestPath to set
     */
    public void setFileDestPath(String fileDestPath) {
        this.fileDestPath = fileDestPath;
    }

    /**
     * @return the signatureBase64
     */
    public String getSignatureBase64() {
        return signatureBase64;
    }

    /**
     * @param signatureBase64 the signatureBase64 to set
     */
    public void setSignatureBase64(String signatureBase64) {
        this.signatureBase64 = signatureBase64;
    }

    /**
     * @return the signedFileBase64
     */
    public String getSignedFileBase64() {
        return signedFileBase64;
    }

    /**
     * @param signedFileBase64 the signedFileBase64 to set
     */
    public void setSignedFileBase64(String signedFileBase64) {
        this.signedFileBase64 = signedFileBase64;
    }

}
