/*
 * Stand-in for org.ebookdroid.EBookMuPDFCore (EBookDroid's Java side of a native MuPDF build, no
 * artifact anywhere; the framework's PdfRenderer does not run under Robolectric). A renderer is not
 * rebuilt here: the file's own page tree gives the real page count and page sizes (MediaBox,
 * inherited from the page tree, turned by /Rotate), and drawPage draws a plain white page with
 * its border, so the reader's own code runs. A file with no page tree throws on opening.
 */
package org.ebookdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import org.ebookdroid.common.bitmaps.ByteBufferBitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class EBookMuPDFCore {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern NUMBER = Pattern.compile("-?[\\d.]+");

    private final Map<Integer, String> objects = new HashMap<>();
    private final List<PointF> pageSizes = new ArrayList<>();

    public EBookMuPDFCore(String path) throws Exception {
        this(path, null);
    }

    /** The password is not needed: a PDF's page tree is never encrypted. */
    public EBookMuPDFCore(String path, String password) throws Exception {
        RandomAccessFile file = new RandomAccessFile(new File(path), "r");
        byte[] data = new byte[(int) file.length()];
        try {
            file.readFully(data);
        } finally {
            file.close();
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF file: " + path);
        }
        // Later objects replace earlier ones with the same number, as incremental updates do.
        List<Integer> objectStreams = new ArrayList<>();
        Matcher m = OBJECT.matcher(text);
        while (m.find()) {
            int end = text.indexOf("endobj", m.end());
            if (end < 0) {
                break;
            }
            String body = text.substring(m.end(), end);
            objects.put(Integer.parseInt(m.group(1)), body);
            if (body.matches("(?s).*/Type\\s*/ObjStm\\b.*")) {
                objectStreams.add(m.end());
            }
        }
        for (int start : objectStreams) {
            readObjectStream(text.substring(start, text.indexOf("endobj", start)), data, start);
        }
        String catalog = null;
        for (String body : objects.values()) {
            if (body.matches("(?s)\\s*<<.*/Type\\s*/Catalog\\b.*")) {
                catalog = body;
            }
        }
        String pages = catalog == null ? null : resolve(value(catalog, "Pages"));
        if (pages == null) {
            throw new IOException("no page tree in " + path);
        }
        addPages(pages, null, 0, 0);
    }

    public int countPages() {
        return pageSizes.size();
    }

    /** The page's width and height in points. */
    public PointF getPageSize(int page) {
        PointF size = pageSizes.get(page);
        return new PointF(size.x, size.y);
    }

    /**
     * Draws the part of the page between the fractions left, top, right and bottom of its width
     * and height into a width x height bitmap.
     */
    public ByteBufferBitmap drawPage(int page, int width, int height, float left, float top, float right, float bottom) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.WHITE);
        float scaleX = width / Math.max(right - left, 0.0001f);
        float scaleY = height / Math.max(bottom - top, 0.0001f);
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.GRAY);
        canvas.drawRect(-left * scaleX, -top * scaleY, (1 - left) * scaleX - 1, (1 - top) * scaleY - 1, border);
        return new ByteBufferBitmap(bitmap);
    }

    public void onDestroy() {
        objects.clear();
    }

    private void addPages(String node, String mediaBox, int rotate, int depth) {
        String box = value(node, "MediaBox");
        mediaBox = box == null ? mediaBox : box;
        String turn = value(node, "Rotate");
        rotate = turn == null ? rotate : Integer.parseInt(turn.trim());
        if (node.matches("(?s).*/Type\\s*/Page\\b.*")) {
            float[] r = numbers(resolve(mediaBox == null ? "[0 0 612 792]" : mediaBox));
            float w = Math.abs(r[2] - r[0]);
            float h = Math.abs(r[3] - r[1]);
            pageSizes.add(rotate % 180 == 0 ? new PointF(w, h) : new PointF(h, w));
            return;
        }
        String kids = resolve(value(node, "Kids"));
        if (kids == null || depth > 64) {
            return;
        }
        Matcher m = REF.matcher(kids);
        while (m.find()) {
            String kid = objects.get(Integer.parseInt(m.group(1)));
            if (kid != null) {
                addPages(kid, mediaBox, rotate, depth + 1);
            }
        }
    }

    /** The raw value of /key in a dictionary: an array, a reference, a number or a name. */
    private static String value(String dict, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R|-?[\\d.]+|/\\w+)").matcher(dict);
        return m.find() ? m.group(1) : null;
    }

    /** Follows an indirect reference to the object it names. */
    private String resolve(String value) {
        if (value == null) {
            return null;
        }
        Matcher m = REF.matcher(value);
        if (m.matches()) {
            return objects.get(Integer.parseInt(m.group(1)));
        }
        return value;
    }

    private static float[] numbers(String array) {
        float[] r = new float[4];
        Matcher m = NUMBER.matcher(array);
        for (int i = 0; i < 4 && m.find(); i++) {
            r[i] = Float.parseFloat(m.group());
        }
        return r;
    }

    /** Adds the objects packed in a compressed object stream (PDF 1.5 and later). */
    private void readObjectStream(String body, byte[] data, int bodyStart) throws Exception {
        int start = body.indexOf("stream");
        String length = resolve(value(body, "Length"));
        if (start < 0 || length == null) {
            return;
        }
        int offset = bodyStart + start + "stream".length();
        if (data[offset] == '\r') {
            offset++;
        }
        offset++;
        byte[] raw = new byte[Integer.parseInt(length.trim())];
        System.arraycopy(data, offset, raw, 0, raw.length);
        if (body.contains("/FlateDecode")) {
            Inflater inflater = new Inflater();
            inflater.setInput(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            inflater.end();
            raw = out.toByteArray();
        }
        String content = new String(raw, StandardCharsets.ISO_8859_1);
        int count = Integer.parseInt(value(body, "N").trim());
        int first = Integer.parseInt(value(body, "First").trim());
        Matcher m = NUMBER.matcher(content.substring(0, first));
        int[] header = new int[count * 2];
        for (int i = 0; i < header.length && m.find(); i++) {
            header[i] = Integer.parseInt(m.group());
        }
        for (int i = 0; i < count; i++) {
            int from = first + header[i * 2 + 1];
            int to = i + 1 < count ? first + header[i * 2 + 3] : content.length();
            if (!objects.containsKey(header[i * 2])) {
                objects.put(header[i * 2], content.substring(from, to));
            }
        }
    }
}
