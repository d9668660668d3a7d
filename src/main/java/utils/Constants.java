package utils;

import java.io.File;

/**
 * Paths of the program's folders and shipped files, computed once at class load from the user's
 * home folder and the operating system. Per-user data lives under APPDATA_FOLDER_PATH/MySign/
 * MySign Desktop, next to the downloaded desktop configuration; shipped files are relative to the
 * working directory.
 */
public final class Constants {
    public static final String FILE_SEPARATOR;
    public static final String APPDATA_FOLDER_PATH;
    public static final String SYSTEM_CONFIG_PATH;
    public static final String SYSTEM_CONFIG_PATH_DEFAULT;
    public static final String SYSTEM_CONFIG_FOLDER_PATH_BACKUP;
    /**
     * A file-name prefix inside the backup folder; callers append the rest of the name.
     */
    public static final String SYSTEM_CONFIG_FILE_PATH_BACKUP;
    public static final String SIGNED_FILE_FOLDER_PATH;
    public static final String SEARCH_EXPORT_FOLDER_PATH;
    public static final String ADD_TRUSTED_SSL_RESULT_PATH;
    public static final String FILE_CERT_SSL_PATH;
    public static final String EXAMPLE_PDF_FILE_PATH;

    static {
        FILE_SEPARATOR = File.separator;
        String home = System.getProperty("user.home");
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.contains("mac") || osName.contains("darwin")) {
            APPDATA_FOLDER_PATH = home + FILE_SEPARATOR + "Library" + FILE_SEPARATOR + "Application Support";
        } else if (osName.contains("win")) {
            String appData = System.getenv("APPDATA");
            APPDATA_FOLDER_PATH = appData != null ? appData : home;
        } else {
            APPDATA_FOLDER_PATH = home + FILE_SEPARATOR + ".config";
        }
        String appFolder = APPDATA_FOLDER_PATH + FILE_SEPARATOR + "MySign" + FILE_SEPARATOR + "MySign Desktop";
        SYSTEM_CONFIG_PATH = appFolder + FILE_SEPARATOR + "config";
        SYSTEM_CONFIG_PATH_DEFAULT = SYSTEM_CONFIG_PATH + FILE_SEPARATOR + "config.json";
        SYSTEM_CONFIG_FOLDER_PATH_BACKUP = appFolder + FILE_SEPARATOR + "config_backup";
        SYSTEM_CONFIG_FILE_PATH_BACKUP = SYSTEM_CONFIG_FOLDER_PATH_BACKUP + FILE_SEPARATOR + "config.";
        SIGNED_FILE_FOLDER_PATH = appFolder + FILE_SEPARATOR + "signed_files";
        SEARCH_EXPORT_FOLDER_PATH = appFolder + FILE_SEPARATOR + "search_export";
        ADD_TRUSTED_SSL_RESULT_PATH = appFolder + FILE_SEPARATOR + "add_trusted_ssl_result.txt";
        FILE_CERT_SSL_PATH = "config" + FILE_SEPARATOR + "ssl.crt";
        EXAMPLE_PDF_FILE_PATH = "config" + FILE_SEPARATOR + "example.pdf";
    }

    private Constants() {
    }
}
