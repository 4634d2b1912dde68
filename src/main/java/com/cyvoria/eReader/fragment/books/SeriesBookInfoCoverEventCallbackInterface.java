package com.cyvoria.eReader.fragment.books;

/**
 * Implemented by the series book page: told which cover of the series strip was tapped.
 */
public interface SeriesBookInfoCoverEventCallbackInterface {
    void onCoverClicked(int position);
}
