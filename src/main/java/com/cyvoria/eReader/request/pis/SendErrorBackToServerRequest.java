package com.cyvoria.eReader.request.pis;

import com.cyvoria.eReader.manager.communication.PisApiURL;
import com.cyvoria.eReader.request.PISRequest;

import java.io.InputStream;

import zk.android.networking.Request;
import zk.android.networking.RequestError;

/**
 * Reports a book the reader could not open (the book, its chapter and page, and the message shown)
 * to PIS under the member's account, as BookLogic.openBookErrorDialog hands them on.
 */
public class SendErrorBackToServerRequest extends PISRequest {
    private String userId;
    private String bookId;
    private int chapterIndex;
    private int pageIndex;
    private String errorMsg;

    public SendErrorBackToServerRequest(long requestId, String userId, String bookId, int chapterIndex, int pageIndex, String errorMsg) {
        super(requestId, PisApiURL.GetSendErrorBackUrl(), userId, PisAccept.PIS_ACCEPT_V2);
        this.userId = userId;
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
        this.pageIndex = pageIndex;
        this.errorMsg = errorMsg;
        addEntity("bookId", bookId);
        addEntity("chapterIndex", String.valueOf(chapterIndex));
        addEntity("pageIndex", String.valueOf(pageIndex));
        addEntity("errorMsg", errorMsg);
    }

    @Override
    protected void onRequestFinished(InputStream in) {
        onSuccess(null);
    }

    @Override
    public Request clone() {
        return new SendErrorBackToServerRequest(getId(), userId, bookId, chapterIndex, pageIndex, errorMsg);
    }
}
