/*
 * Three public text fields and no behaviour; each stays null until the parser or a caller sets it.
 */
package bo;

/**
 * The downloaded desktop configuration: latest version, its download link and the signing web
 * page address.
 */
public class MySignDesktopConfig {
    public String mysign_desktop_version_macos;
    public String mysign_desktop_link_download_macos;
    public String url_link;
}
