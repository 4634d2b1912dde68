package com.cyvoria.eReader.fragment.bookshelf;

/**
 * Listener handed to the series view of a shelf; COVER_TYPE tells whether the series shows as
 * covers or as a list.
 */
public interface OnBookAction {

    enum COVER_TYPE {
        COVER, LIST
    }
}
