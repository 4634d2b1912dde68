package com.cyvoria.eReader.fragment.bookshelf;

import android.view.View;
import android.widget.PopupWindow;

import com.cyvoria.eReader.adapter.data.AdapterExtraData;

/**
 * What a shelf adapter asks of the screen that shows it: open a book, an article or a series,
 * and carry out a row's swipe actions.
 */
public interface OnAdapterAction {

    void openBookOrInfo(View clickView, String bookId, AdapterExtraData extraData);

    void openArticleOrInfo(View clickView, String articleId, int from, AdapterExtraData extraData);

    void swipeViewEditBook(String bookId);

    void swipeViewDeleteBook(String bookId);

    void swipeViewUnSubscriptionBook(String bookId);

    void swipeViewDeleteArticle(String articleId, int from);

    boolean enableEditMode();

    void selectedAll(boolean selected);

    void showSeriesBook(View convertView, View popupParent, View popupView, String bookId, OnBookAction.COVER_TYPE coverType,
                        PopupWindow.OnDismissListener dismissListener, boolean editable, int totalBooks, int position, AdapterExtraData extraData);
}
