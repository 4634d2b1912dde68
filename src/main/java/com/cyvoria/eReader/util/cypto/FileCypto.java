package com.cyvoria.eReader.util.cypto;

import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.stream.CircularByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * With the help of this class, caller can decrypt/encrypte a file.
 * Decryption method will return a InputStream.
 * Encryption will OVERWRITE the old file if succeed, or keep the old file as-is if failed.
 */
@Deprecated
public class FileCypto {

	private File targetFile;
	private String key;

	private AesCrypto aes;

	public FileCypto(File file, String key) {
		targetFile = file;
		this.key = key;
		aes = new AesCrypto(key);
	}

	public FileCypto(String absolutePath, String key) {
		this(new File(absolutePath), key);
	}

	public InputStream decrypt() {

		FileInputStream fis = null;
		CircularByteBuffer cbb = null;
		InputStream is = null;
		try {
			fis = new FileInputStream(targetFile);
			// -1: buffer without a size limit
			cbb = new CircularByteBuffer(-1);
			aes.decrypt(fis, cbb.getOutputStream());
			is = cbb.getInputStream();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			FileUtil.safeClose(fis);
		}

		return is;
	}

	public boolean encrypt() {
		File sourceFile = null;
		File destFile ;
		
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			destFile = File.createTempFile("enc", null, targetFile.getAbsoluteFile().getParentFile());
			fos = new FileOutputStream(destFile);

			fis = new FileInputStream(targetFile);
			aes.encrypt(fis, fos);

			if (destFile.exists()) {
				String sourcePath = targetFile.getAbsolutePath();
				sourceFile = destFile;
				targetFile = new File(sourcePath);
				// the encrypted copy replaces the old file in one step, which stays as-is if that fails
				if (!sourceFile.renameTo(targetFile)) {
					sourceFile.delete();
					return false;
				}
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			FileUtil.safeClose(fis);
			FileUtil.safeClose(fos);
		}
	}

	class OutputStreamWriteToInpustream extends OutputStream {
		@Override
		public void write(int oneByte) throws IOException {

		}
	}

}
