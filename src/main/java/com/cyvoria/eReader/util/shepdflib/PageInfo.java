package com.cyvoria.eReader.util.shepdflib;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the PDF: its own byte range and the indices (into ShePDFMetaInfo.objs) of the objects
 * it needs.
 */
public class PageInfo {
    public Location loc = new Location();
    public int objCountInPage;
    public List<Integer> objsInPage = new ArrayList<Integer>();
}
