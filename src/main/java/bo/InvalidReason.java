/*
 * Defines a fixed set of verification failure reasons as shared constants, each pairing a status
 * code with an English and a Vietnamese message. Instances can also be read from JSON through the
 * no-argument constructor and public fields, with unknown keys ignored. Equality and hashing
 * depend on Status alone, so a reason read from JSON equals the matching constant even when its
 * message texts differ.
 */
package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InvalidReason {

    /**
     * Each constant's Status repeats its own field name, so comparing by Status picks out one
     * constant. A new constant needs a Status that no other constant uses, or equals would treat
     * the two as the same reason.
     */
    public static final InvalidReason NOT_FOUND_TRUSTED_CA_ISSSUE_CERT = new InvalidReason("NOT_FOUND_TRUSTED_CA_ISSSUE_CERT", "Not found trusted CA issue certificate", "Không tìm thấy CTS CA hợp lệ cấp CTS");
    public static final InvalidReason CERT_NULL = new InvalidReason("CERT_NULL", "Certificate Base64 is NULL", "Chứng thư số rỗng");
    public static final InvalidReason CERT_REVOKED_OR_SUSPENDED = new InvalidReason("CERT_REVOKED_OR_SUSPENDED", "Certificate is revoked or suspended", "Chứng thư số bị thu hồi hay tạm ngưng");
    public static final InvalidReason CERT_UNKNOWN = new InvalidReason("CERT_UNKNOWN", "Certificate is unknown", "Trạng thái của Chứng thứ số không xác định");
    public static final InvalidReason CERT_UNKNOWN_2 = new InvalidReason("CERT_UNKNOWN_2", "Certificate is unknown 2", "Trạng thái của Chứng thứ số không xác định 2");
    public static final InvalidReason CHECK_OCSP_ERROR = new InvalidReason("CHECK_OCSP_ERROR", "Check OCSP ERROR", "Kiểm tra Trạng thái của Chứng thứ số có lỗi");
    public static final InvalidReason CERT_BASE64_INVALID = new InvalidReason("CERT_BASE64_INVALID", "Certificate Base64 is invalid", "Chứng thư số không hợp lệ");
    public static final InvalidReason FILE_VERIFY_INVALID = new InvalidReason("FILE_VERIFY_INVALID", "The file to be verified is invalid", "File cần xác thực không hợp lệ");
    public static final InvalidReason FILE_NOT_FOUND_SIGNATURE = new InvalidReason("FILE_NOT_FOUND_SIGNATURE", "The file has no signatures found", "File đã được chọn không tìm thấy chữ ký số");
    public static final InvalidReason FILE_HAS_INVALID_SIGNATURE = new InvalidReason("FILE_HAS_INVALID_SIGNATURE", "The selected file has an invalid digital signature.", "File đã được chọn có chữ ký số không hợp lệ.");
    public static final InvalidReason FILE_HAS_INVALID_CERTIFICATE = new InvalidReason("FILE_HAS_INVALID_CERTIFICATE", "The file contains an invalid digital certificate.", "File chứa chứng thư số không hợp lệ.");
    public static final InvalidReason VERIFY_FILE_ERROR = new InvalidReason("VERIFY_FILE_ERROR", "There was an error during file validation", "Có lỗi trong quá trình xác thực file");
    public static final InvalidReason SIGNATURE_MODIFIED = new InvalidReason("SIGNATURE_MODIFIED", "Invalid signature or document changed from the time of signing", "Chữ ký không hợp lệ hoặc tài liệu bị thay đổi từ thời điểm ký");

    public static final InvalidReason CERT_EXPIRATION_INVALID = new InvalidReason("CERT_EXPIRATION_INVALID", "Certificate expiration date is invalid", "Thời hạn Chứng thư số không hợp lệ");
    /**
     * Its Status differs from CERT_EXPIRATION_INVALID, so the two never compare equal, even though
     * both describe an expiry problem.
     */
    public static final InvalidReason CERT_EXPIRATION_INVALID_BUT_VALID_IN_SIGNING_TIME = new InvalidReason("CERT_EXPIRATION_INVALID_BUT_VALID_IN_SIGNING_TIME", "Certificate expiration date has expired", "Thời hạn Chứng thư số đã hết hạn");
    
    public static final InvalidReason CERT_NOT_OCSP_INFO = new InvalidReason("CERT_NOT_OCSP_INFO", "Certificates do not support status checks using OCSP", "Chứng thư số không hỗ trợ kiểm tra trạng thái bằng OCSP");

    public static final InvalidReason CERT_SIGNATURE_INVALID = new InvalidReason("CERT_SIGNATURE_INVALID", "The digital certificate signed by the CA is invalid", "Chứng thư số có chữ ký của CA không hợp lệ");
    public static final InvalidReason CERT_CHAIN_INVALID = new InvalidReason("CERT_CHAIN_INVALID", "Invalid certificate chain", "Chuỗi chứng thư số không hợp lệ");

    public static final InvalidReason CA_NOT_VERIFY_CERT = new InvalidReason("CA_NOT_VERIFY_CERT", "CA certificate can not verify user", "Chứng thư số CA không xác thực được chứng thư số");
    public static final InvalidReason CERT_VERITY_ERROR = new InvalidReason("CERT_VERITY_ERROR", "Certificate authentication failed", "Xác thực chứng thư số không thành công");

    /**
     * Jackson matches these fields by their exact capitalised names, so the JSON keys are
     * "Status", "ReasonEnLang" and "ReasonVnLang".
     */
    public String Status;
    public String ReasonEnLang;
    public String ReasonVnLang;

    /**
     * Leaves all three fields null so that Jackson can fill them one by one during
     * deserialisation.
     */
    public InvalidReason() {
    }

    public InvalidReason(String status, String enLang, String vnLang) {
        Status = status;
        ReasonEnLang = enLang;
        ReasonVnLang = vnLang;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        }
        // Comparing exact classes means a subclass instance never equals an InvalidReason, even
        // when both have the same Status.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final InvalidReason other = (InvalidReason) obj;
        // Both message texts are ignored. Objects.equals also counts two null Status values as
        // equal, so two instances built with the empty constructor compare equal.
        if (!Objects.equals(this.Status, other.Status)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only Status, which keeps it consistent with equals for use in hash sets and maps.
        // For example, a null Status gives 29 * 5 + 0 = 145.
        int hash = 5;
        hash = 29 * hash + Objects.hashCode(this.Status);
        return hash;
    }
}
