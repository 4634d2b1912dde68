package com.cyvoria.eReader.util.shepdflib;

/**
 * A byte range of the PDF file (offset and length), as the meta file lists it.
 */
public class Location {
    public int start;
    public int len;
}
