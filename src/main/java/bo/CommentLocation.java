package bo;

/**
 * A comment box: a placement like a signature location plus the text to show in it.
 */
public class CommentLocation extends SignatureLocation {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
