/*
 * Reads a line-based metadata file that lists byte ranges of a remote PDF's parts (header, footer,
 * trailer, xref, root, page-tree nodes, objects and pages), makes sure a local temp file exists at
 * the remote file's size, and turns those ranges into MultiPartOffset lists for a downloader. The
 * constructor runs initPDFMetaInfo, which parses the meta file into metaInfo and then sizes the
 * temp file. If either step throws, the temp file is deleted and the error rethrown. Afterwards
 * getInitOffsets gives the ranges needed up front and getPDFAtPageOffsets the ranges of one page's
 * objects, both read from metaInfo.
 */
package com.cyvoria.eReader.util.shepdflib;

import com.cyvoria.eReader.util.net.HttpClientHelper;
import com.cyvoria.eReader.util.stream.SheMutliPartDownloader.MultiPartOffset;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * PDF download helper.
 */
public class ShePDFDLHelper {

    private String pdfFileUrl;
    private String localMetaTmpPath;
    private String localPdfTmpPath;

    /**
     * Filled by parseShePDFMetaInfo; every offset getter reads its locations, counts and lists.
     */
    private ShePDFMetaInfo metaInfo;

    /**
     * True when the PDF temp file already had content at construction, false when it was empty and
     * has just been sized.
     */
    private boolean alreadyInit = false;

    /**
     * Line kinds that parseToken derives from a line's leading text; PDF_UNKNOWN covers blank and
     * unmatched lines, which the parse loop skips.
     */
    private enum PdfSHEMetaToken {
        PDF_HEADER,
        PDF_FOOTER,
        PDF_TRAILER,
        PDF_XREF,
        PDF_ROOT,
        PDF_TOTAL_PAGES_NODES,
        PDF_PAGES_NODE,
        PDF_END_PAGES_NODE,
        PDF_TOTAL_OBJS,
        PDF_OBJ,
        PDF_END_OBJ,
        PDF_TOTAL_PAGES,
        PDF_PAGE,
        PDF_END_PAGE,
        PDF_UNKNOWN
    }

    public ShePDFDLHelper(String pdfFileUrl, String localMetaTmpPath,
                          String localPdfTmpPath) throws Exception {
        this.pdfFileUrl = pdfFileUrl;
        this.localPdfTmpPath = localPdfTmpPath;
        this.localMetaTmpPath = localMetaTmpPath;

        metaInfo = new ShePDFMetaInfo();

        try {
            initPDFMetaInfo();
            return;

        } catch (Exception e) {
            // Deletion does not check alreadyInit, so a failed parse also removes a temp file with
            // content from an earlier run.
            deletePdfTmpFile();
            throw new Exception(e);
        }
    }

    /**
     * Parsing runs first, so a bad meta file throws before any network request for the file size
     * is made.
     */
    public void initPDFMetaInfo() throws Exception {
        parseShePDFMetaInfo(localMetaTmpPath);
        createPaddingEmptyFile(pdfFileUrl, localPdfTmpPath);
    }

