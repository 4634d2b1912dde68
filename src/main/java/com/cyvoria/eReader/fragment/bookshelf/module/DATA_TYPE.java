package com.cyvoria.eReader.fragment.bookshelf.module;

/**
 * Content kind of a home-page module tab or list.
 */
public enum DATA_TYPE {
    BOOK, AUDIO, OMIA
}
