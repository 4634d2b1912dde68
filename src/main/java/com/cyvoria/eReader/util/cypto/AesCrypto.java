package com.cyvoria.eReader.util.cypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) over streams with the AES key taken from the SHA-256 of the given key
 * string. An encrypted stream starts with its random 16-byte IV. Both directions read the input to
 * its end and close the output.
 */
public class AesCrypto {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec keySpec;

	public AesCrypto(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			keySpec = new SecretKeySpec(digest, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void encrypt(InputStream in, OutputStream out) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
		out.write(iv);
		copy(in, new CipherOutputStream(out, cipher));
	}

	/**
	 * @throws Exception when the input is shorter than an IV or the key does not match (bad
	 *                   padding)
	 */
	public void decrypt(InputStream in, OutputStream out) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		int read = 0;
		while (read < IV_LENGTH) {
			int n = in.read(iv, read, IV_LENGTH - read);
			if (n < 0) {
				out.close();
				throw new IllegalArgumentException("input too short");
			}
			read += n;
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				byte[] part = cipher.update(buf, 0, n);
				if (part != null) out.write(part);
			}
			out.write(cipher.doFinal());
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
