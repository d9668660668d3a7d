package bo.CloudCA;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentBO {
    public int id;
    /** Base64 document name. */
    public String name;

    public DocumentBO(int id, String nameBase64) {
        this.id = id;
        this.name = nameBase64;
    }
}
