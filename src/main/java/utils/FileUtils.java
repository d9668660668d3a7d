/*
 * Static helpers for the local file system, base64 conversion, image-to-PDF conversion and
 * spreadsheet export. Each method stands alone, and the only shared state is the logger. The write
 * paths resolve the target to an absolute path, create any missing folders, then write and replace
 * old content. The read paths load the whole file into memory. Callers must check each false or
 * null result, because the failure reason reaches only the log.
 */
package utils;

import bo.MySign.TranInfoExportBO;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * File helpers. Failures are logged and returned as false / null; only isFileOOXML throws.
 */
public final class FileUtils {
    private static final Logger logger = LogManager.getLogger(FileUtils.class);

    /**
     * Column titles for exportReport, in cell order. The first column takes the row's index and
     * the other eight line up with the values array built for each item, so adding a column means
     * changing both.
     */
    private static final String[] REPORT_HEADERS = {"STT", "Mã giao dịch", "Nội dung", "Danh sách file",
            "Loại file", "Trạng thái", "Thiết bị", "Ứng dụng", "Thời gian tạo"};

    private FileUtils() {
    }

    /** A fresh unique path in java.io.tmpdir; the file itself is NOT created. */
    public static String generateTempFile() {
        try {
            // The UUID makes the name unique, but the caller creates the file itself, for example
            // through writeFile.
            return Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID() + ".tmp").toString();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /** Deletes the file if there is one; a null path does nothing. */
    public static void deleteFile(String path) {
        if (path != null) {
            // The boolean result of delete is dropped, so a missing file, or one that cannot be
            // removed, gives the caller no sign.
            new File(path).delete();
        }
    }

    /** The whole file as UTF-8 text; null if missing or unreadable. */
    public static String readFile(String path) {
        try {
            // A null path makes Paths.get throw, and the catch turns that into null, the same as
            // for a missing file.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.warn("Cannot read file " + path + ": " + e);
            return null;
        }
    }

    public static boolean writeFile(String path, String content) {
        // Null content returns false without calling the byte overload; otherwise the text is
        // written as UTF-8, matching readFile.
        return content != null && writeFile(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes the bytes, replacing the file and creating missing parent folders. */
    public static boolean writeFile(String path, byte[] data) {
        if (path == null || data == null) {
            return false;
        }
        try {
            // Making the path absolute first gives a non-null parent even for a bare name like
            // "out.txt", which createDirectories needs.
            Path target = Paths.get(path).toAbsolutePath();
            Files.createDirectories(target.getParent());
            // Files.write with no options creates or truncates, so an existing file is fully
            // replaced.
            Files.write(target, data);
            return true;
        } catch (Exception e) {
            logger.error("Cannot write file " + path + ": " + e);
            return false;
        }
    }

    /** Copies src over dest (replacing it), creating dest's parent folders. */
    public static boolean copyFile(String src, String dest) {
        try {
            Path target = Paths.get(dest).toAbsolutePath();
            Files.createDirectories(target.getParent());
            // Without REPLACE_EXISTING an existing dest would make the copy fail; a missing src
            // still fails and returns false.
            Files.copy(Paths.get(src), target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            logger.error("Cannot copy " + src + " to " + dest + ": " + e);
            return false;
        }
    }

    public static boolean checkFolderExist(String path) {
        // Returns false for null and for a path that exists but is a regular file.
        return path != null && Files.isDirectory(Paths.get(path));
    }

    /** true if the folder exists or was created. */
    public static boolean checkExistOrCreateFolder(String path) {
        try {
            // createDirectories succeeds when the folder already exists, but it throws if the path
            // is an existing file, which returns false here.
            Files.createDirectories(Paths.get(path));
            return true;
        } catch (Exception e) {
            logger.error("Cannot create folder " + path + ": " + e);
            return false;
        }
    }

    public static boolean createFolderIfNotExist(String path) {
        // Same call under another name; both create the whole chain of missing folders.
        return checkExistOrCreateFolder(path);
    }

    /** Strict base64 decode, then write; false for null, undecodable or empty data. */
    public static boolean decodeBase64BinaryToFile(String base64, String path) {
        try {
            // The basic decoder rejects line breaks and URL-safe characters, so MIME-wrapped input
            // ends as false; a null string throws inside the try and also returns false.
            byte[] data = Base64.getDecoder().decode(base64);
            // An empty string decodes to zero bytes and is refused before any file is touched.
            return data.length > 0 && writeFile(path, data);
        } catch (Exception e) {
            logger.error("Cannot decode base64 to " + path + ": " + e);
            return false;
        }
    }

    /** Standard base64 of the file bytes, no line breaks; null if missing or unreadable. */
    public static String encodeFileToBase64Binary(String path) {
        try {
            // The whole file is held in memory and grows by about a third as text; for example, a
            // 3,000-byte file gives 4,000 characters.
            return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
        } catch (Exception e) {
            logger.error("Cannot read file " + path + ": " + e);
            return null;
        }
    }

    /** true iff the file is a zip holding [Content_Types].xml; a non-zip throws. */
    public static boolean isFileOOXML(String path) throws IOException {
        // Any zip with that entry passes, so this checks only the zip layout; try-with-resources
        // closes the zip on both outcomes.
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getEntry("[Content_Types].xml") != null;
        }
    }

    /** Writes the image as a one-page PDF sized to it; null on success, else a message. */
    public static String image2Pdf(String imagePath, String pdfPath) {
        Document document = null;
        try (FileOutputStream out = new FileOutputStream(pdfPath)) {
            Image image = Image.getInstance(imagePath);
            image.setAbsolutePosition(0, 0);
            // The page size equals the image size, margins are zero and position 0,0 is the
            // bottom-left, so the image fills the page exactly: an image reported as 600 by 800
            // gives a 600 by 800 page.
            document = new Document(new Rectangle(image.getWidth(), image.getHeight()), 0, 0, 0, 0);
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(image);
            // Closing the document before the stream lets the writer flush the PDF into the
            // still-open stream; the try then closes the stream.
            document.close();
            return null;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // The caller tells success from failure only by null versus this text.
            return e.toString();
        }
    }

    /** One sheet: a header row, then one row per transaction in list order. */
    public static HSSFWorkbook exportReport(List<TranInfoExportBO> list) {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Giao dịch");
        HSSFCellStyle wrap = workbook.createCellStyle();
        // One style is shared by all data cells instead of a new style per cell, which keeps the
        // workbook's style count at one extra.
        wrap.setWrapText(true);
        HSSFRow header = sheet.createRow(0);
        for (int i = 0; i < REPORT_HEADERS.length; i++) {
            header.createCell(i).setCellValue(REPORT_HEADERS[i]);
        }
        int rowIndex = 1;
        // A null list throws NullPointerException here; an empty list leaves only the header row.
        for (TranInfoExportBO item : list) {
            HSSFRow row = sheet.createRow(rowIndex++);
            // The setCellValue overload is chosen by the type of index, which decides how the cell
            // is stored.
            row.createCell(0).setCellValue(item.index);
            // id goes through Objects.toString with a null default, so a missing id becomes an
            // empty cell below rather than the text "null".
            String[] values = {Objects.toString(item.id, null), item.description, item.fileNameList,
                    item.fileTypeList, item.status_message, item.device_name, item.app_name, item.created_date};
            for (int i = 0; i < values.length; i++) {
                // Null values become empty strings, so every data row has all nine cells.
                row.createCell(i + 1).setCellValue(values[i] == null ? "" : values[i]);
                row.getCell(i + 1).setCellStyle(wrap);
            }
        }
        return workbook;
    }
}
