/*
 * Immutable row value: an alias and subject common name, plus the store the key was loaded from
 * (file null, for Windows entries) or the soft-token file (store null), as PDFSigner builds them.
 */
package util;

import java.io.File;
import java.security.KeyStore;

/**
 * One row of a KeyStoreTable: a key entry of a loaded store, or a soft token's file.
 */
public class KeyStoreEntry {
	private final String alias;
	private final String subjectCN;
	private final KeyStore loadedKeyStore;
	private final File file;

	public KeyStoreEntry(String alias, String subjectCN, KeyStore loadedKeyStore, File file) {
		this.alias = alias;
		this.subjectCN = subjectCN;
		this.loadedKeyStore = loadedKeyStore;
		this.file = file;
	}
	public String getAlias() {
		return alias;
	}
	public String getSubjectCN() {
		return subjectCN;
	}
	public KeyStore getLoadedKeyStore() {
		return loadedKeyStore;
	}
	public File getFile() {
		return file;
	}
}
