// Stand-in for the Windows certificate store (provider SunMSCAPI, KeyStore type WINDOWS-MY), which exists only on Windows.
// It serves the key entries of the PKCS#12 file named by -Dwindows.my.file, opened with -Dwindows.my.password.
package mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SunMSCAPIStub extends Provider {
	public SunMSCAPIStub() {
		super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store");
		put("KeyStore.WINDOWS-MY", Store.class.getName());
	}

	public static class Store extends KeyStoreSpi {
		private final Map<String, Key> keys = new HashMap<String, Key>();
		private final Map<String, Certificate[]> chains = new LinkedHashMap<String, Certificate[]>();

		public void engineLoad(InputStream stream, char[] password) throws IOException {
			char[] pass = System.getProperty("windows.my.password", "").toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("windows.my.file"))) {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(in, pass);
				for (String alias : Collections.list(ks.aliases()))
					if (ks.isKeyEntry(alias)) {
						keys.put(alias, ks.getKey(alias, pass));
						chains.put(alias, ks.getCertificateChain(alias));
					}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}
		public Certificate[] engineGetCertificateChain(String alias) {
			return chains.get(alias);
		}
		public Certificate engineGetCertificate(String alias) {
			return chains.containsKey(alias) ? chains.get(alias)[0] : null;
		}
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(chains.keySet());
		}
		public boolean engineContainsAlias(String alias) {
			return chains.containsKey(alias);
		}
		public int engineSize() {
			return chains.size();
		}
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
		}
		/**
		 * Always false in this stub, and only key entries are loaded; the real Windows store also
		 * holds certificate-only entries.
		 */
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}
		/**
		 * Throws in this stub, unlike the real SunMSCAPI store, which returns the alias of a
		 * matching certificate.
		 */
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}
		/**
		 * Throws in this stub, while the real SunMSCAPI store can add an RSA key entry.
		 */
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
