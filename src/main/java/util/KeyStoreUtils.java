/*
 * Opens a PKCS#12 file as a KeyStore with the given password and turns every failure into null.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

public class KeyStoreUtils {

	/**
	 * Null when the file cannot be opened with that password.
	 */
	public static KeyStore getPKCS12Store(File file, char[] password)
	{
		// A null password, which askPassword gives on Cancel, returns null without opening the
		// file.
		if(password == null)
			return null;
		try (FileInputStream in = new FileInputStream(file)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			return ks;
		} catch (Exception e) {
			return null;
		}
	}
}
