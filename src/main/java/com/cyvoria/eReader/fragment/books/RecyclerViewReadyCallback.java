package com.cyvoria.eReader.fragment.books;

/**
 * Told once a RecyclerView's layout manager has laid out its first children.
 */
public interface RecyclerViewReadyCallback {
    void onLayoutReady();
}
