/*
 * Defines a fixed catalogue of outcome codes. Each entry pairs a machine-readable errorCode with a
 * human-readable errorDesc and is held as a shared static instance of the same class that carries
 * those two strings. Callers pick a constant by reference. The Jackson annotation and the
 * no-argument constructor also let an instance be read back from JSON, where the two public fields
 * map to properties of the same names. The class has no methods beyond its constructors, so every
 * entry is behaviourally identical and differs only in its two strings.
 */
package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * With ignoreUnknown set, Jackson skips JSON properties other than errorCode and errorDesc when
 * reading an ObjectError instead of failing on them. A payload such as
 * {"errorCode":"PIN_INVALID","errorDesc":"x","extra":1} still maps. A property missing from the
 * JSON simply leaves that field null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectError {

    /**
     * Every constant is built once when the class initialises, and its errorCode repeats its own
     * field name. For example, PROCESS_ERROR carries errorCode "PROCESS_ERROR". The class keeps
     * Object's reference equality, so an instance parsed from JSON is never == or equals to the
     * constant even when both fields match. Code that branches on an outcome therefore has to
     * compare errorCode strings.
     */
    public static final ObjectError PROCESS_ERROR = new ObjectError("PROCESS_ERROR", "Có lỗi xảy ra");
    public static final ObjectError REQUEST_NULL = new ObjectError("REQUEST_NULL", "Yêu cầu rỗng");
    public static final ObjectError GET_SESSION_ID_FAILER = new ObjectError("GET_SESSION_ID_FAILER", "Lấy mã SessionID không thành công");
    /**
     * Session handling has three separate codes: one for failing to obtain the SessionID, one for
     * a failed check, and one for a SessionID that was checked and did not match.
     */
    public static final ObjectError CHECK_SESSION_ID_FAILER = new ObjectError("CHECK_SESSION_ID_FAILER", "Kiểm tra mã SessionID không thành công");
    public static final ObjectError SESSION_ID_INVALID = new ObjectError("SESSION_ID_INVALID", "Mã SessionID không đúng");
    /**
     * File selection distinguishes nothing chosen (NON_SELECT_FILE), a failed selection
     * (SELECT_FILE_ERROR) and a chosen file that does not exist (SELECT_FILE_ERROR_NOT_EXISTS), so
     * a caller can react to each differently.
     */
    public static final ObjectError NON_SELECT_FILE = new ObjectError("NON_SELECT_FILE", "Chưa chọn file");
    public static final ObjectError SELECT_FILE_ERROR = new ObjectError("SELECT_FILE_ERROR", "Chọn file không thành công");
    public static final ObjectError SELECT_FILE_ERROR_NOT_EXISTS = new ObjectError("SELECT_FILE_ERROR_NOT_EXISTS", "File không tồn tại");
    public static final ObjectError CONVERT_FILE_ERROR = new ObjectError("CONVERT_FILE_ERROR", "Chuyển đổi file không thành công");
    /**
     * Format validity has one code per file kind: PDF here, and XML, OOXML and image below. A
     * reader of the code can tell which parser rejected the input without parsing the description.
     */
    public static final ObjectError FILE_PDF_INVALID = new ObjectError("FILE_PDF_INVALID", "File PDF không hợp lệ");
    public static final ObjectError GET_POSITION_SIGNATURE_FILE_PDF_ERROR = new ObjectError("GET_POSITION_SIGNATURE_FILE_PDF_ERROR", "Lấy vị trí chữ ký của File PDF không thành công");
    /**
     * FILE_TYPE_NULL covers an absent file type and FILE_TYPE_INVALID one that was given but not
     * accepted. The same absent-versus-malformed split recurs in the Base64 groups further down.
     */
    public static final ObjectError FILE_TYPE_NULL = new ObjectError("FILE_TYPE_NULL", "Thiếu Loại File");
    public static final ObjectError FILE_TYPE_INVALID = new ObjectError("FILE_TYPE_INVALID", "Loại File không hợp lệ");
    public static final ObjectError FILE_PDF_CONTAIN_SIGNATURE_INVALID = new ObjectError("FILE_PDF_CONTAIN_SIGNATURE_INVALID", "File PDF có chữ ký không hợp lệ");
    public static final ObjectError FILE_NOT_CONTAIN_SIGNATURE = new ObjectError("FILE_NOT_CONTAIN_SIGNATURE", "File không có chữ ký");
    public static final ObjectError VERIFY_FILE_ERROR = new ObjectError("VERIFY_FILE_ERROR", "Xác thực file có lỗi xảy ra");
    public static final ObjectError FILE_XML_INVALID = new ObjectError("FILE_XML_INVALID", "File XML không hợp lệ");
    public static final ObjectError FILE_OOXML_INVALID = new ObjectError("FILE_OOXML_INVALID", "File OOXML không hợp lệ");
    public static final ObjectError FILE_IMAGE_INVALID = new ObjectError("FILE_IMAGE_INVALID", "File ảnh không hợp lệ");


    /**
     * Certificate codes separate the stages: nothing selected, selection failed, reading the
     * certificate or its chain failed, a missing serial number, and the certificate or chain
     * judged invalid.
     */
    public static final ObjectError NON_SELECT_CERT = new ObjectError("NON_SELECT_CERT", "Chưa chọn Chứng thư số");
    public static final ObjectError SELECT_CERT_ERROR = new ObjectError("SELECT_CERT_ERROR", "Chọn Chứng thư số không thành công");
    public static final ObjectError GET_CERT_FAILER = new ObjectError("GET_CERT_FAILER", "Lấy thông tin Chứng thư số không thành công");
    public static final ObjectError GET_CERT_CHAIN_FAILER = new ObjectError("GET_CERT_CHAIN_FAILER", "Lấy thông tin chuỗi Chứng thư số không thành công");
    public static final ObjectError SERIAL_NUMBER_CERT_NULL = new ObjectError("SERIAL_NUMBER_CERT_NULL", "Thiếu thông tin Serial number của Chứng thư số");
    public static final ObjectError CERT_INVALID = new ObjectError("CERT_INVALID", "Chứng thư số không hợp lệ");
    public static final ObjectError CERT_CHAIN_INVALID = new ObjectError("CERT_CHAIN_INVALID", "Không tìm thấy Chứng thư số CA cấp chứng thư số ký");

    /**
     * This is the only code about the hash algorithm itself, as distinct from the hash value codes
     * in the Base64 group.
     */
    public static final ObjectError HASH_ALG_INVALID = new ObjectError("HASH_ALG_INVALID", "Hash Algorith không hợp lệ");

    /**
     * Signing-device outcomes get distinct codes, so a caller can tell a user cancellation, a
     * wrong PIN, a locked device, a failed PIN check, a certificate without a matching private
     * key, failed token access and a removed device apart.
     */
    public static final ObjectError USER_CANCLE_SIGN = new ObjectError("USER_CANCLE_SIGN", "Người dùng hủy ký số");
    public static final ObjectError PIN_INVALID = new ObjectError("PIN_INVALID", "Mã PIN không chính xác");
    public static final ObjectError USB_LOCKED = new ObjectError("USB_LOCKED", "Thiết bị đã bị khóa do nhập sai mã PIN nhiều lần, liên hệ nhà cung cấp để mở khóa thiết bị");
    public static final ObjectError SIGN_ERROR = new ObjectError("SIGN_ERROR", "Ký không thành công");
    public static final ObjectError CHECK_PIN_ERROR = new ObjectError("CHECK_PIN_ERROR", "Kiểm tra mã PIN có lỗi xảy ra");
    public static final ObjectError CERT_NOT_KEY_PAIR = new ObjectError("CERT_NOT_KEY_PAIR", "Chứng thư số không hợp lệ - Không có khóa bí mật (Private Key) tương ứng!");
    public static final ObjectError GET_KEY_TOKEN_ERROR = new ObjectError("GET_KEY_TOKEN_ERROR", "Truy cập Token không thành công");
    public static final ObjectError TOKEN_HAS_BEEN_REMOVED = new ObjectError("TOKEN_HAS_BEEN_REMOVED", "Không tìm thấy thiết bị ký, vui lòng kiểm tra kết nối đến thiết bị!");

    /**
     * The hash, data and file groups follow a parallel naming pattern. Each has a _NULL code for
     * absent Base64 input, an _INVALID code for input that is present but unusable, and a
     * SIGN_..._ERROR code for a failed signing step. An example is HASH_BASE64_NULL,
     * HASH_BASE64_INVALID and SIGN_HASH_BASE64_ERROR.
     */
    public static final ObjectError SIGN_HASH_BASE64_ERROR = new ObjectError("SIGN_HASH_BASE64_ERROR", "Ký mã Hash không thành công");
    public static final ObjectError HASH_BASE64_INVALID = new ObjectError("HASH_BASE64_INVALID", "Hash Base64 không hợp lệ");
    public static final ObjectError HASH_BASE64_NULL = new ObjectError("HASH_BASE64_NULL", "Thiếu Hash Base64");
    public static final ObjectError SIGN_HASH_BASE64_MYSIGN_ERROR = new ObjectError("SIGN_HASH_BASE64_MYSIGN_ERROR", "Xác thực trên ứng dụng MySign không thành công");

    public static final ObjectError SIGN_DATA_BASE64_ERROR = new ObjectError("SIGN_DATA_BASE64_ERROR", "Ký Data không thành công");
    public static final ObjectError DATA_BASE64_INVALID = new ObjectError("DATA_BASE64_INVALID", "Data Base64 không hợp lệ");
    public static final ObjectError DATA_BASE64_NULL = new ObjectError("DATA_BASE64_NULL", "Thiếu Data Base64");
    /**
     * Verification of signed data has three levels: a general verification error, a CMS structure
     * judged invalid, and a verification that ran but was not valid.
     */
    public static final ObjectError VERIFY_DATA_BASE64_ERROR = new ObjectError("VERIFY_DATA_BASE64_ERROR", "Xác thực Data không thành công");
    public static final ObjectError VERIFY_DATA_CMS_INVALID = new ObjectError("VERIFY_DATA_CMS_INVALID", "CMS Không hợp lệ");
    public static final ObjectError VERIFY_DATA_INVALID = new ObjectError("VERIFY_DATA_INVALID", "Xác thực không hợp lệ");

    public static final ObjectError FILE_BASE64_INVALID = new ObjectError("FILE_BASE64_INVALID", "File Base64 không hợp lệ");
    public static final ObjectError FILE_BASE64_NULL = new ObjectError("FILE_BASE64_NULL", "Thiếu File Base64");
    /**
     * Saving decoded Base64 content has its own code, separate from FILE_BASE64_INVALID, so a
     * failure to write to storage is not reported as bad input.
     */
    public static final ObjectError FILE_BASE64_WRITE_FILE_ERROR = new ObjectError("FILE_BASE64_WRITE_FILE_ERROR", "Lưu File Base64 lỗi");
    public static final ObjectError SIGN_FILE_BASE64_ERROR = new ObjectError("SIGN_FILE_BASE64_ERROR", "Ký file không thành công");
    public static final ObjectError CREATE_HASH_ERROR = new ObjectError("CREATE_HASH_ERROR", "Tạo mã Hash không thành công");
    public static final ObjectError FILE_INFO_LIST_NULL = new ObjectError("FILE_INFO_LIST_NULL", "Thiếu File Info List");
    public static final ObjectError FILE_INFO_LIST_INVALID = new ObjectError("FILE_INFO_LIST_INVALID", "File Info List không hợp lệ");
    /**
     * Signature templates separate an identifier that is malformed from one that is well formed
     * but not found.
     */
    public static final ObjectError ID_TEMPLATE_INVALID = new ObjectError("ID_TEMPLATE_INVALID", "Mẫu chữ ký không hợp lệ");
    public static final ObjectError ID_TEMPLATE_NOT_FOUND = new ObjectError("ID_TEMPLATE_NOT_FOUND", "Không tìm thấy Mẫu chữ ký");
    public static final ObjectError CONFIG_PLUGIN_ERROR = new ObjectError("CONFIG_PLUGIN_ERROR", "Cấu hình không thành công");
    /**
     * Not every entry is a failure. CONFIG_PLUGIN_SUCCESS and
     * SELECT_CONFIG_DISPLAY_SIGN_TEMPLATE_SUCCESS describe success, so receiving an ObjectError
     * does not by itself mean something went wrong, and the code has to be checked.
     */
    public static final ObjectError CONFIG_PLUGIN_SUCCESS = new ObjectError("CONFIG_PLUGIN_SUCCESS", "Cấu hình thành công");
    public static final ObjectError SELECT_CONFIG_DISPLAY_SIGN_TEMPLATE_ERROR = new ObjectError("SELECT_CONFIG_DISPLAY_SIGN_TEMPLATE_ERROR", "Chọn mẫu chữ ký không thành công");
    public static final ObjectError SELECT_CONFIG_DISPLAY_SIGN_TEMPLATE_SUCCESS = new ObjectError("SELECT_CONFIG_DISPLAY_SIGN_TEMPLATE_SUCCESS", "Chọn mẫu chữ ký thành công");
    /**
     * This is the only code here about the page chosen for signing.
     */
    public static final ObjectError ERROR_PAGE_NUMBER_INVALID = new ObjectError("ERROR_PAGE_NUMBER_INVALID", "Số trang ký không hợp lệ");
    /**
     * MYSIGN_LOGIN_ERROR is the general login failure. The MYSIGN_LOGIN_ERROR_ variants further
     * down name more specific login outcomes.
     */
    public static final ObjectError MYSIGN_LOGIN_ERROR = new ObjectError("MYSIGN_LOGIN_ERROR", "Login MySign không thành công");
    public static final ObjectError REFRESH_LOGIN_TOKEN_ERROR = new ObjectError("REFRESH_LOGIN_TOKEN_ERROR", "Refresh login token không thành công");
    public static final ObjectError USER_ID_INVALID = new ObjectError("USER_ID_INVALID", "Mã UserID không đúng định dạng");
    /**
     * NOT_FOUND_CERT is for an account that returns no certificate. GET_CREDENTIALS_LIST_ERROR is
     * for a failed attempt to fetch the list at all.
     */
    public static final ObjectError GET_CREDENTIALS_LIST_ERROR = new ObjectError("GET_CREDENTIALS_LIST_ERROR", "Lấy danh sách khóa không thành công");
    public static final ObjectError NOT_FOUND_CERT = new ObjectError("NOT_FOUND_CERT", "Tài khoản không có chứng thư số");
    public static final ObjectError CONFIG_SYSTEM_JSON_INVALID = new ObjectError("CONFIG_SYSTEM_JSON_INVALID", "Thông tin cấu hình không hợp lệ");
    public static final ObjectError SAVE_CONFIG_SYSTEM_ERROR = new ObjectError("SAVE_CONFIG_SYSTEM_ERROR", "Thông tin cấu hình không hợp lệ");
    public static final ObjectError CREDENTIAL_ID_INVALID = new ObjectError("CREDENTIAL_ID_INVALID", "Chứng thư số đã chọn không đúng định dạng");
    public static final ObjectError FILE_INFO_LIST_JSON_INVALID = new ObjectError("FILE_INFO_LIST_JSON_INVALID", "Thông tin các file không hợp lệ");
    /**
     * FILE_INFO_LIST_JSON_EMPTY lets a parsed but empty file list be reported apart from JSON that
     * could not be parsed.
     */
    public static final ObjectError FILE_INFO_LIST_JSON_EMPTY = new ObjectError("FILE_INFO_LIST_JSON_EMPTY", "Danh sách file rỗng");

    /**
     * Password codes separate a bad format (the first three, split by which password field) from
     * an old password that was well formed but wrong.
     */
    public static final ObjectError PASSWORD_INVALID = new ObjectError("PASSWORD_INVALID", "Mật khẩu không đúng định dạng");
    public static final ObjectError PASSWORD_NEW_INVALID = new ObjectError("PASSWORD_NEW_INVALID", "Mật khẩu mới không đúng định dạng");
    public static final ObjectError PASSWORD_OLD_INVALID = new ObjectError("PASSWORD_OLD_INVALID", "Mật khẩu hiện tại không đúng định dạng");
    public static final ObjectError PASSWORD_OLD_WRONG = new ObjectError("PASSWORD_OLD_WRONG", "Mật khẩu hiện tại không đúng");


    /**
     * Captcha and display-data checks each have a single code.
     */
    public static final ObjectError CAPTCHA_INVALID = new ObjectError("CAPTCHA_INVALID", "Mã xác nhận không đúng!");
    public static final ObjectError DATA_DISPLAY_INVALID = new ObjectError("DATA_DISPLAY_INVALID", "Data display không đúng!");
    /**
     * These login variants cover an unknown account, empty input, a wrong user and password pair,
     * a disabled or locked account, a device-count limit, and a failed user-info lookup after
     * login.
     */
    public static final ObjectError MYSIGN_LOGIN_ERROR_USER_NOT_EXIST = new ObjectError("MYSIGN_LOGIN_ERROR_USER_NOT_EXIST", "Tài khoản không đúng");
    public static final ObjectError MYSIGN_LOGIN_ERROR_INPUT_EMPTY = new ObjectError("MYSIGN_LOGIN_ERROR_INPUT_EMPTY", "Thiếu thông tin");
    public static final ObjectError MYSIGN_LOGIN_ERROR_USER_PASS_INVALID = new ObjectError("MYSIGN_LOGIN_ERROR_USER_PASS_INVALID", "Tài khoản hoặc mật khẩu không chính xác");
    public static final ObjectError MYSIGN_LOGIN_ERROR_USER_DISABLE = new ObjectError("MYSIGN_LOGIN_ERROR_USER_DISABLE", "Tài khoản bị dừng hoạt động");
    public static final ObjectError MYSIGN_LOGIN_ERROR_USER_LOCKED = new ObjectError("MYSIGN_LOGIN_ERROR_USER_LOCKED", "Tài khoản bị khóa");
    public static final ObjectError MYSIGN_LOGIN_ERROR_LIMITED_DEVICE = new ObjectError("MYSIGN_LOGIN_ERROR_LIMITED_DEVICE", "Vượt quá số lượng thiết bị đăng ký");
    public static final ObjectError MYSIGN_LOGIN_GET_USER_INFO_ERROR = new ObjectError("MYSIGN_LOGIN_GET_USER_INFO_ERROR", "Lấy thông tin tài khoản không thành công");

    /**
     * These codes sit alongside the generic OTP_ and PASSWORD_ codes further down and in the group
     * above, so the same situation can appear under either prefix depending on which constant a
     * caller returns.
     */
    public static final ObjectError MYSIGN_ERROR_NEW_PASS_USED = new ObjectError("MYSIGN_ERROR_NEW_PASS_USED", "Mật khẩu cũ đã bị sử dụng");
    public static final ObjectError MYSIGN_ERROR_OLD_PASS_WRONG = new ObjectError("MYSIGN_ERROR_OLD_PASS_WRONG", "Mật khẩu cũ không đúng");
    public static final ObjectError MYSIGN_ERROR_OTP_EXPIRED = new ObjectError("MYSIGN_ERROR_OTP_EXPIRED", "Mã OTP hết hạn");
    public static final ObjectError MYSIGN_ERROR_OTP_WRONG = new ObjectError("MYSIGN_ERROR_OTP_WRONG", "Mã OTP không đúng");
    public static final ObjectError MYSIGN_ERROR_SSO_EXCEPTION = new ObjectError("MYSIGN_ERROR_SSO_EXCEPTION", "Hệ thống SSO có lỗi");

    /**
     * The descriptions from here through REFRESH_TOKEN_INVALID are in English, while most others
     * are in Vietnamese. Any screen that shows errorDesc directly will mix languages depending on
     * which code it receives.
     */
    public static final ObjectError SESSION_EXPIRED = new ObjectError("SESSION_EXPIRED", "The session has been expired");
    public static final ObjectError ACCESS_TOKEN_INVALID = new ObjectError("ACCESS_TOKEN_INVALID", "Access token invalid");
    public static final ObjectError SEARCH_STATUS_INVALID = new ObjectError("SEARCH_STATUS_INVALID", "Search status invalid");
    public static final ObjectError SEARCH_AGENCY_INVALID = new ObjectError("SEARCH_AGENCY_INVALID", "Search agency invalid");
    public static final ObjectError SEARCH_FILE_TYPE_INVALID = new ObjectError("SEARCH_FILE_TYPE_INVALID", "Search file type invalid");
    /**
     * Search validation has one code per rejected parameter: status, agency, file type, both date
     * bounds and page size. A caller can point at the exact field from the code alone.
     */
    public static final ObjectError DATE_FROM_INVALID = new ObjectError("DATE_FROM_INVALID", "Date from type invalid");
    public static final ObjectError DATE_TO_INVALID = new ObjectError("DATE_TO_INVALID", "Date to invalid");
    public static final ObjectError SEARCH_SIZE_INVALID = new ObjectError("SEARCH_SIZE_INVALID", "Search size invalid");
    public static final ObjectError REFRESH_TOKEN_INVALID = new ObjectError("REFRESH_TOKEN_INVALID", "Refresh token invalid");
    public static final ObjectError CHANGE_PASS_ERROR = new ObjectError("CHANGE_PASS_ERROR", "Đổi mật khẩu không thành công");
    public static final ObjectError SEND_OTP_FOR_RESET_PASS_ERROR = new ObjectError("SEND_OTP_FOR_RESET_PASS_ERROR", "Lấy mã OTP không thành công");

    /**
     * OTP_CURRENT_VALID is for an OTP that is still within its validity. OTP_INVALID and
     * OTP_EXPIRED cover rejected OTPs. Compare codes rather than descriptions to tell these states
     * apart.
     */
    public static final ObjectError OTP_INVALID = new ObjectError("OTP_INVALID", "Mã OTP không đúng!");
    public static final ObjectError OTP_EXPIRED = new ObjectError("OTP_EXPIRED", "Mã OTP không đúng!");
    public static final ObjectError OTP_CURRENT_VALID = new ObjectError("OTP_CURRENT_VALID", "Mã OTP vẫn còn hợp lệ!");
    public static final ObjectError USER_NAME_NOT_EXIST = new ObjectError("USER_NAME_NOT_EXIST", "Tài khoản không đúng!");
    /**
     * Report and transaction-search codes cover the report type, the two size parameters, export,
     * the agency list lookup, the search itself and fetching signed-file details.
     */
    public static final ObjectError SIGN_REPORT_TYPE_INVALID = new ObjectError("SIGN_REPORT_TYPE_INVALID", "Loại báo cáo không hợp lệ");
    public static final ObjectError REPORT_SIZE_INVALID = new ObjectError("REPORT_SIZE_INVALID", "Report size không hợp lệ");
    public static final ObjectError REPORT_SIZE_REMOVED_INVALID = new ObjectError("REPORT_SIZE_REMOVED_INVALID", "Report size removed không hợp lệ");
    public static final ObjectError EXPORT_REPORT_TRANS_ERROR = new ObjectError("EXPORT_REPORT_TRANS_ERROR", "Xuất báo cáo giao dịch không thành công");
    public static final ObjectError GET_AGENCY_LIST_ERROR = new ObjectError("GET_AGENCY_LIST_ERROR", "Lấy danh sách môi trường ký không thành công");
    public static final ObjectError SEARCH_TRANS_ERROR = new ObjectError("SEARCH_TRANS_ERROR", "Tìm kiếm yêu cầu ký không thành công");
    public static final ObjectError GET_SIGNED_FILE_ERROR = new ObjectError("GET_SIGNED_FILE_ERROR", "Lấy thông tin file đã ký không thành công");
    /**
     * This is the last constant. Adding a new one means choosing a field name and repeating it as
     * errorCode to keep the code-equals-name pattern above.
     */
    public static final ObjectError LOGINED_OTHER_DEVICE_ERROR = new ObjectError("LOGINED_OTHER_DEVICE_ERROR", "Tài khoản đã đăng nhập từ một thiết bị khác");

    /**
     * These fields are public, non-final and read directly, and Jackson serialises them under the
     * names errorCode and errorDesc. The constants above are ordinary instances of this class, so
     * assigning to a field of one of them changes it for every holder of that shared constant.
     */
    public String errorCode;
    /**
     * errorDesc is free text shown alongside the code and often contains Vietnamese diacritics.
     * Whatever turns it into bytes must use a Unicode charset such as UTF-8, or the letters will
     * not survive.
     */
    public String errorDesc;

    /**
     * Jackson needs this constructor to create an instance before it assigns the fields from JSON.
     * An instance built this way and never filled keeps both fields null.
     */
    public ObjectError() {
    }

    /**
     * Both strings are stored exactly as passed, with no checks. Null or empty values are
     * accepted, and any code that reads errorCode later must handle them.
     */
    public ObjectError(String errorCode, String errorDesc) {
        this.errorCode = errorCode;
        this.errorDesc = errorDesc;
    }
}
