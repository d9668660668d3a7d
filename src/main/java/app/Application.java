package app;

import bo.MySignDesktopConfig;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import constant.PluginConstant;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;

import os.OperatingSystem;
import os.OperatingSystemNames;

import usb.TokenManager;

import utils.Constants;
import utils.FileUtils;
import utils.GuiUtils;

/**
 * Because this class is itself a configuration bean, Spring instantiates it while starting the
 * context, and that constructor call is what builds and shows the GUI.
 */
@SpringBootApplication
@ComponentScan(basePackages = "controller")
@Import({ConnectorConfig.class, WebConfig.class})
public class Application extends JFrame {
    private static final Logger logger = LogManager.getLogger(Application.class);
    // Cleared in the constructor when AWT reports no tray support; it decides whether closing the
    // window iconifies it or asks to quit.
    private boolean isSupportedSystemTray = true;
    private TrayIcon trayIcon;
    private SystemTray tray;
    private dorkbox.systemTray.SystemTray systemTray;
    // Set to true only on the constructor's no-update path, after the tray or window is shown; the
    // update branch exits before reaching it.
    public boolean isRun = false;

    // Assigned first thing in the constructor, so getApp returns this window from then on; it is
    // null before Spring creates the bean.
    private static Application app = null;
    // Created only on the constructor's no-update path, so getTokenManager returns null until
    // then, and it stays null if startup exits for an update.
    private static TokenManager tokenManager = null;
    // Filled in by the constructor before setStartWithOs reads it.
    private static OperatingSystemNames systemOS = null;
    // Built when the class loads, before any Application exists, and used as the parent of several
    // dialogs through getFrame.
    private static LoginFrame frame = new LoginFrame();
    // Replaced by readConfig at startup and on each update check; readConfig does not return null,
    // so after the constructor's read this field is non-null.
    private MySignDesktopConfig mySignDesktopConfig;
    // id of the Terminal window that openTerminalAddTrustedSslMacOS opened
    private String trustSslMacOSID;

    public static void main(String[] args) {
        // Spring Boot defaults to headless mode, in which Swing frames cannot be created;
        // headless(false) is what lets the constructor build the window.
        new SpringApplicationBuilder(Application.class).headless(false).run(args);
    }

    public boolean isIsRun() {
        return isRun;
    }

    public void setIsRun(boolean isRun) {
        this.isRun = isRun;
    }

    public boolean findSslMacOS() {
        File logFile = new File(FileUtils.generateTempFile());
        String logFilePath = logFile.getAbsolutePath();
        logger.info("findSslMacOS_logFilePath: " + logFilePath);

        // The command appends with >>, so an old log at the temp path is emptied first; otherwise
        // earlier output could give a false match.
        if (logFile.exists()) {
            FileUtils.writeFile(logFilePath, "");
        }

        try {
            // The Finder block reads the desktop bounds so the Terminal window can be shrunk to
            // one pixel in the bottom-right corner; on a 1440x900 desktop the bounds become {1439,
            // 899, 1440, 900}. The window is closed 0.1 s later by the id captured just before.
            ProcessBuilder processBuilder = new ProcessBuilder("/usr/bin/osascript", "-e", "tell application \"Finder\"\n" +
                    "set screenSize to bounds of window of desktop\n" +
                    "set screenWidth to item 3 of screenSize\n" +
                    "set screenHeight to item 4 of screenSize\n" +
                    "end tell\n" +
                    "tell application \"Terminal\"\n" +
                    "set currentTab to do script (\"security find-certificate -c 127.0.0.1 -a >> " + logFilePath + "\")  \n" +
                    "set the bounds of window 1 to {(screenWidth -1) , (screenHeight - 1), screenWidth, screenHeight}\n" +
                    "set findSslMacOSID to id of front window\n" +
                    "delay 0.1\n" +
                    "close window id findSslMacOSID\n" +
                    "end tell");
            Process process = processBuilder.start();
            // Waits for osascript itself, which returns once its script has closed the window; the
            // log is read only after that.
            process.waitFor();
            String result = FileUtils.readFile(logFilePath);
            logger.info("findSslMacOS_result: " + result);
            if (result != null && result.indexOf("127.0.0.1") != -1) {
                logger.info("findSslMacOS_result: found");
                return true;
            }
            else {
                logger.info("findSslMacOS_result: notfound");
            }
        }
        catch (Exception ex) {
            logger.error("findSslMacOS: " + ex.getMessage(), ex);
        }
        return false;
    }

