/*
 * Verification outcome: an overall flag, per-signature details and a list of invalidity reasons
 * kept free of duplicates.
 */
package bo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyFileResult {
    public boolean isValid = false;
    public List<VerifySignatureBO> verifySignatureBOList = new ArrayList<>();
    public List<InvalidReason> invalidReasonList = new ArrayList<>();

    /**
     * Adds a reason once: null and a reason already listed are skipped.
     */
    public void addReason(InvalidReason reason) {
        // contains compares with InvalidReason's equals, so that method decides what counts as
        // already listed.
        if (reason != null && !invalidReasonList.contains(reason)) {
            invalidReasonList.add(reason);
        }
    }
}
