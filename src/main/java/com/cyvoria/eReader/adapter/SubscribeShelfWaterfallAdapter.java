package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.adapter.data.AdapterExtraData;

/**
 * The followed-books (subscribe) shelf of the cloud page: the same waterfall rows as
 * CloudBookWaterfallAdapter, with their clicks going to the SubscribeClickListener set later.
 */
public class SubscribeShelfWaterfallAdapter extends CloudBookWaterfallAdapter {

    private final ClickForwarder mForwarder;

    public SubscribeShelfWaterfallAdapter(Activity context, Cursor cursor) {
        this(context, cursor, new ClickForwarder());
    }

    private SubscribeShelfWaterfallAdapter(Activity context, Cursor cursor, ClickForwarder forwarder) {
        super(context, cursor, 0, forwarder);
        mForwarder = forwarder;
    }

    public void setSubscribeClickListener(SubscribeClickListener listener) {
        mForwarder.listener = listener;
    }

    public interface SubscribeClickListener extends CloudBookListener {
    }

    private static class ClickForwarder implements CloudBookListener {
        SubscribeClickListener listener;

        @Override
        public void onOpenBookInfo(CursorAdapter adapter, String bookId, AdapterExtraData extraData) {
            if (listener != null) listener.onOpenBookInfo(adapter, bookId, extraData);
        }

        @Override
        public void onClickSubscription(String bookId) {
            if (listener != null) listener.onClickSubscription(bookId);
        }
    }
}
