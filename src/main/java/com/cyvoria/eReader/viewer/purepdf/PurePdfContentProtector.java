package com.cyvoria.eReader.viewer.purepdf;

import com.cyvoria.eReader.util.cypto.ContentProtecter;

import java.io.File;
import java.util.HashMap;

import org.ebookdroid.EBookMuPDFCore;

public class PurePdfContentProtector extends ContentProtecter {

	private static Object syncObj = new Object();

	public static ContentProtecter getInstance(String path) {
		return getInstance(path, 128);
	}

	public static ContentProtecter getInstance(String path, int key) {
		return getInstance(path, false, key);
	}

	public static ContentProtecter getInstance(String path, boolean openWholeFile) {
		return getInstance(path, openWholeFile, 128);
	}

	/**
	 * Obfuscate and de-obfuscate ContentProtector Factory
	 * 
	 * @param path - the full path of pdf.dat file
	 * @param openWholeFile - true: decrypt/encrypt the whole file, false:
	 *          decrypt/encrypt the partial file
	 * @return PdfContentProtector for the specific pdf.dat file
	 */
	public static PurePdfContentProtector getInstance(String path, boolean openWholeFile, int key) {
		synchronized (syncObj) {
			if (cpMap == null) {
				cpMap = new HashMap<String, ContentProtecter>();
			}
			int aids[] = getPurePdfObfuseLength(path);
			int partialLength = aids[1];
			// the key stored next to the file takes precedence over the argument
			key = aids[0];
			// An existing instance for the path is returned unchanged, so openWholeFile and key
			// only apply on first creation.
			ContentProtecter cp = cpMap.get(path);
			if (cp == null) {
				cp = new PurePdfContentProtector(path, openWholeFile, partialLength, key);
				cpMap.put(path, cp);
			}
			return (PurePdfContentProtector) cp;
		}
	}

	protected PurePdfContentProtector(String path, boolean openWholeFile, int partialLength,
			int key) {
		super(path, openWholeFile, partialLength, key);
	}

	public EBookMuPDFCore getPdfCore() {
		synchronized (syncObj) {
			// if it has not been decrypted, decrypt it now
			if (datFile.exists()) {
				if (!deObfuscate()) {
					return null;
				}
			}
			try {
				return new EBookMuPDFCore(file.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public boolean obfuscate() {
		synchronized (syncObj) {
			return super.obfuscate();
		}
	}

	@Override
	public boolean deObfuscate() {
		synchronized (syncObj) {
			return super.deObfuscate();
		}
	}

	/**
	 * Returns {key, partialLength}, e.g. "metaLength_5_1024" gives {5, 1024}. Without the marker
	 * file they are ContentProtecter's defaults, with which a whole-file PDF (format 3) is obfuscated.
	 */
	protected static int[] getPurePdfObfuseLength(String filePath) {
		int aids[] = new int[]{DEFAULT_OFFSET, REVERSE_LENGTH};
		int i = filePath.lastIndexOf(File.separator);
		String parent = filePath.substring(0, i);
		File dir = new File(parent);
		if (dir.exists()) {
			String[] childFiles = dir.list();
			for (String child : childFiles) {
				// file name format: metaLength_<key>_<length>
				if (child.indexOf("metaLength_") > -1) {
					String keyLength[] = child.split("_");
					aids[0] = Integer.valueOf(keyLength[1]);
					aids[1] = Integer.valueOf(keyLength[2]);
					break;
				}
			}
		}
		return aids;
	}
}
