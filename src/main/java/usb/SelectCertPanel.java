/*
 * Builds the certificate-choice panel: each CertInfo becomes one text row "subject CN | issuer CN
 * | expiry dd/MM/yyyy | hex serial | device name", added in list order, so a row index is also the
 * index into the list the caller passed in. The caller reads the chosen row back through
 * getSelectedCertIndex once the dialog closes.
 */
package usb;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import utils.CertUtils;
import utils.DateTimeUtils;

/**
 * Lists the certificates, one row per CertInfo in list order, for the certificate dialog. The first
 * row is selected at the start.
 */
public class SelectCertPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JList<String> certJList;

	/**
	 * A null or empty list gives an empty panel with no selected row.
	 */
	public SelectCertPanel(List<CertInfo> certList) {
		super(new BorderLayout(0, 6));
		DefaultListModel<String> model = new DefaultListModel<String>();
		if (certList != null) {
			for (CertInfo certInfo : certList) {
				X509Certificate cert = certInfo.getCert();
				// A CertInfo without USB info gets an empty device column instead of failing.
				String tokenName = certInfo.getUsbInfo() == null ? "" : certInfo.getUsbInfo().getTokenName();
				model.addElement(commonName(cert.getSubjectX500Principal()) + " | "
						+ commonName(cert.getIssuerX500Principal()) + " | " + DateTimeUtils.getDateString(cert.getNotAfter(), "dd/MM/yyyy")
						+ " | " + CertUtils.getSerialNumber(cert) + " | " + tokenName);
			}
		}
		certJList = new JList<String>(model);
		// Single selection is required because the caller gets one index back.
		certJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (!model.isEmpty()) {
			certJList.setSelectedIndex(0);
		}
		add(new JLabel("Chọn chứng thư số (Chủ sở hữu | Nhà cung cấp | Hiệu lực đến | Số serial | Thiết bị):"),
				BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(certJList);
		scrollPane.setPreferredSize(new Dimension(640, 160));
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Index into the constructor's list, or -1 when no row is selected, as with a null or empty
	 * list.
	 */
	public int getSelectedCertIndex() {
		return certJList.getSelectedIndex();
	}

	/**
	 * Parses the RFC 2253 form of the name and returns the value of a CN RDN, for example "Test"
	 * from "CN=Test,O=Org,C=VN"; when there is no CN or the name cannot be parsed, it returns the
	 * whole name.
	 */
	private static String commonName(X500Principal principal) {
		String name = principal.getName();
		try {
			for (Rdn rdn : new LdapName(name).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType())) {
					return String.valueOf(rdn.getValue());
				}
			}
		} catch (Exception e) {
			// not an LDAP name: the whole name is shown
		}
		return name;
	}
}
