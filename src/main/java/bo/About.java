package bo;

public class About {
    public String version;
    public String author;
    public String company;
    public String email;

    public About(String version, String author, String company, String email) {
        this.version = version;
        this.author = author;
        this.company = company;
        this.email = email;
    }
}
