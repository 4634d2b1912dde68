package com.cyvoria.eReader.util.cypto;

import android.util.Log;

import com.cyvoria.eReader.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class ContentProtecter {

	/**
	 * Default block size in bytes, used both for the key and for the zeroed region of the file.
	 */
	protected static final int REVERSE_LENGTH = 128;
	protected static final int DEFAULT_OFFSET = 0;
	protected static Map<String, ContentProtecter> cpMap = new HashMap<String, ContentProtecter>();

	// FUCNTIONS below

	/**
	 * Retrieve a new one, or existed one ?
	 */
	public static ContentProtecter getInstance(String path) {
		return ContentProtecter.getInstance(path, REVERSE_LENGTH);
	}

	/**
	 * building an intance.
	 */
	public static ContentProtecter getInstance(String path, int reverseLength) {
		return getInstance(path, false, reverseLength);
	}

	/**
	 * building an intance.
	 */
	public static ContentProtecter getInstance(String path, boolean isObfuse) {
		return getInstance(path, isObfuse, REVERSE_LENGTH);
	}

	/**
	 * building an intance.
	 */
	public static ContentProtecter getInstance(String path, boolean isObfuse,
			int reverseLength, int offset) {
		if (null == cpMap) {
			cpMap = new HashMap<String, ContentProtecter>();
		}

		// A cached instance is returned as-is, so a later call with different flags, length or
		// offset for the same path gets the earlier settings.
		synchronized (cpMap) {
			ContentProtecter instance = cpMap.get(path);
			if (null == instance) {
				instance = new ContentProtecter(path, isObfuse, reverseLength,
						offset);
				cpMap.put(path, instance);
			} else if (instance.buffer.length == 0) {
				instance = new ContentProtecter(path, isObfuse, reverseLength,
						offset);
				cpMap.put(path, instance);
			}

			return instance;
		}
	}

	public static ContentProtecter getInstance(String path, boolean isObfuse,
			int reverseLength) {
		return getInstance(path, isObfuse, reverseLength, DEFAULT_OFFSET);
	}

	// FUCNTIONS below

	// MEMBER VARIABLES
	private int offset;
	private boolean isObfuse;
	protected File file;
	protected File datFile;
	private byte[] buffer;
	private int reverseLength;

	// MEMBER VARIABLES

	// CONSTRUCTORS
	protected ContentProtecter(String absolutePath, boolean defuscate,
			int reverseLength, int offset) {
		file = new File(absolutePath);
		this.reverseLength = reverseLength;
		isObfuse = defuscate;
		buffer = new byte[reverseLength];
		// The key file's path is the data file's absolute path plus ".dat".
		datFile = new File(file.getAbsolutePath() + ".dat");
		this.offset = offset;
	}

	// CONSTRUCTORS

	// PUBLIC METHODS

	/**
	 * Save the 'key' (the reversed bytes read from the file at offset) to the
	 * ".dat" key file.
	 */
	public boolean createDefuscateKeyFile() {
		// Any old key is discarded first, so a failure below leaves an empty or partial key file
		// rather than a stale one.
		if (datFile.exists()) {
			datFile.delete();
		}
		try {
			if (!datFile.createNewFile()) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		BufferedInputStream bufferedInputStream = null;
		RandomAccessFile randomAccessFile = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(
					file));
			long skipped;
			// The block must start exactly at offset; a short skip aborts without writing a key.
			if ((skipped = bufferedInputStream.skip(offset)) < 0
					|| skipped != offset) {
				bufferedInputStream.close();
				return false;
			} else {
				if (!reverse(bufferedInputStream)) {
					bufferedInputStream.close();
					return false;
				} else {
					bufferedInputStream.close();
					randomAccessFile = new RandomAccessFile(datFile, "rwd");
					FileChannel channel = randomAccessFile.getChannel();
					channel.position(0);
					channel.write(ByteBuffer.wrap(buffer, 0, buffer.length));
					File confirm = new File(file.getAbsolutePath() + ".dat");
					// An empty key file counts as failure.
					if (!confirm.exists() || confirm.length() == 0) {
						return false;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (null != bufferedInputStream) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (null != randomAccessFile) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	public boolean obfuscate() {
		if (isObfuse) {
			return true;
		}

		boolean toBeObfuse = !isObfuse;
		RandomAccessFile randomAccessFile = null;
		FileChannel channel = null;

		try {
			isObfuse = toBeObfuse;
			randomAccessFile = new RandomAccessFile(file, "rwd");
			channel = randomAccessFile.getChannel();
			// Only the bytes from offset to offset + reverseLength are touched; the rest of the
			// file is left as it was.
			channel.position(offset);
			// flush out old content
			clearBuffer();
			channel.write(ByteBuffer.wrap(buffer, 0, buffer.length));
			channel.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("", "obfuseBookPage obfuscate() return false");
			return false;
		} finally {
			try {
				if (null != channel) {
					channel.close();
				}
				if (null != randomAccessFile) {
					randomAccessFile.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Drops this path's cache entry so the next getInstance builds a new instance.
			cpMap.remove(file.getPath());
		}

		Log.d("", "obfuseBookPage obfuscate() return true");
		return true;
	}

	/**
	 * Restore book page to clear text form.
	 */
	public boolean deObfuscate() {
		if (!isObfuse) {
			return true;
		}

		RandomAccessFile randomAccessFile = null;
		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(
					datFile));
			// Reading the stored reversed key through reverse puts the bytes back in file order: a
			// key of C B A fills the buffer as A B C.
			if (reverse(bufferedInputStream)) {
				isObfuse = !isObfuse;
				randomAccessFile = new RandomAccessFile(file, "rwd");
				FileChannel channel = randomAccessFile.getChannel();
				channel.position(offset);
				channel.write(ByteBuffer.wrap(buffer, 0, buffer.length));
				channel.close();
			} else {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			FileUtil.safeClose(bufferedInputStream);
			FileUtil.safeClose(randomAccessFile);
		}

		return true;
	}

	// PUBLIC METHODS

	// PRIVATE METHODS
	private boolean reverse(InputStream inputStream) throws IOException {
		int ch;
		int zeroCount = 0;
		// Filling runs from the end: for length 3, the first byte read goes to index 2 and the
		// third to index 0.
		for (int i = 1; i <= buffer.length; i++) {
			ch = inputStream.read();
			if (ch < 0) {
				return false;
			} else if (ch == 0) {
				zeroCount++;
			}
			buffer[buffer.length - i] = (byte) ch;
		}

		// check the condition of all information got from buffer are zeros.
		if (zeroCount == buffer.length) {
			return false;
		} else {
			return true;
		}
	}

	private void clearBuffer() {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
	}
	// PRIVATE METHODS
}
