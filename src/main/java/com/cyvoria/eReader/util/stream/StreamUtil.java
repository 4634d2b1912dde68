package com.cyvoria.eReader.util.stream;

import com.cyvoria.eReader.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    /**
     * Reads the stream to its end as UTF-8 text, closing it afterwards when close is set.
     */
    public static String InputStreamToString(InputStream in, boolean close) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            if (close) FileUtil.safeClose(in);
        }
    }
}