    // Runs security verify-cert on the certificate file at Constants.FILE_CERT_SSL_PATH and
    // returns true only when the output contains successful. A missing certificate file skips the
    // command and returns false.
    public boolean validateSslMacOS() {
        File certFile = new File(Constants.FILE_CERT_SSL_PATH);
        if (certFile.exists()) {
            String certFilePath = certFile.getAbsolutePath();
            File logFile = new File(FileUtils.generateTempFile());
            String logFilePath = logFile.getAbsolutePath();
            logger.info("validateSsl_certFilePath: " + certFilePath);
            logger.info("validateSsl_logFilePath: " + logFilePath);

            if (logFile.exists()) {
                FileUtils.writeFile(logFilePath, "");
            }
            try {
                // Uses the same one-pixel Terminal window as findSslMacOS, but keeps it open 2 s
                // before closing, which gives verify-cert time to append its result.
                ProcessBuilder processBuilder = new ProcessBuilder("/usr/bin/osascript", "-e", "tell application \"Finder\"\n" +
                        "set screenSize to bounds of window of desktop\n" +
                        "set screenWidth to item 3 of screenSize\n" +
                        "set screenHeight to item 4 of screenSize\n" +
                        "end tell\n" +
                        "tell application \"Terminal\"\n" +
                        "set currentTab to do script (\"security verify-cert -c " + certFilePath + " >> " + logFilePath + "\")  \n" +
                        "set the bounds of window 1 to {(screenWidth -1) , (screenHeight - 1), screenWidth, screenHeight}\n" +
                        "set validateSslMacOSID to id of front window\n" +
                        "delay 2\n" +
                        "close window id validateSslMacOSID\n" +
                        "end tell");
                Process process = processBuilder.start();
                process.waitFor();
                String result = FileUtils.readFile(logFilePath);
                logger.info("validateSsl_result: " + result);
                // The match is case-sensitive, so only the lowercase word successful in the log
                // counts as valid.
                if (result != null && result.indexOf("successful") != -1) {
                    logger.info("validateSsl_result: valid");
                    return true;
                }
                else {
                    logger.info("validateSsl_result: invalid");
                }
            }
            catch (Exception ex) {
                logger.error("validateSsl: " + ex.getMessage(), ex);
            }
        }
        return false;
    }


    // Opens a visible Terminal window that prints a notice and runs sudo security add-trusted-cert
    // to trust the certificate as a root in the System keychain; the user types the password
    // there. It returns true as soon as osascript has run, whether or not the sudo command later
    // succeeds, so success has to be checked with findSslMacOS and validateSslMacOS. A missing
    // certificate file returns false without opening anything.
    public boolean openTerminalAddTrustedSslMacOS() {
        File certFile = new File(Constants.FILE_CERT_SSL_PATH);
        if (certFile.exists()) {
            String certFilePath = certFile.getAbsolutePath();
            File logFile = new File(FileUtils.generateTempFile());
            String logFilePath = logFile.getAbsolutePath();
            logger.info("openTerminalAddTrustedSslMacOS_certFilePath: " + certFilePath);
            logger.info("openTerminalAddTrustedSslMacOS_logFilePath: " + logFilePath);

            if (logFile.exists()) {
                FileUtils.writeFile(logFilePath, "");
            }

            try {
                // Centres a window 1000 points wide and as tall as the desktop; on a 1440x900
                // desktop the bounds are {220, 0, 1220, 900}.
                ProcessBuilder processBuilder = new ProcessBuilder("/usr/bin/osascript", "-e", "tell application \"Finder\"\n" +
                        "set screenSize to bounds of window of desktop\n" +
                        "set screenWidth to item 3 of screenSize\n" +
                        "set screenHeight to item 4 of screenSize\n" +
                        "end tell\n" +
                        "tell application \"Terminal\"\n" +
                        "do script (\"clear\n\n\n" +
                        "#####################################################################\n" +
                        "# Quý khách vui lòng nhập mật khẩu vào phần mềm Terminal để \n" +
                        "# đồng ý cài đặt tương thích với trình duyệt Safari. \n" +
                        "# Hoặc làm theo mục Cài đặt tương thích với trình duyệt Safari \n" +
                        "# trong hướng dẫn sử dụng phần mềm! \n" +
                        "#####################################################################\n" +
                        "\n\n" +
                        "sudo security add-trusted-cert -d -r trustAsRoot -k /Library/Keychains/System.keychain " + certFilePath + " >> " + logFilePath + "\")  \n" +
                        "set the bounds of window 1 to {(screenWidth - 1000) / 2.0, 0, (screenWidth + 1000) / 2.0, screenHeight}\n" +
                        "set trustSslMacOSID to id of front window\n" +
                        "end tell");
                Process process = processBuilder.start();
                // osascript prints the script's result: the id of the window it opened
                trustSslMacOSID = new String(process.getInputStream().readAllBytes()).trim();
                // Unlike the two check methods, this script does not close its window;
                // quitTerminalAddTrustedSslMacOS does that later using the stored id.
                process.waitFor();
                String result = FileUtils.readFile(logFilePath);
                logger.info("openTerminalAddTrustedSslMacOS_result: " + result);

                return true;
            }
            catch (Exception ex) {
                logger.error("openTerminalAddTrustedSslMacOS: " + ex.getMessage(), ex);
            }
        }
        return false;
    }

