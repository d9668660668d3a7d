package app;

import javax.swing.JFrame;

/**
 * An invisible 1x1 frame that parents the program's dialogs. showFocus and hideFocus bracket a
 * modal dialog so that it comes up above other windows and takes the focus.
 */
public class LoginFrame extends JFrame {

    public LoginFrame() {
        this.setUndecorated(true);
        this.setSize(1, 1);
        this.setLocationRelativeTo(null);
    }

    public void showFocus() {
        this.setAlwaysOnTop(true);
        this.setVisible(true);
        this.toFront();
        this.requestFocus();
    }

    public void hideFocus() {
        this.setAlwaysOnTop(false);
        this.setVisible(false);
    }
}
