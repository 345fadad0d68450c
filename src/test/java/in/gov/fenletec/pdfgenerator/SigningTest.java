/*
 * Drives the PDFSigner window end to end with signing on. A PKCS#12 token made by keytool serves
 * as the soft token, and through SunMSCAPIStub as the Windows store. Dialogs are answered from the
 * test thread by polling for a JOptionPane. A last test calls PdfSigner and KeyStoreUtils directly
 * for their error results.
 */
package in.gov.fenletec.pdfgenerator;

import static org.junit.Assert.*;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mscapi.SunMSCAPIStub;
import util.KeyStoreUtils;
import util.PdfSigner;

public class SigningTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File p12, data;

	@BeforeClass
	public static void makeToken() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		p12 = new File(tmp.getRoot(), "me.p12");
		// The running JDK's keytool makes an RSA key pair with alias "me", subject "CN=Test
		// Signer" and store password "secret". Its certificate is self-signed, so the issuer is
		// also Test Signer.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", p12.getPath(), "-storetype", "PKCS12",
				"-storepass", "secret", "-alias", "me", "-dname", "CN=Test Signer", "-keyalg", "RSA").inheritIO().start().waitFor());
		// A header line with 16 and two PB rows, so every signed run should give A.pdf and C.pdf.
		data = CreatePDFTaskTest.write(tmp.newFile(), "x^y^16^z", "F^f9", "PB^A^a1", "PB^C^c1");
	}

	/**
	 * Builds and shows the frame on the event thread through invokeAndWait; the one-element array
	 * carries it out of the lambda.
	 */
	static PDFSigner window(File out) throws Exception {
		PDFSigner[] frame = new PDFSigner[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new PDFSigner();
			frame[0].dataFile.setText(data.getPath());
			frame[0].outputFolder.setText(out.getPath());
			frame[0].sign.setSelected(true);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static Object answer(String password) throws Exception {
		return answer(password, JOptionPane.OK_OPTION);
	}

	// Answers the next dialog with the option, typing the password where it asks for one; returns its message.
	static Object answer(String password, int option) throws Exception {
		// Polls up to 600 times at 100 ms, about a minute, before it fails.
		for (int i = 0; i < 600; i++, Thread.sleep(100))
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class) : null;
				if (pane != null) {
					if (password != null)
						find(pane, JPasswordField.class).setText(password);
					// The password is typed first, and setting the value closes the dialog as if
					// that button were pressed.
					SwingUtilities.invokeAndWait(() -> pane.setValue(option));
					return pane.getMessage();
				}
			}
		throw new AssertionError("no dialog");
	}

	/**
	 * First answers the result dialog, which must list both files. Each PDF must then hold exactly
	 * one signature, placed on its last page and verifying, while its copy under temp/ holds none.
	 */
	static void assertSigned(File out) throws Exception {
		assertEquals("Files generated:\nA.pdf\nC.pdf", answer(null));
		for (String name : new String[] { "A.pdf", "C.pdf" }) {
			PdfReader reader = new PdfReader(new File(out, name).getPath());
			AcroFields fields = reader.getAcroFields();
			List<String> names = fields.getSignatureNames();
			assertEquals(1, names.size());
			assertEquals(reader.getNumberOfPages(), fields.getFieldPositions(names.get(0)).get(0).page);
			assertTrue(fields.verifySignature(names.get(0)).verify());
			assertTrue(new PdfReader(new File(out, "temp/" + name).getPath()).getAcroFields().getSignatureNames().isEmpty());
		}
	}

	// Starts a soft-token run and answers the first password prompt wrongly.
	static File startWithWrongPassword() throws Exception {
		File out = tmp.newFolder();
		PDFSigner frame = window(out);
		SwingUtilities.invokeAndWait(() -> {
			frame.setSoftToken(p12);
			frame.generate.doClick();
		});
		answer("wrong");
		return out;
	}

	@Test
	public void signsWithSoftTokenAfterWrongPassword() throws Exception {
		File out = startWithWrongPassword();
		answer("secret");
		assertSigned(out);
	}

	@Test
	public void failsWhenPasswordRetryIsCancelled() throws Exception {
		File out = startWithWrongPassword();
		answer(null, JOptionPane.CANCEL_OPTION);
		assertEquals("PDF generation failed.", answer(null));
		assertFalse(new File(out, "A.pdf").exists());
	}

	@Test
	public void signsFromWindowsStore() throws Exception {
		// The properties point the stub at the token. Registering it makes WINDOWS-MY from
		// SunMSCAPI resolve, so the store table lists "me".
		System.setProperty("windows.my.file", p12.getPath());
		System.setProperty("windows.my.password", "secret");
		Security.addProvider(new SunMSCAPIStub());
		File out = tmp.newFolder();
		PDFSigner frame = window(out);
		SwingUtilities.invokeAndWait(() -> {
			frame.storeTable.setRowSelectionInterval(0, 0);
			frame.generate.doClick();
		});
		assertSigned(out);
		X509Certificate cert = (X509Certificate) KeyStoreUtils.getPKCS12Store(p12, "secret".toCharArray()).getCertificate("me");
		// The labels show "CN (alias)", the certificate's end date as Date.toString, and the
		// issuer.
		assertEquals("Test Signer (me)", frame.certificateName.getText());
		assertEquals(cert.getNotAfter().toString(), frame.validity.getText());
		assertEquals("Test Signer", frame.issuerName.getText());
	}

	@Test
	public void refusesMissingKeyBadPdfAndWrongPassword() throws Exception {
		char[] pass = "secret".toCharArray();
		KeyStore ks = KeyStoreUtils.getPKCS12Store(p12, pass);
		PrivateKey key = (PrivateKey) ks.getKey("me", pass);
		ByteArrayOutputStream dest = new ByteArrayOutputStream();
		List<Rectangle> rects = new ArrayList<Rectangle>();
		Rectangle rect = new Rectangle(425, 30, 525, 80);
		PdfSigner signer = new PdfSigner();
		// The data text file is passed as the PDF. With a null key the result is e1002; with a
		// real key the reader fails, giving "failure". dest must stay empty in both cases.
		assertEquals("e1002", signer.sign(new ByteArrayInputStream(Files.readAllBytes(data.toPath())), dest, null, ks.getCertificateChain("me"), "", false, true, rect, new int[] { 1 }, "", "", "", rects, 0));
		assertEquals("failure", signer.sign(new ByteArrayInputStream(Files.readAllBytes(data.toPath())), dest, key, ks.getCertificateChain("me"), "", false, true, rect, new int[] { 1 }, "", "", "", rects, 0));
		assertEquals(0, dest.size());
		assertNull(KeyStoreUtils.getPKCS12Store(p12, "wrong".toCharArray()));
	}
}
