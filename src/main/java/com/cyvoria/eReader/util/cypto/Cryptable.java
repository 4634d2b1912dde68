package com.cyvoria.eReader.util.cypto;

/**
 * Book content whose stored form can be encrypted and decrypted with a key.
 */
public interface Cryptable {
	boolean encrypt(String key);

	boolean decrypt(String key);
}
