package com.cyvoria.eReader.viewer;

/**
 * Enumerations shared by the book readers.
 */
public class BookEnumType {
	/** How a book's files are stored: plain, or with an AES-encrypted meta file. */
	public enum EncryptType {
		UNENCRPT,
		ENCRYPT_META
	}
}
