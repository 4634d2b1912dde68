package com.cyvoria.eReader.util.shepdflib;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a streamed PDF as its meta file gives it: where the header, footer, trailer,
 * cross-reference table and root node lie, the page tree nodes, the shared objects and the pages.
 */
public class ShePDFMetaInfo {
    public Location header;
    public Location footer;
    public Location trailer;
    public Location xref;
    public Location rootNode;
    public int pagesNodeCount;
    public List<Location> pagesNodes = new ArrayList<Location>();
    public int objCount;
    public List<Location> objs = new ArrayList<Location>();
    public int pageCount;
    public List<PageInfo> pages = new ArrayList<PageInfo>();

    public void clear() {
        header = footer = trailer = xref = rootNode = null;
        pagesNodeCount = objCount = pageCount = 0;
        pagesNodes.clear();
        objs.clear();
        pages.clear();
    }
}
