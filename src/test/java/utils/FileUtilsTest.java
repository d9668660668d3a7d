/*
 * Exercises the static FileUtils helpers through their return values. Most helpers report failure
 * with false or null, but the OOXML check lets a ZipException escape. Every file goes under a
 * per-test temporary folder, so the tests share no state and can run in any order.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.MySign.TranInfoExportBO;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File writing rules, base64 and format checks, image conversion and the search report. */
class FileUtilsTest {
    /**
     * JUnit fills this with a new empty folder before each test and deletes it afterwards, so a
     * path such as missing never exists when a test starts.
     */
    @TempDir
    Path dir;

    @Test
    void tempPathsAreFreshAndNotCreated() {
        String first = FileUtils.generateTempFile();
        // Two calls in a row must give different names. The path is only a name: the file itself
        // is not created.
        assertNotEquals(first, FileUtils.generateTempFile());
        assertFalse(new File(first).exists());
        // Comparing absolute forms keeps a relative or differently written java.io.tmpdir from
        // failing the check. The name lies directly in that folder.
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile(), new File(first).getAbsoluteFile().getParentFile());
    }

    @Test
    void writeReadCopyCreateFoldersAndReplace() {
        // Neither a nor b exists yet, so the first write must create the parent folders.
        String file = dir.resolve("a/b/config.json").toString();
        assertTrue(FileUtils.writeFile(file, "cấu hình"));
        // A second write to the same path replaces the content rather than appending to it, as the
        // read-back shows.
        assertTrue(FileUtils.writeFile(file, "mới"));
        assertEquals("mới", FileUtils.readFile(file));
        // The cast picks the String overload of writeFile. Null content is refused with false, not
        // with an exception.
        assertFalse(FileUtils.writeFile(file, (String) null));
        assertNull(FileUtils.readFile(dir.resolve("missing").toString()));

        String copy = dir.resolve("c/d/copy.json").toString();
        // The copy target already holds other text, so the next copy must overwrite it.
        assertTrue(FileUtils.writeFile(copy, "old"));
        assertTrue(FileUtils.copyFile(file, copy));
        assertEquals("mới", FileUtils.readFile(copy));
        // A source that does not exist gives false rather than throwing.
        assertFalse(FileUtils.copyFile(dir.resolve("missing").toString(), copy));

        String folder = dir.resolve("e/f").toString();
        assertFalse(FileUtils.checkFolderExist(folder));
        assertTrue(FileUtils.checkExistOrCreateFolder(folder));
        // Calling it again on a folder that now exists still gives true.
        assertTrue(FileUtils.checkExistOrCreateFolder(folder));
        assertTrue(FileUtils.checkFolderExist(folder));
        // Only folders count: an existing regular file gives false.
        assertFalse(FileUtils.checkFolderExist(file));
    }

    @Test
    void base64ToAndFromFiles() {
        String file = dir.resolve("x.bin").toString();
        // Malformed, empty and null input all give false, and no file is left behind, as the next
        // assertion checks.
        assertFalse(FileUtils.decodeBase64BinaryToFile("not base64!", file));
        assertFalse(FileUtils.decodeBase64BinaryToFile("", file));
        assertFalse(FileUtils.decodeBase64BinaryToFile(null, file));
        assertFalse(new File(file).exists());
        assertTrue(FileUtils.decodeBase64BinaryToFile("AAEC/w==", file));
        // Encoding the decoded file gives back the same padded text, so both directions use the
        // standard base64 alphabet with padding.
        assertEquals("AAEC/w==", FileUtils.encodeFileToBase64Binary(file));
        assertNull(FileUtils.encodeFileToBase64Binary(dir.resolve("missing").toString()));
    }

    @Test
    void ooxmlNeedsAZipWithContentTypes() throws Exception {
        String text = dir.resolve("t.docx").toString();
        FileUtils.writeFile(text, "plain text");
        // A file that is not a zip at all does not give false: the ZipException from reading it
        // reaches the caller.
        assertThrows(ZipException.class, () -> FileUtils.isFileOOXML(text));
        String zip = dir.resolve("z.docx").toString();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("word/document.xml"));
        }
        // A valid zip whose only entry is word/document.xml still gives false, because it lacks
        // the [Content_Types].xml part that OOXML packages carry.
        assertFalse(FileUtils.isFileOOXML(zip));
    }

    @Test
    void image2PdfReportsFailureAsText() {
        String text = dir.resolve("t.png").toString();
        FileUtils.writeFile(text, "not an image");
        // Converting a file that is not an image does not throw; the result is non-null.
        assertNotNull(FileUtils.image2Pdf(text, dir.resolve("out.pdf").toString()));
    }

    @Test
    void exportReportHasHeaderThenOneRowPerTransaction() {
        TranInfoExportBO first = new TranInfoExportBO();
        first.index = 1;
        first.id = "tx-1";
        first.fileNameList = "1. a.pdf\n2. b.xml";
        TranInfoExportBO second = new TranInfoExportBO();
        second.index = 2;
        second.created_date = "01-02-2025 10:00:00";
        HSSFSheet sheet = FileUtils.exportReport(List.of(first, second)).getSheetAt(0);
        // getLastRowNum is zero-based, so 2 means three rows: the header plus one row per
        // transaction.
        assertEquals(2, sheet.getLastRowNum());
        assertEquals("STT", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals(1, sheet.getRow(1).getCell(0).getNumericCellValue());
        assertEquals("tx-1", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("1. a.pdf\n2. b.xml", sheet.getRow(1).getCell(3).getStringCellValue());
        // The file-list cell wraps its text, so each entry of the list shows on a line of its own.
        assertTrue(sheet.getRow(1).getCell(3).getCellStyle().getWrapText());
        // A null id is written as an empty string cell, not left out, so this cell exists.
        assertEquals("", sheet.getRow(2).getCell(1).getStringCellValue());
        // Column 8 carries created_date unchanged, as text.
        assertEquals("01-02-2025 10:00:00", sheet.getRow(2).getCell(8).getStringCellValue());
    }
}
