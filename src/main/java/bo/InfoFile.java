/*
 * Holds one file entry of a signing request after JSON parsing and turns it into a FileInfo for
 * the rest of the program. Jackson fills each public field from the key of the same name and skips
 * keys it does not know; a missing key leaves null, 0 or false. convertToFileInfo is the only
 * behaviour: a plain field-by-field copy with no checks, so any value passes through unchanged.
 */
package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One file of a signing request as the client sends it (infoFileListJson): the request-supplied
 * part of FileInfo, under the same names.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InfoFile {
    public int id;
    public String name;
    public String idTemplate;
    public String credentialId;
    public String fileTypeOri;
    public String fileType;
    public String fileBase64;

    /**
     * Like every number field here, this stays 0 when the JSON lacks the key, so a reader cannot
     * tell that case apart from an explicit 0.
     */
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

    /**
     * Both lists are null, not empty, when their key is missing, and the copy below passes that
     * null on.
     */
    public List<SignatureLocation> signatureLocationList;
    public List<CommentLocation> commentLocationList;

    /**
     * Copies the fields as they are (lists by reference) into a new FileInfo; null gives null.
     */
    public static FileInfo convertToFileInfo(InfoFile infoFile) {
        if (infoFile == null) {
            return null;
        }
        // Any FileInfo field without an assignment below keeps its default value.
        FileInfo fileInfo = new FileInfo();
        fileInfo.id = infoFile.id;
        fileInfo.name = infoFile.name;
        fileInfo.idTemplate = infoFile.idTemplate;
        fileInfo.credentialId = infoFile.credentialId;
        fileInfo.fileTypeOri = infoFile.fileTypeOri;
        fileInfo.fileType = infoFile.fileType;
        fileInfo.fileBase64 = infoFile.fileBase64;
        fileInfo.numberPageSign = infoFile.numberPageSign;
        fileInfo.typeDisplay = infoFile.typeDisplay;
        fileInfo.isDisplaySignature = infoFile.isDisplaySignature;
        fileInfo.width = infoFile.width;
        fileInfo.height = infoFile.height;
        fileInfo.locateSign = infoFile.locateSign;
        fileInfo.marginBottomOfRectangle = infoFile.marginBottomOfRectangle;
        fileInfo.marginLeftOfRectangle = infoFile.marginLeftOfRectangle;
        fileInfo.sizeFont = infoFile.sizeFont;
        fileInfo.fileImageBase64 = infoFile.fileImageBase64;
        fileInfo.signatureLocationList = infoFile.signatureLocationList;
        fileInfo.commentLocationList = infoFile.commentLocationList;
        return fileInfo;
    }
}
