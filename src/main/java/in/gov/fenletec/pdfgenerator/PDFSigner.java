/*
 * Swing window that gathers a data file, output folder, signature image and signing options, runs
 * a new CreatePDFTask on Generate, and reports its file list or a failure in a dialog. Signing
 * keys come from two KeyStoreTables: one holds a soft-token file the user picks, the other the key
 * entries of the Windows store, read during construction. Getters expose the tables, image path
 * and signer type, and setters fill the certificate name, validity and issuer labels.
 */
package in.gov.fenletec.pdfgenerator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import sun.security.x509.X500Name;

import util.KeyStoreEntry;
import util.KeyStoreTable;

/**
 * The main window: the data file, output folder and signing choices for a CreatePDFTask.
 */
public class PDFSigner extends JFrame {
	/**
	 * Package-private, like the other controls, so SigningTest in the same package can fill
	 * fields, tick sign and click generate directly.
	 */
	final JTextField dataFile = new JTextField(30);
	final JTextField outputFolder = new JTextField(30);
	final JTextField imagePath = new JTextField(30);
	final JCheckBox sign = new JCheckBox("Sign digitally");
	/**
	 * getSignerType returns this index, 0 for Approval and 1 for Certify, the same order as
	 * iText's certification levels "not certified" and "certified, no changes allowed".
	 */
	final JComboBox<String> signerType = new JComboBox<String>(new String[] { "Approval", "Certify (no changes allowed)" });
	final KeyStoreTable softTokenTable = new KeyStoreTable();
	final KeyStoreTable storeTable = new KeyStoreTable();
	final JLabel certificateName = new JLabel();
	final JLabel validity = new JLabel();
	final JLabel issuerName = new JLabel();
	final JButton generate = new JButton("Generate");

	public PDFSigner()
	{
		super("Form 16 PDF Generator");
		// Zero rows means as many rows as needed, with three cells each filled left to right, so
		// each addRow is one row and the adds below form three more full rows; the empty label
		// keeps Issuer at the start of its own row.
		JPanel fields = new JPanel(new GridLayout(0, 3));
		addRow(fields, "Form 16 data file", dataFile, JFileChooser.FILES_ONLY);
		addRow(fields, "Output folder", outputFolder, JFileChooser.DIRECTORIES_ONLY);
		addRow(fields, "Signature image", imagePath, JFileChooser.FILES_ONLY);
		JButton softToken = new JButton("Soft token (.pfx/.p12)...");
		softToken.addActionListener(e -> {
			File file = choose(JFileChooser.FILES_ONLY);
			if(file != null)
				setSoftToken(file);
		});
		fields.add(sign);
		fields.add(signerType);
		fields.add(softToken);
		fields.add(new JLabel("Certificate"));
		fields.add(certificateName);
		fields.add(generate);
		fields.add(new JLabel("Valid until"));
		fields.add(validity);
		fields.add(new JLabel());
		fields.add(new JLabel("Issuer"));
		fields.add(issuerName);
		JPanel tables = new JPanel(new GridLayout(1, 2));
		addTable(tables, "Soft token", softTokenTable);
		addTable(tables, "Windows certificate store", storeTable);
		add(fields, BorderLayout.NORTH);
		add(tables, BorderLayout.CENTER);
		// Read only once here, so the table stays empty wherever the store cannot be opened.
		storeTable.setEntries(readWindowsStore());
		// Each click builds a new task from the field values at that moment and passes this window
		// as the last argument.
		generate.addActionListener(e -> new CreatePDFTask(dataFile.getText(), sign.isSelected(), new File(outputFolder.getText()), null, null, this) {
			protected void done() {
				List<String> files = null;
				// An exception from get() leaves files null, so it shows the same failure message
				// as a null result.
				try {
					files = get();
				} catch (Exception ex) {
				}
				JOptionPane.showMessageDialog(PDFSigner.this, files == null ? "PDF generation failed." : "Files generated:\n" + String.join("\n", files));
			}
		}.execute());
		pack();
	}

	/**
	 * Adds a label, a field and a Browse button as one three-cell grid row; a chosen path replaces
	 * the field text, and Cancel or closing leaves it.
	 */
	private void addRow(JPanel panel, String label, JTextField field, int mode)
	{
		JButton browse = new JButton("Browse...");
		browse.addActionListener(e -> {
			File file = choose(mode);
			if(file != null)
				field.setText(file.getAbsolutePath());
		});
		panel.add(new JLabel(label));
		panel.add(field);
		panel.add(browse);
	}

	private void addTable(JPanel panel, String title, KeyStoreTable table)
	{
		JScrollPane pane = new JScrollPane(table);
		pane.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(pane);
	}

	private File choose(int mode)
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(mode);
		return chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * Replaces any earlier token with one row: the file name as alias, an empty subject CN, no
	 * loaded store and the file. Selecting row 0 makes it the table's selected entry.
	 */
	void setSoftToken(File file)
	{
		softTokenTable.setEntries(Collections.singletonList(new KeyStoreEntry(file.getName(), "", null, file)));
		softTokenTable.setRowSelectionInterval(0, 0);
	}

	/**
	 * Loads WINDOWS-MY from the SunMSCAPI provider with no stream or password and keeps only key
	 * entries, each shown with its certificate's subject common name. Any exception, such as the
	 * provider being absent, is swallowed, and the entries gathered so far are returned, possibly
	 * none.
	 */
	private List<KeyStoreEntry> readWindowsStore()
	{
		List<KeyStoreEntry> entries = new ArrayList<KeyStoreEntry>();
		try {
			KeyStore ks = KeyStore.getInstance("WINDOWS-MY", "SunMSCAPI");
			ks.load(null, null);
			for (String alias : Collections.list(ks.aliases()))
				if(ks.isKeyEntry(alias))
					entries.add(new KeyStoreEntry(alias, new X500Name(((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName()).getCommonName(), ks, null));
		} catch (Exception e) {
		}
		return entries;
	}

	public KeyStoreTable getSoftTokenStoreTable() {
		return softTokenTable;
	}
	public KeyStoreTable getStoreTable() {
		return storeTable;
	}
	public String getImagePath() {
		return imagePath.getText();
	}
	public int getSignerType() {
		return signerType.getSelectedIndex();
	}
	public void setCertificateName(String subjectCN, String alias) {
		certificateName.setText(subjectCN + " (" + alias + ")");
	}
	public void setValidity(String validity) {
		this.validity.setText(validity);
	}
	public void setIssuerName(String issuerName) {
		this.issuerName.setText(issuerName);
	}

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() -> {
			PDFSigner frame = new PDFSigner();
			frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
			frame.setVisible(true);
		});
	}
}
