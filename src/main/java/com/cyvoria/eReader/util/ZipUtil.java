package com.cyvoria.eReader.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtil {

	public static final String DEBUGTITLE = "hamibook2";
	public static final boolean VERBOSE = true;
	public static final int ZIP_OUTPUTSTREAM_BUFFER_SIZE = 16384;

	/**
	 * Unzip a file
	 * 
	 * @param path
	 *            path of the source zip file
	 * @param destDirName
	 *            destination directory where the contents of the zip file will
	 *            be extracted to
	 * @param password
	 *            password to the zip file
	 */
	public static final void unzip(String path, String destDirName, String password) throws ZipException {

		ZipFile zipfile = new ZipFile(path);
		File destDir = new File(destDirName);
		if (destDir.isDirectory() && !destDir.exists()) {
			destDir.mkdir();
		}

		// The password is read only for encrypted archives and must then be non-null.
		if (zipfile.isEncrypted()) {
			zipfile.setPassword(password.toCharArray());
		}
		zipfile.extractAll(destDirName);
	}

	/**
	 * Unzip a file(for the zip file without password)
	 * 
	 * @param path
	 *            path of the source zip file
	 * @param destDirName
	 *            destination directory where the contents of the zip file will
	 *            be extracted to
	 */
	public static final void unzip(String path, String destDirName) throws ZipException {
		ZipFile zipfile = new ZipFile(path);
		zipfile.extractAll(destDirName);
	}

	/**
	 * Any failure becomes an IOException with a fixed message. The cause is only printed.
	 */
	public static void unzipFile(String zipPath, String destPath) throws IOException {
		try {
			ZipUtil.unzip(zipPath, destPath);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("unzip Failed");
		}

	}

	/**
	 * Looks at the hex form of the last character's first byte and removes every hex digit of it
	 * from the name, then MD5-hashes the rest. For a name ending in 'a' (0x61), all '6' and '1'
	 * characters are removed. Returns null for a null or empty name, or if hashing fails.
	 */
	public static String getZipPass(String name) {
		String pass = null;
		if (name != null && name.length() >= 1) {
			try {
				byte[] tofindchar = name.substring(name.length() - 1).getBytes();

				int i;
				String hexstr = Integer.toHexString(tofindchar[0]);
				String newname = name;
				if (hexstr != null && hexstr.length() > 0) {
					for (i = 0; i < hexstr.length(); i++) {
						newname = newname.replaceAll(hexstr.substring(i, i + 1), "");
					}
				}
				MessageDigest messageDigest = null;
				messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(newname.getBytes());
				byte[] byteArray = messageDigest.digest();
				BigInteger bigInt = new BigInteger(1, byteArray);
				// BigInteger drops leading zero digits, so the hex is left-padded with '0' to
				// always be 32 characters.
				pass = String.format("%" + 32 + "s", bigInt.toString(16)).replace(' ', '0');
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pass;
	}

	/**
	 * Zip a folder with a password
	 * 
	 * @param source
	 * @param destPath
	 * @param passwd
	 *            the password
	 */
	public static void zip(String source, String destPath, String passwd) {
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
		parameters.setCompressionLevel(CompressionLevel.NORMAL);
		// Encryption is turned on only for a non-empty password. Failures are printed, not thrown.
		if (passwd != null && !"".equals(passwd)) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}
		try {
			ZipFile zipFile = new ZipFile(destPath);
			if (passwd != null) zipFile.setPassword(passwd.toCharArray());

			zipFile.addFolder(new File(source), parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
