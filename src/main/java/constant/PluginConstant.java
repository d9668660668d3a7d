/*
 * Holds the application's shared constants: loopback addresses, a display date pattern,
 * notification and dialog texts (the dialogs mostly in Vietnamese), and settings field names. It
 * also holds the remote and local locations of a downloaded configuration file and two sets of
 * small integer codes, one for PDF checks and one for signing provider types. Every value is a
 * compile-time constant except the local config path, which is built from Constants when this
 * class is initialized.
 */
package constant;

import utils.Constants;

public class PluginConstant {
    /**
     * Loopback in IPv4 and in fully expanded IPv6 form (::1), so a client address can be compared
     * against either.
     */
    public static final String IP_LOCALHOST = "127.0.0.1";
    public static final String REMOTE_ADDR_LOCALHOST = "0:0:0:0:0:0:0:1";
    /**
     * Uses slashes, unlike the dd-MM-yyyy pattern used by the Jackson-formatted dates in Verifier
     * and VerifySignatureBO.
     */
    public static final String FORMAT_DATE_TIME = "dd/MM/yyyy HH:mm:ss";
    public static final boolean IS_TRIAL = false;
    public static final String NOTIFY_TRIAL_VERSION = "Đây là phiên bản dùng thử! Vui lòng liên hệ nhà cung cấp để sử dụng bản chính thức! Chân thành cảm ơn!\nThis is the TRIAL version! Please contact The Supplier to use the OFFICIAL Version! Sincere Thanks!";

    public static final String APP_NAME = "MySign Desktop";
    public static final String PROCESS_NAME = "MySignDesktop";
    public static final String NOTIFY_WHEN_OPEN_APP = "Welcome to MySign Desktop";
    public static final String NOTIFY_WHEN_CLOSE_APP = "MySign Desktop has been closed. See you again!";
    public static final String NOTIFY_WHEN_OPEN_APP_TRIAL = "Welcome to TRIAL Version of MySign Desktop";
    public static final String NOTIFY_WHEN_HIDE_APP = "Click the icon to open the MySign Desktop";
    public static final String ICON_FILE = "icon.ico";

    /**
     * Field names for the HTTP and HTTPS port lists in the application settings.
     */
    public static final String APP_SETTING_FIELD_PORT_LIST = "portList";
    public static final String APP_SETTING_FIELD_PORT_HTTPS_LIST = "portHttpsList";

    public static final String LINK_MYSIGN_TO_SIGN = "https://remotesigning.acme.example/mysign/";
    public static final String MYSIGN_DESKTOP_CONFIG_URL = "http://download.acme.example/download/soft/mysign_desktop_config.txt";
    /**
     * Joins the app-data folder, two nested application folders and the file name with the
     * platform separator. It is evaluated once, at class initialization, from Constants.
     */
    public static final String MYSIGN_DESKTOP_CONFIG_PATH = Constants.APPDATA_FOLDER_PATH + Constants.FILE_SEPARATOR + "MySign" + Constants.FILE_SEPARATOR + "MySign Desktop" + Constants.FILE_SEPARATOR +"mysign_desktop_config.txt";
    /**
     * Embeds the same address as MYSIGN_DESKTOP_CONFIG_URL as literal text, so changing that URL
     * means editing this message too.
     */
    public static final String DOWNLOAD_MYSIGN_DESKTOP_CONFIG_URL_FAIL = "Hệ thống tải cấu hình sau không thành công! \n\nhttp://download.acme.example/download/soft/mysign_desktop_config.txt\n\nVui lòng kiểm tra kết nối mạng!";

    public static final String NOT_FOUND_NEW_VERSION = "Không tìm thấy phiên bản mới của phần mềm!";

    public static final String MENU_ABOUT_CONTROL_PANEL = "About";
    public static final String MENU_SHUTDOWN_PLUGIN = "Shutdown";
    public static final String AUTHOR_LABEL = "Acme Trust";
    public static final String COMPANY = "Acme";
    public static final String VERSION_TITLE_LABEL = "Version";
    public static final String VERSION_LABEL = "1.4.3";
    public static final String EMAIL = "support@acme.example";

    public static final String TITLE_MESSAGE_BOX = "MySign Desktop";
    public static final String MESSAGE_APP_START_FAIL = "Phần mềm khởi động không thành công.";
    public static final String MESSAGE_CONFIG_NOT_SUCCESS = "Cài đặt Plugin không thành công!";
    public static final String MESSAGE_START_FAIL_BY_ONE_INSTANCE_APP_RUNNING = "Phát hiện một chương trình MySign Desktop đang chạy!";
    public static final String MESSAGE_START_FAIL_BY_PORT_OPENNING = "Phát hiện một chương trìng đang sử dụng cổng kết nối của chương trình!";
    public static final String MESSAGE_CONFIRM_SHUTDOWN_PLUGIN = "Bạn muốn tắt MySign Desktop?";

    public static final String MESSAGE_NEED_INSTALL_SSL_MAC_OS = "Quý khách vui lòng nhấn OK và nhập mật khẩu vào phần mềm Terminal để \nđồng ý cài đặt tương thích với trình duyệt Safari.\nHoặc làm theo mục Cài đặt tương thích với trình duyệt Safari trong hướng \ndẫn sử dụng phần mềm!";
    /**
     * Framed with lines of # characters for display in a terminal; the constant above is the
     * dialog version of the same request.
     */
    public static final String MESSAGE_NEED_INSTALL_SSL_MAC_OS_TERMINAL =
            "#####################################################################\n# Quý khách vui lòng nhập mật khẩu vào phần mềm Terminal để \n# đồng ý cài đặt tương thích với trình duyệt Safari. \n# Hoặc làm theo mục Cài đặt tương thích với trình duyệt Safari \n# trong hướng dẫn sử dụng phần mềm! \n#####################################################################\n";
    public static final String MESSAGE_NEED_CHECK_INSTALLED_SSL_MAC_OS = "Quý khách vui lòng nhấn OK để kiểm tra tương thích với trình duyệt Safari.\nHoặc làm theo mục Kiểm tra tương thích với trình duyệt Safari trong hướng dẫn sử dụng phần mềm!";

    /**
     * PDF check results run from -1 to 4, each value distinct. The provider codes below reuse 0 to
     * 4, so values from the two sets must not be mixed.
     */
    public static final int IS_NOT_EXIST_PDF = -1;
    public static final int IS_NOT_FILE_PDF = 0;
    public static final int IS_FILE_FULL_PERMISSION_PDF = 1;
    public static final int IS_ERROR_READ_PDF = 2;
    public static final int IS_FILE_PASSWORDED_PDF = 3;
    public static final int IS_FILE_PROTECTED_PDF = 4;

    /**
     * TYPE_PROVIDER_ERROR is 0, so a provider type of 0 marks failure rather than a provider kind.
     */
    public static final int TYPE_PROVIDER_ERROR = 0;
    public static final int TYPE_PROVIDER_SUN_PKCS11 = 1;
    public static final int TYPE_PROVIDER_SUN_PKCS11_NOT_SLOD_ID = 2;
    public static final int TYPE_PROVIDER_IAIK = 3;
    public static final int TYPE_PROVIDER_SUN_MSCAPI = 4;
}