    // Closes the Terminal window whose id openTerminalAddTrustedSslMacOS stored, passing the
    // script as three -e lines. The osascript exit code is not checked, so the method returns true
    // whenever the process could be started and waited for.
    public boolean quitTerminalAddTrustedSslMacOS() {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("/usr/bin/osascript", "-e", "tell app \"Terminal\"", "-e", "close window id " + trustSslMacOSID, "-e", "end tell");
            Process process = processBuilder.start();
            process.waitFor();
            return true;
        }
        catch (Exception ex) {
            logger.error("quitTerminalAddTrustedSslMacOS: " + ex.getMessage(), ex);
        }
        return false;
    }


    // Opens the install Terminal, then polls every 5 s until the certificate is both found and
    // verified, at which point it closes the window and returns true. After more than 60 s, or if
    // opening fails, it closes the window and returns false. The loop allows 59 passes, but
    // because each pass sleeps 5000 ms, the time check ends it by the thirteenth pass at the
    // latest (13 × 5000 = 65000 > 60000).
    public boolean addTrustedSslMacOS() {
        try {
            if (openTerminalAddTrustedSslMacOS()) {
                Date startTime = new Date();
                for (int i = 1; i < 60; i++) {
                    try {
                        Thread.sleep(5000);
                        // Validation runs only after the certificate is found, so the slower
                        // verify call with its 2 s window is skipped while the password has not
                        // yet been entered.
                        if (findSslMacOS()) {
                            if (validateSslMacOS()) {
                                quitTerminalAddTrustedSslMacOS();
                                return true;
                            }
                        }
                    }
                    catch (Exception e) {
                        // An error in one pass is only logged, and polling continues with the time
                        // check below.
                        logger.error("addTrustedSslMacOS: " + e.getMessage(), e);
                    }

                    Date endTime = new Date();
                    // Measured from just after the Terminal opened, so the elapsed time includes
                    // the osascript runs as well as the sleeps.
                    long diff = endTime.getTime() - startTime.getTime();
                    if (diff > 60000) {
                        quitTerminalAddTrustedSslMacOS();
                        return false;
                    }
                }
            }
        }
        catch (Exception ex) {
            logger.error("addTrustedSslMacOS: " + ex.getMessage(), ex);
        }
        quitTerminalAddTrustedSslMacOS();
        return false;
    }


    // The steps run in a fixed order. The static instance is published first, and components are
    // built before ConfigLangGui writes their labels. The OS is detected before setStartWithOs
    // reads it, and the config is downloaded before it is read and compared.
    public Application() {
        app = this;
        this.initGui();
        this.ConfigLangGui();
        // Tray support is checked after the GUI is built but before it decides whether to iconify
        // or show the window.
        if (!SystemTray.isSupported()) {
            this.isSupportedSystemTray = false;
            logger.info("SystemTray is not supported");
        }

        systemOS = OperatingSystem.getSystemOS();

        this.setStartWithOs();

        this.DownloadMySignConfig();
        this.mySignDesktopConfig = readConfig();
        // Startup continues when the remote version is missing, empty or equal to the built-in
        // 1.4.3. For example, a config naming 1.5.0 takes the else branch, shows the update prompt
        // and exits. A failed download leaves either the previous file or a default config to
        // compare.
        if (this.mySignDesktopConfig.mysign_desktop_version_macos == null || this.mySignDesktopConfig.mysign_desktop_version_macos.length() == 0 || "1.4.3".equals(this.mySignDesktopConfig.mysign_desktop_version_macos)) {
            // The frame is made visible before it is iconified, so in tray mode it starts
            // minimized rather than hidden, and the tray icon brings it back.
            this.setVisible(true);
            if (this.isSupportedSystemTray) {
                this.hideApplication();
                this.displayTrayIcon();
            }
            else {
                this.showApplication();
            }
            this.isRun = true;
            tokenManager = new TokenManager();
            // Queued on the event dispatch thread, so hideFocus runs after the events already
            // pending from the constructor's window work.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    Application.getFrame().hideFocus();
                }
            });
        }
        else {
            // The second line of the prompt depends on whether a download link is configured; only
            // with a non-blank link does OK open that link in the browser.
            String message = "Phần mềm MySign Desktop phiên bản " + this.mySignDesktopConfig.mysign_desktop_version_macos + " mới nhất đã phát hành!";
            if (this.mySignDesktopConfig.mysign_desktop_link_download_macos != null && this.mySignDesktopConfig.mysign_desktop_link_download_macos.trim().length() != 0) {
                message = message + "\nQuý khách vui nhấn OK để tải và cài đặt phần mềm!";
            }
            else {
                message = message + "\nQuý khách vui nhấn tải và cài đặt phần mềm mới này!";
            }
            int result = JOptionPane.showConfirmDialog(null, message, "Cập nhật phần mềm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result == JOptionPane.OK_OPTION && this.mySignDesktopConfig.mysign_desktop_link_download_macos != null && this.mySignDesktopConfig.mysign_desktop_link_download_macos.trim().length() != 0) {
                try {
                    Desktop.getDesktop().browse(new URL(this.mySignDesktopConfig.mysign_desktop_link_download_macos).toURI());
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                logger.info("Open link " + this.mySignDesktopConfig.mysign_desktop_link_download_macos);
            }
            // The process exits after either OK or Cancel, so a version mismatch ends startup
            // before the token manager is created.
            System.exit( 0 );
            Runtime.getRuntime().halt(0);
        }
    }

    // Installs the launchd plist so the app starts with macOS
    private void setStartWithOs() {
        // Acts only on macOS and only when the LaunchAgents plist is missing, so an existing entry
        // is not overwritten. The source plist is looked up in a config folder relative to the
        // working directory, and a missing source is only logged.
        try {
            if (systemOS != null && systemOS.equals(OperatingSystemNames.MACOS )) {
                String filePlistPath = System.getProperty("user.home") + Constants.FILE_SEPARATOR + "Library" + Constants.FILE_SEPARATOR + "LaunchAgents" + Constants.FILE_SEPARATOR + "com.mysigndesktop.launchd.plist";
                File filePlist = new File(filePlistPath);
                if (!filePlist.exists()) {
                    logger.info("filePlistPath not exist: " + filePlistPath);
                    String filePlistSrcPath = "config" + Constants.FILE_SEPARATOR + "com.mysigndesktop.launchd.plist";
                    File filePlistSrc = new File(filePlistSrcPath);
                    if (filePlistSrc.exists()) {
                        if (FileUtils.copyFile(filePlistSrcPath, filePlistPath)) {
                            logger.info("setStartWithOs success!");
                        }
                    }
                    else {
                        logger.error("filePlistSrcPath not exist: " + filePlistSrcPath);
                    }
                }
            }
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }


    // Overwrites label texts set in initComponents, so it must run after initGui has created the
    // labels.
    private void ConfigLangGui() {
        this.namePluginLabel.setText("MySign Desktop");
        this.versionTitleLabel.setText("Version");
        this.versionLabel.setText("1.4.3");
    }

    // Builds the tray icon from the bundled image and shows a welcome balloon. A null image or a
    // failed add leaves no icon, and the early return after a failed add means no listeners are
    // attached. The icon's action event and a left-button click both restore the window.
    private void displayTrayIcon() {
        if (this.isSupportedSystemTray) {
            try {
                Image icon = GuiUtils.createImage("/images/icon.png", "MySign Desktop");
                if (icon != null) {
                    this.trayIcon = new TrayIcon(icon);
                    if (this.trayIcon != null) {
                        this.trayIcon.setImageAutoSize(true);
                        this.trayIcon.setToolTip("MySign Desktop");
                        this.tray = SystemTray.getSystemTray();
                        try {
                            this.tray.add(this.trayIcon);
                        }
                        catch (AWTException e) {
                            logger.error("TrayIcon could not be added: " + e.getMessage(), e);
                            return;
                        }
                        this.trayIcon.displayMessage("MySign Desktop", "Welcome to MySign Desktop", TrayIcon.MessageType.INFO);
                        this.trayIcon.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                showApplication();
                            }
                        });
                        this.trayIcon.addMouseListener(new MouseListener() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                // Only the primary button restores the window; other clicks do
                                // nothing here.
                                if (e.getButton() == MouseEvent.BUTTON1) {
                                    showApplication();
                                }

                            }

                            @Override
                            public void mousePressed(MouseEvent e) {

                            }

                            @Override
                            public void mouseReleased(MouseEvent e) {

                            }

                            @Override
                            public void mouseEntered(MouseEvent e) {

                            }

                            @Override
                            public void mouseExited(MouseEvent e) {

                            }
                        });
                    }
                }
            }
            catch (Exception ex) {
                logger.error("displayTrayIcon ERROR: " + ex.getMessage(), ex);
            }
        }
    }

    // Removes the icon only when displayTrayIcon obtained a tray; exitApp calls it before shutting
    // down.
    private void hideTrayIcon() {
        try {
            if (this.isSupportedSystemTray && this.tray != null) {
                this.tray.remove(trayIcon);
            }
        }
        catch (Exception ex) {
            logger.error("hideTrayIcon ERROR: " + ex.getMessage(), ex);
        }
    }

    // Iconifies rather than hides the frame, so it stays in the window list and showApplication
    // can restore it with setState.
    private void hideApplication() {
        try {
            this.setState(Frame.ICONIFIED);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    // setVisible covers a frame that was never shown, and NORMAL undoes an earlier iconify.
    private void showApplication() {
        try {
            this.setVisible(true);
            this.setState(Frame.NORMAL);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }


    // Applies the look and feel and sets white dialog and panel backgrounds before any component
    // is built, so the new defaults reach them. It then replaces the EXIT_ON_CLOSE set in
    // initComponents with DO_NOTHING_ON_CLOSE, which leaves formWindowClosing to choose between
    // iconifying and the quit prompt.
    private void initGui() {
        GuiUtils.initLookAndFeel();
        UIManager um=new UIManager();
        um.put("OptionPane.background",new ColorUIResource(255,255,255));
        um.put("Panel.background",new ColorUIResource(255,255,255));

        this.initComponents();
        this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // Centres the frame on the screen using its packed size; for example, a 1440x900 screen
        // and a 600x300 frame give the position (420, 300).
        int x = (screenSize.width - this.getWidth()) / 2;
        int y = (screenSize.height - this.getHeight())/ 2;
        this.setLocation(x, y);
        Image icon = GuiUtils.createImage("/images/icon.png", "MySign Desktop");
        this.setIconImage(icon);
        this.setTitle("MySign Desktop");
        // Replaces the 1.2.0 text that initComponents writes into the version label.
        this.versionLabel.setText("1.4.3");
    }

    // Creates the widgets, wires the five action buttons to their handlers and lays them out with
    // GroupLayout. It then packs the frame to the panel's 555x260 preferred size plus the window
    // decorations.
    private void initComponents() {
        jLabel1 = new JLabel();
        jButton1 = new JButton();
        jPanel1 = new JPanel();
        namePluginLabel = new JLabel();
        versionTitleLabel = new JLabel();
        versionLabel = new JLabel();
        authorTitleLabel = new JLabel();
        authorLabel = new JLabel();
        versionTitleLabel2 = new JLabel();
        pluginIconLabel = new JLabel();
        emailTitleLabel = new JLabel();
        emailLabel = new JLabel();
        openMySignLinkBtn = new JButton();
        shutdownBtn = new JButton();
        checkUpdateVersionBtn = new JButton();
        addTrustedSslBtn = new JButton();
        checkAddTrustedSslBtn = new JButton();

        jLabel1.setText("jLabel1");

        jButton1.setText("jButton1");

        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setResizable(false);
        // Every close attempt goes through formWindowClosing, whatever the close operation is.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBackground(new Color(255,255,255));
        jPanel1.setMinimumSize(new Dimension(555, 260));
        jPanel1.setPreferredSize(new Dimension(555, 260));

        namePluginLabel.setFont(new Font("Cambria", 0, 30)); // NOI18N
        namePluginLabel.setForeground(new Color(153, 0, 153));
        namePluginLabel.setText("MySign Desktop");

        versionTitleLabel.setText("Version:");

        versionLabel.setForeground(new Color(0, 0, 255));
        versionLabel.setText("1.2.0");

        authorTitleLabel.setText("Author:");

        authorLabel.setForeground(new Color(0, 0, 255));
        authorLabel.setText("Example Vendor");

        versionTitleLabel2.setText("© 2023 Example Vendor - All rights reserved.");

        pluginIconLabel.setIcon(new ImageIcon(getClass().getResource("/images/icon_small.png"))); // NOI18N

        emailTitleLabel.setText("Email:");

        emailLabel.setForeground(new Color(0, 0, 255));
        emailLabel.setText("support@vendor.example");
        emailLabel.setToolTipText("");

        openMySignLinkBtn.setBackground(Color.red);
        openMySignLinkBtn.setForeground(new Color(255, 255, 255));
        openMySignLinkBtn.setText("Mở web ký số");
        openMySignLinkBtn.setBorderPainted(false);
        openMySignLinkBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        openMySignLinkBtn.setFocusPainted(false);
        openMySignLinkBtn.setOpaque(true);
        openMySignLinkBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openMySignLinkBtnActionPerformed(evt);
            }
        });

        shutdownBtn.setBackground(Color.red);
        shutdownBtn.setForeground(new Color(255, 255, 255));
        shutdownBtn.setText("Tắt phần mềm");
        shutdownBtn.setBorderPainted(false);
        shutdownBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        shutdownBtn.setFocusPainted(false);
        shutdownBtn.setOpaque(true);
        shutdownBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                shutdownBtnActionPerformed(evt);
            }
        });

        checkUpdateVersionBtn.setBackground(Color.red);
        checkUpdateVersionBtn.setForeground(new Color(255, 255, 255));
        checkUpdateVersionBtn.setText("Cập nhật");
        checkUpdateVersionBtn.setBorderPainted(false);
        checkUpdateVersionBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        checkUpdateVersionBtn.setFocusPainted(false);
        checkUpdateVersionBtn.setOpaque(true);
        checkUpdateVersionBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkUpdateVersionBtnActionPerformed(evt);
            }
        });

        addTrustedSslBtn.setBackground(Color.red);
        addTrustedSslBtn.setForeground(new Color(255, 255, 255));
        addTrustedSslBtn.setText("Cấu hình tương thích Safari");
        addTrustedSslBtn.setBorderPainted(false);
        addTrustedSslBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        addTrustedSslBtn.setFocusPainted(false);
        addTrustedSslBtn.setOpaque(true);
        addTrustedSslBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addTrustedSslBtnActionPerformed(evt);
            }
        });

        checkAddTrustedSslBtn.setBackground(Color.red);
        checkAddTrustedSslBtn.setForeground(new Color(255, 255, 255));
        checkAddTrustedSslBtn.setText("Kiểm tra tương thích Safari");
        checkAddTrustedSslBtn.setBorderPainted(false);
        checkAddTrustedSslBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        checkAddTrustedSslBtn.setFocusPainted(false);
        checkAddTrustedSslBtn.setOpaque(true);
        checkAddTrustedSslBtn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkAddTrustedSslBtnActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally, a 29-point left margin comes first, then the icon and title side by side,
        // then a non-resizable trailing group of three rows. The flexible gaps (up to
        // Short.MAX_VALUE) push the later buttons of each button row toward the right edge of that
        // group.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(29, 29, 29)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addComponent(pluginIconLabel)
                                                .addGap(18, 18, 18)
                                                .addComponent(namePluginLabel))
                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                                                .addGroup(jPanel1Layout.createSequentialGroup()
                                                        .addComponent(addTrustedSslBtn)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(checkAddTrustedSslBtn))
                                                .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                                                        .addComponent(checkUpdateVersionBtn)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(openMySignLinkBtn)
                                                        .addGap(62, 62, 62)
                                                        .addComponent(shutdownBtn))
                                                .addGroup(GroupLayout.Alignment.LEADING, jPanel1Layout.createSequentialGroup()
                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(authorTitleLabel)
                                                                .addComponent(emailTitleLabel))
                                                        .addGap(18, 18, 18)
                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(authorLabel)
                                                                .addComponent(emailLabel))
                                                        .addGap(46, 46, 46)
                                                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(versionTitleLabel2)
                                                                .addGroup(jPanel1Layout.createSequentialGroup()
                                                                        .addComponent(versionTitleLabel)
                                                                        .addGap(18, 18, 18)
                                                                        .addComponent(versionLabel))))))
                                .addContainerGap(36, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(pluginIconLabel)
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                                .addGap(29, 29, 29)
                                                .addComponent(namePluginLabel)))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(versionTitleLabel2)
                                        .addComponent(authorTitleLabel)
                                        .addComponent(authorLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(versionTitleLabel)
                                        .addComponent(versionLabel)
                                        .addComponent(emailTitleLabel)
                                        .addComponent(emailLabel))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(openMySignLinkBtn)
                                        .addComponent(shutdownBtn)
                                        .addComponent(checkUpdateVersionBtn))
                                .addGap(18, 18, 18)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(addTrustedSslBtn)
                                        .addComponent(checkAddTrustedSslBtn))
                                .addContainerGap(32, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        this.getContentPane().setLayout(layout);
        // The panel keeps its preferred size, and the trailing gap from zero to maximum absorbs
        // any extra frame width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        this.pack();
    }

    private JButton addTrustedSslBtn;
    private JLabel authorLabel;
    private JLabel authorTitleLabel;
    private JButton checkAddTrustedSslBtn;
    private JButton checkUpdateVersionBtn;
    private JLabel emailLabel;
    private JLabel emailTitleLabel;
    private JButton jButton1;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JLabel namePluginLabel;
    private JButton openMySignLinkBtn;
    private JLabel pluginIconLabel;
    private JButton shutdownBtn;
    private JLabel versionLabel;
    private JLabel versionTitleLabel;
    private JLabel versionTitleLabel2;



    // With a tray the window is only iconified and the app keeps running; without one, the quit
    // confirmation is the only way to close it.
    private void formWindowClosing(WindowEvent evt) {
        try {
            if (this.isSupportedSystemTray) {
                this.hideApplication();
            }
            else {
                this.exitApp();
            }
        }
        catch (Exception ex) {
            logger.error("formWindowClosing ERROR: " + ex.getMessage(), ex);
        }
    }

    private void checkUpdateVersionBtnActionPerformed(ActionEvent evt) {
        this.checkUpdateVersion(true);
    }

    // Performs the same download, read and comparison as the constructor; isShowNoNeedUpdate only
    // controls whether a message is shown when no new version is found. A differing version shows
    // the update prompt and exits the process whatever the user chooses.
    private void checkUpdateVersion(boolean isShowNoNeedUpdate) {
        this.DownloadMySignConfig();
        this.mySignDesktopConfig = readConfig();
        if (this.mySignDesktopConfig.mysign_desktop_version_macos == null || this.mySignDesktopConfig.mysign_desktop_version_macos.length() == 0 || "1.4.3".equals(this.mySignDesktopConfig.mysign_desktop_version_macos)) {
             if (isShowNoNeedUpdate) {
                 JOptionPane.showMessageDialog(Application.getFrame(), "Không tìm thấy phiên bản mới của phần mềm!", "MySign Desktop", JOptionPane.ERROR_MESSAGE,
                         new ImageIcon(getClass().getResource("/images/icon_small.png")));
             }
        }
        else {
            String message = "Phần mềm MySign Desktop phiên bản " + this.mySignDesktopConfig.mysign_desktop_version_macos + " mới nhất đã phát hành!";
            if (this.mySignDesktopConfig.mysign_desktop_link_download_macos != null && this.mySignDesktopConfig.mysign_desktop_link_download_macos.trim().length() != 0) {
                message = message + "\nQuý khách vui nhấn OK để tải và cài đặt phần mềm!";
            }
            else {
                message = message + "\nQuý khách vui nhấn tải và cài đặt phần mềm mới này!";
            }
            int result = JOptionPane.showConfirmDialog(null, message, "Cập nhật phần mềm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result == JOptionPane.OK_OPTION && this.mySignDesktopConfig.mysign_desktop_link_download_macos != null && this.mySignDesktopConfig.mysign_desktop_link_download_macos.trim().length() != 0) {
                try {
                    Desktop.getDesktop().browse(new URL(this.mySignDesktopConfig.mysign_desktop_link_download_macos).toURI());
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                logger.info("Open link " + this.mySignDesktopConfig.mysign_desktop_link_download_macos);
            }
            System.exit( 0 );
            Runtime.getRuntime().halt(0);
        }
    }

    // A network failure stops before the copy, so the previous config file stays in place for
    // readConfig to read. Failures are logged and reported in an error dialog, and nothing is
    // thrown to the caller.
    private void DownloadMySignConfig() {
        try {
            logger.info("DownloadMySignConfig...https://downloads.example/download/soft/mysign_desktop_config.txt");
            String mysign_desktop_config_path = PluginConstant.MYSIGN_DESKTOP_CONFIG_PATH;

            // Download to a temporary file first, then copy over the existing config
            org.apache.commons.io.FileUtils.copyURLToFile(new URL("https://downloads.example/download/soft/mysign_desktop_config.txt"), new File(mysign_desktop_config_path + ".tmp"));
            FileUtils.copyFile(mysign_desktop_config_path + ".tmp", mysign_desktop_config_path);

            logger.info("DownloadMySignConfig...https://downloads.example/download/soft/mysign_desktop_config.txt SUCCESS: " + mysign_desktop_config_path);
        }
        catch (Exception ex) {
            logger.error("DownloadMySignConfig...https://downloads.example/download/soft/mysign_desktop_config.txt FAIL: " + ex.getMessage(), ex);
            JOptionPane.showMessageDialog(Application.getFrame(), "Hệ thống tải cấu hình sau không thành công! \n\nhttps://downloads.example/download/soft/mysign_desktop_config.txt\n\nVui lòng kiểm tra kết nối mạng!", "MySign Desktop", JOptionPane.ERROR_MESSAGE,
                    new ImageIcon(getClass().getResource("/images/icon_small.png")));
        }
    }

    // Parses the file as JSON into MySignDesktopConfig, ignoring unknown properties so extra keys
    // in the remote file do not fail the read. An empty or unreadable file, or a parse error,
    // returns a newly constructed config instead of null.
    private static MySignDesktopConfig readConfig() {
        String mysign_desktop_config_path = PluginConstant.MYSIGN_DESKTOP_CONFIG_PATH;
        try {
            logger.info("readConfig..." + mysign_desktop_config_path);
            String configSystemString = FileUtils.readFile(mysign_desktop_config_path);
            if (configSystemString != null && configSystemString.length() != 0) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                MySignDesktopConfig result = mapper.readValue(configSystemString, MySignDesktopConfig.class);
                if (result != null) {
                    logger.info("readConfig..." + mysign_desktop_config_path + " SUCCES");
                    return result;
                }
            }
        }
        catch (Exception ex) {
            logger.error("readConfig..." + mysign_desktop_config_path + " FAIL: " + ex.getMessage(), ex);
        }
        return new MySignDesktopConfig();
    }

    // Runs the command and returns all of its standard output as one string: the \A delimiter
    // matches only at the start of input, so next() returns everything. Empty output gives null,
    // as does an IOException, and standard error is not read. Runtime.exec splits this String form
    // on whitespace, so arguments containing spaces need the array overload below.
    public static String execCmd(String cmd) {
        String result = null;
        try (InputStream inputStream = Runtime.getRuntime().exec(cmd).getInputStream();
             Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
            result = s.hasNext() ? s.next() : null;
        } catch (IOException e){
            logger.error(e);
        }
        return result;
    }

    // Each array element is passed as one argument, so no whitespace splitting happens.
    public static String execCmd(String[] cmd) {
        String result = null;
        try (InputStream inputStream = Runtime.getRuntime().exec(cmd).getInputStream();
             Scanner s = new Scanner(inputStream).useDelimiter("\\A")) {
            result = s.hasNext() ? s.next() : null;
        } catch (IOException e){
            logger.error(e);
        }
        return result;
    }

    // Opens the config's url_link when it is non-blank after trimming, otherwise the built-in
    // signing page; a browser failure is only logged.
    private void openMySignLinkBtnActionPerformed(ActionEvent evt) {
        try {
            String mysign_desktop_to_sign_url = "https://signing.example/mysign/";
            if (this.mySignDesktopConfig != null && this.mySignDesktopConfig.url_link != null && this.mySignDesktopConfig.url_link.trim().length() != 0) {
                mysign_desktop_to_sign_url = this.mySignDesktopConfig.url_link.trim();
            }
            try {
                Desktop.getDesktop().browse(new URL(mysign_desktop_to_sign_url).toURI());
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            logger.info("Open link " + mysign_desktop_to_sign_url);
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    private void shutdownBtnActionPerformed(ActionEvent evt) {
        this.exitApp();
    }

    // After confirmation this only opens the install Terminal. Unlike addTrustedSslMacOS it
    // neither polls nor closes the window, and checking is left to
    // checkAddTrustedSslBtnActionPerformed.
    private void addTrustedSslBtnActionPerformed(ActionEvent evt) {
        int result = JOptionPane.showConfirmDialog(null, "Quý khách vui lòng nhấn OK và nhập mật khẩu vào phần mềm Terminal để \nđồng ý cài đặt tương thích với trình duyệt Safari.\nHoặc làm theo mục Cài đặt tương thích với trình duyệt Safari trong hướng \ndẫn sử dụng phần mềm!", "Cấu hình phần mềm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            this.openTerminalAddTrustedSslMacOS();
        }
    }

    // On a successful check it writes 1 to the file at Constants.ADD_TRUSTED_SSL_RESULT_PATH
    // before telling the user; a failed check writes nothing. Because this runs in a button
    // handler, validateSslMacOS blocks the event thread for at least its 2-second Terminal delay.
    private void checkAddTrustedSslBtnActionPerformed(ActionEvent evt) {
        int result = JOptionPane.showConfirmDialog(null, "Quý khách vui lòng nhấn OK để kiểm tra tương thích với trình duyệt Safari.\nHoặc làm theo mục Kiểm tra tương thích với trình duyệt Safari trong hướng dẫn sử dụng phần mềm!", "Cấu hình phần mềm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            if (!this.validateSslMacOS()) {
                JOptionPane.showMessageDialog(Application.getFrame(), "Phần mềm MySign Desktop chưa tương thích với trình duyệt Safari! \nQuý khách chỉ có thể ký trên các trình duyệt khác Safari như Chrome, Firefox!", "MySign Desktop", JOptionPane.ERROR_MESSAGE,
                        new ImageIcon(getClass().getResource("/images/icon_small.png")));
            }
            else {
                FileUtils.writeFile(Constants.ADD_TRUSTED_SSL_RESULT_PATH, "1");
                JOptionPane.showMessageDialog(Application.getFrame(), "Phần mềm MySign Desktop tương thích với trình duyệt Safari! \nQuý khách có thể ký trên các trình duyệt như Safari, Chrome, Firefox!", "MySign Desktop", JOptionPane.ERROR_MESSAGE,
                        new ImageIcon(getClass().getResource("/images/icon_small.png")));
            }
        }
    }


    // Asks for confirmation. On OK the tray icon is removed and the JVM exits; on Cancel nothing
    // changes.
    private void exitApp() {
        int result = JOptionPane.showConfirmDialog(null, "Bạn muốn tắt MySign Desktop?", "MySign Desktop", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            this.hideTrayIcon();
            try {
                System.exit( 0 );
                Runtime.getRuntime().halt(0);
            }
            catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    // Returns the instance stored by the constructor, or null before Spring has created it.
    public static Application getApp() {
        return app;
    }

    public static TokenManager getTokenManager() {
        return tokenManager;
    }

    // Returns the login frame created at class load, so it exists even before the constructor
    // runs.
    public static LoginFrame getFrame() {
        return frame;
    }
}
