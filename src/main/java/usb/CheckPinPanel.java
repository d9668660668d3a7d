package usb;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Asks for the signing device's PIN; shown as the message of the PIN dialog.
 */
public class CheckPinPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JPasswordField passwordField = new JPasswordField(20);

	public CheckPinPanel() {
		super(new BorderLayout(0, 6));
		add(new JLabel("Nhập mã PIN của thiết bị ký:"), BorderLayout.NORTH);
		add(passwordField, BorderLayout.CENTER);
		// The field takes the focus each time the dialog shows, so the PIN can be typed at once.
		passwordField.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				passwordField.requestFocusInWindow();
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}
		});
	}

	public void resetForm() {
		passwordField.setText("");
	}

	public String getPIN() {
		return new String(passwordField.getPassword());
	}
}