    /**
     * Reads one line per pass and stores single locations directly. For the three counted sections
     * it hands lines to a section parser until that parser rejects one. Example: the line
     * "xref,5000,300" sets metaInfo.xref to start 5000, len 300.
     */
    private void parseShePDFMetaInfo(String metaFilePath) throws Exception {
        BufferedReader br = null;
        String line;
        PdfSHEMetaToken token;
        try {
            br = new BufferedReader(new FileReader(metaFilePath));
            line = br.readLine();
            while (line != null) {
                token = parseToken(line);
                switch (token) {
                    case PDF_HEADER:
                        metaInfo.header = parseLocation(line);
                        break;
                    case PDF_FOOTER:
                        metaInfo.footer = parseLocation(line);
                        break;
                    case PDF_TRAILER:
                        metaInfo.trailer = parseLocation(line);
                        break;
                    case PDF_XREF:
                        metaInfo.xref = parseLocation(line);
                        break;
                    case PDF_ROOT:
                        metaInfo.rootNode = parseLocation(line);
                        break;
                    case PDF_TOTAL_PAGES_NODES:
                        // consume lines until the section ends; the terminating line is skipped below
                        while (parsePagesNode(line)) {
                            line = br.readLine();
                        }
                        break;
                    case PDF_TOTAL_OBJS:
                        while (parseObjects(line)) {
                            line = br.readLine();
                        }
                        break;
                    case PDF_TOTAL_PAGES:
                        while (parsePages(line)) {
                            line = br.readLine();
                        }
                        break;

                    default:  // skip
                        break;
                }
                // After a section has run to end of file, this readLine returns null again and the
                // outer loop stops.
                line = br.readLine();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Bad numbers or missing fields in any line also land here, so the constructor's
            // cleanup runs.
            throw new Exception(e);

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true while the line is the section's count line or a Pages node line; a null, empty
     * or any other line ends the section. parseObjects and parsePages follow the same pattern.
     */
    private boolean parsePagesNode(String line) {
        if (line == null || "".equals(line)) return false;

        switch (parseToken(line)) {
            case PDF_TOTAL_PAGES_NODES:
                metaInfo.pagesNodeCount = parseCount(line);
                break;

            case PDF_PAGES_NODE:
                metaInfo.pagesNodes.add(parseLocation(line));
                break;

            default:
                return false;
        }

        return true;
    }

    private boolean parseObjects(String line) {
        if (line == null || "".equals(line)) return false;

        switch (parseToken(line)) {
            case PDF_TOTAL_OBJS:
                metaInfo.objCount = parseCount(line);
                break;

            case PDF_OBJ:
                metaInfo.objs.add(parseLocation(line));
                break;

            default:
                return false;
        }

        return true;
    }

    private boolean parsePages(String line) {
        if (line == null || "".equals(line)) return false;

        switch (parseToken(line)) {
            case PDF_TOTAL_PAGES:
                metaInfo.pageCount = parseCount(line);
                break;

            case PDF_PAGE:
                metaInfo.pages.add(parsePageInfo(line));
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * key,count
     */
    private static int parseCount(String line) {
        // Example: "Total Pages,12" gives 12. A line without a comma throws
        // ArrayIndexOutOfBoundsException, a space after the comma makes parseInt throw, and fields
        // after the second are ignored.
        if (line == null || "".equals(line)) return -1;

        String[] partsStr = line.split(",");
        return Integer.parseInt(partsStr[1]);
    }

    /**
     * key,start_offset,len
     */
    private static Location parseLocation(String line) {
        // Fields are positional: the key before the first comma is not checked here, and a line
        // with fewer than three fields throws.
        if (line == null || "".equals(line)) return null;

        Location loc = new Location();

        String[] partsStr = line.split(",");
        loc.start = Integer.parseInt(partsStr[1]);
        loc.len = Integer.parseInt(partsStr[2]);
        return loc;
    }

    /**
     * Example: "Page,100,50,2,7,9" gives location start 100, len 50, objCountInPage 2 and
     * objsInPage [7, 9]. The fourth field is stored as written and is not compared with the number
     * of indices that follow it.
     */
    private static PageInfo parsePageInfo(String line) {
        if (line == null || "".equals(line)) return null;

        PageInfo page = new PageInfo();

        String[] partsStr = line.split(",");
        page.loc.start = Integer.parseInt(partsStr[1]);
        page.loc.len = Integer.parseInt(partsStr[2]);
        page.objCountInPage = Integer.parseInt(partsStr[3]);
        for (int i = 4; i < partsStr.length; i++) {
            page.objsInPage.add(Integer.parseInt(partsStr[i]));
        }
        return page;
    }

    private static PdfSHEMetaToken parseToken(String line) {
        if (line == null || "".equals(line)) return PdfSHEMetaToken.PDF_UNKNOWN;

        // Prefixes match first-wins and case-sensitively, so the order of tests matters: "Total
        // Pages Nodes" must be tested before "Total Pages", and "Pages node" before "Page".
        if (line.startsWith("header"))
            return PdfSHEMetaToken.PDF_HEADER;
        else if (line.startsWith("footer"))
            return PdfSHEMetaToken.PDF_FOOTER;
        else if (line.startsWith("trailer"))
            return PdfSHEMetaToken.PDF_TRAILER;
        else if (line.startsWith("xref"))
            return PdfSHEMetaToken.PDF_XREF;
        else if (line.startsWith("Root"))
            return PdfSHEMetaToken.PDF_ROOT;
        else if (line.startsWith("Total Pages Nodes"))
            return PdfSHEMetaToken.PDF_TOTAL_PAGES_NODES;
        else if (line.startsWith("Pages node"))
            return PdfSHEMetaToken.PDF_PAGES_NODE;
        else if (line.startsWith("End Pages Nodes"))
            return PdfSHEMetaToken.PDF_END_PAGES_NODE;
        else if (line.startsWith("Total Objets"))
            return PdfSHEMetaToken.PDF_TOTAL_OBJS;
        else if (line.startsWith("Object"))
            return PdfSHEMetaToken.PDF_OBJ;
        else if (line.startsWith("End Objets"))
            return PdfSHEMetaToken.PDF_END_OBJ;
        else if (line.startsWith("Total Pages"))
            return PdfSHEMetaToken.PDF_TOTAL_PAGES;
        else if (line.startsWith("Page"))
            return PdfSHEMetaToken.PDF_PAGE;
        else
            return PdfSHEMetaToken.PDF_UNKNOWN;
    }

    /**
     * Creates the local file padded to the remote size if it is empty;
     * sets alreadyInit when the file already had content.
     *
     * @param url: PDF download URL
     */
    private void createPaddingEmptyFile(String url, String filePath) throws Exception {
        File f = null;
        RandomAccessFile raf = null;

        try {
            f = new File(filePath);
            raf = new RandomAccessFile(f, "rw");
            // An empty or newly created file counts as first use and is extended to the remote
            // length. Existing content is left untouched and no size request is made.
            if (raf.length() < 1) {
                alreadyInit = false;
                raf.setLength(getFileSize(url));

            } else {
                // Already existed before this time
                alreadyInit = true;
            }

        } catch (Exception e) {
            // Removing the file on failure means the next construction finds no content and sizes
            // the file again, instead of setting alreadyInit.
            if (f != null) {
                f.delete();
            }

            throw new Exception(e);

        } finally {
            if (raf != null) {
                // This runs even after a failure; an exception from close replaces any exception
                // already being thrown.
                raf.close();
            }
        }
    }

    /**
     * Sends a GET through OkHttp's HttpURLConnection adapter and returns the Content-Length
     * header. getContentLength connects implicitly and returns -1 when the header is missing or
     * too large for an int. The body is never read; disconnect in finally drops the connection.
     */
    private int getFileSize(String urlStr) throws Exception {
        HttpURLConnection urlConn = null;

        try {
            URL url = new URL(urlStr);
            urlConn = new OkUrlFactory(HttpClientHelper.getOkHttpClient()).open(url);

		/* Connect timeout of 10 seconds */
            urlConn.setConnectTimeout(10 * 1000);
            urlConn.setRequestMethod("GET");

		/* getContentLength() returns the number of bytes transferred */
            return urlConn.getContentLength();

        } catch (Exception e) {
            throw new Exception(e);

        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    /**
     * Builds the ranges in a fixed order: header, footer, trailer, xref and root, then each
     * page-tree node, then each page's own location. The loops run to the declared counts rather
     * than the list sizes, so a count above the number of parsed lines throws
     * IndexOutOfBoundsException. Example: two page-tree nodes and three pages give 5 + 2 + 3 = 10
     * ranges.
     */
    public List<MultiPartOffset> getInitOffsets() {
        List<MultiPartOffset> pdfMetaOffsets = new LinkedList<MultiPartOffset>();

        // pdf header
        MultiPartOffset headerOffset = new MultiPartOffset();
        headerOffset.offset = metaInfo.header.start;
        headerOffset.length = metaInfo.header.len;
        pdfMetaOffsets.add(headerOffset);

        // pdf footer
        MultiPartOffset footerOffsets = new MultiPartOffset();
        footerOffsets.offset = metaInfo.footer.start;
        footerOffsets.length = metaInfo.footer.len;
        pdfMetaOffsets.add(footerOffsets);

        // pdf trailer
        MultiPartOffset trailerOffsets = new MultiPartOffset();
        trailerOffsets.offset = metaInfo.trailer.start;
        trailerOffsets.length = metaInfo.trailer.len;
        pdfMetaOffsets.add(trailerOffsets);

        // xref
        MultiPartOffset xrefOffsets = new MultiPartOffset();
        xrefOffsets.offset = metaInfo.xref.start;
        xrefOffsets.length = metaInfo.xref.len;
        pdfMetaOffsets.add(xrefOffsets);

        // root node
        MultiPartOffset rootOffsets = new MultiPartOffset();
        rootOffsets.offset = metaInfo.rootNode.start;
        rootOffsets.length = metaInfo.rootNode.len;
        pdfMetaOffsets.add(rootOffsets);

        // pages nodes
        Location _loc;
        MultiPartOffset pageNodesOffsets;
        for (int i = 0; i < metaInfo.pagesNodeCount; i++) {
            _loc = metaInfo.pagesNodes.get(i);
            pageNodesOffsets = new MultiPartOffset();
            pageNodesOffsets.offset = _loc.start;
            pageNodesOffsets.length = _loc.len;

            pdfMetaOffsets.add(pageNodesOffsets);
        }

        // pages objects
        for (int i = 0; i < metaInfo.pageCount; i++) {
            // Only the page's own location is added here; the ranges of its objects come from
            // getPDFAtPageOffsets.
            _loc = metaInfo.pages.get(i).loc;

            MultiPartOffset pageObjsOffset = new MultiPartOffset();
            pageObjsOffset.offset = _loc.start;
            pageObjsOffset.length = _loc.len;

            pdfMetaOffsets.add(pageObjsOffset);
        }

        return pdfMetaOffsets;
    }

    /**
     * pageIdx is a zero-based index into the Page lines in parse order. Each object index stored
     * for the page selects an entry in the Object lines, also in parse order. Example: a page with
     * objsInPage [7, 9] yields the ranges of objs.get(7) and objs.get(9). Any index out of range
     * throws IndexOutOfBoundsException.
     */
    public List<MultiPartOffset> getPDFAtPageOffsets(int pageIdx) {
        List<MultiPartOffset> pdfAtPageOffsets = new LinkedList<MultiPartOffset>();

        PageInfo _pageInfo = metaInfo.pages.get(pageIdx);
        int _objIdxInPage;
        Location _objLoc;

        for (int i = 0; i < _pageInfo.objCountInPage; i++) {
            _objIdxInPage = _pageInfo.objsInPage.get(i);
            _objLoc = metaInfo.objs.get(_objIdxInPage);
            MultiPartOffset objOffset = new MultiPartOffset();
            objOffset.offset = _objLoc.start;
            objOffset.length = _objLoc.len;
            pdfAtPageOffsets.add(objOffset);
        }

        return pdfAtPageOffsets;
    }

    /**
     * Returned values: start, len
     */
    public int[] getMetaLength() {
        // Returns the xref location as {start, len}. metaInfo is assigned in the constructor and
        // never reset, so a constructed helper does not reach the null return.
        if (metaInfo != null) {
            int[] returnedVals = new int[2];
            returnedVals[0] = metaInfo.xref.start;
            returnedVals[1] = metaInfo.xref.len;
            return returnedVals;
        }

        return null;
    }

    public int getPdfTotalPage() {
        if (metaInfo != null) {
            // This is the count from the Total Pages line, not the number of Page lines actually
            // parsed.
            return metaInfo.pageCount;
        }

        return -1;
    }

    public boolean alreadyInit() {
        return alreadyInit;
    }

    /**
     * Only the PDF temp file is removed; the meta file at localMetaTmpPath is left in place.
     */
    public void deletePdfTmpFile() {
        File pdfTmpFile = new File(localPdfTmpPath);
        if (pdfTmpFile.exists()) {
            pdfTmpFile.delete();
        }
    }

    public void clear() {
        if (metaInfo != null) {
            // metaInfo itself stays assigned, so later getter calls skip their null branches and
            // read whatever state remains after its clear.
            metaInfo.clear();
        }
    }
}
