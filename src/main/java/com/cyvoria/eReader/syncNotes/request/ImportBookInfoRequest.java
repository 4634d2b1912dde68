/*
 * Sends an imported book's metadata to the server, either creating a new record with POST or
 * updating one with PUT when a book info id already exists. The constructor picks the method and
 * fills the form fields. A POST without sha1, format or size returns early with no body at all.
 * After a successful POST, the server's id is stored as the book's source in the database, keyed
 * by sha1. A failure is only logged.
 */
package com.cyvoria.eReader.syncNotes.request;

import com.cyvoria.eReader.book.data.BookInfoForPostPisData;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerBookImportBookInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import zk.android.networking.RequestError;

public class ImportBookInfoRequest extends PISRequest {

	private BookInfoForPostPisData mBookInfo;
	private boolean mIsPutRequest = false;
	private final String TAG = "ImportBookInfoRequest";
	
	public ImportBookInfoRequest(String acount, long uid, String url, BookInfoForPostPisData bookInfo) {
		super(acount, uid, url);
		SystemManager.dbgLog("DeBug", "ImportBookInfoRequest ImportBookInfoRequest url = "+url);
		mBookInfo = bookInfo;
		
		// bookInfo must not be null because it is used here; a non-empty id selects an update.
		if(mBookInfo.getBookInfoId() != null && !"".equals(mBookInfo.getBookInfoId())){
			setRequestMethod(RequestType.PUT);
			mIsPutRequest = true;
		}
		
		if(!mIsPutRequest){
			// A create needs sha1, format and size, where -1 means no format. If any is missing,
			// the constructor returns before adding any field, including author and cover.
			if(mBookInfo.getSha1() == null || mBookInfo.getSha1().equals("") 
				|| mBookInfo.getFormat() == -1|| mBookInfo.getSize() == null
				|| mBookInfo.getSize().equals("")){
				return;
			}
		}
		
		if(mIsPutRequest){
			// An update sends the title but not sha1, format or size. The name is wrapped as a
			// JSON object, so He said "hi" becomes {"original":"He said \"hi\""}.
			if(mBookInfo.getBookName() != null) addEntity("title","{\"original\":"+toJsonString(mBookInfo.getBookName())+"}");
		}else{
			addEntity("sha1",bookInfo.getSha1());	
			addEntity("format",String.valueOf(mBookInfo.getFormat()));
			addEntity("size",bookInfo.getSize());
			if(mBookInfo.getBookName() != null) addEntity("title","{\"original\":"+toJsonString(mBookInfo.getBookName())+"}");
		}
		if(mBookInfo.getAuthor() != null) addEntity("author", mBookInfo.getAuthor());
		
		if(mBookInfo.getDescription() != null) addEntity("description", mBookInfo.getDescription());
		if(mBookInfo.getPublicationDate() != null){
			try{
				// The value is multiplied by 1000, so "86400" is sent as "86400000". A non-numeric
				// value throws and the field is skipped.
				addEntity("publicationDate", String.valueOf(Long.valueOf(mBookInfo.getPublicationDate())*1000));
			}catch(Exception e){
			}
		}
		// -1 means no direction is set, and the field is left out.
		if(mBookInfo.getDirection() != -1) addEntity("direction", String.valueOf(mBookInfo.getDirection()));
		if(mBookInfo.getCoverPath() != null){			
			String path = mBookInfo.getCoverPath().replace("file://", "");
			if(new File(path).exists()){
				addFileEntity("frontCover", path);
			}else{
				SystemManager.dbgLog("DeBug", "Cover file is not exists");
			}
		}
	}
	
	// quoted and escaped JSON string literal of the value
	private static String toJsonString(String value) {
		// Gson adds the quotes and escapes quotes and backslashes; String.valueOf turns null into
		// "null".
		return new Gson().toJson(String.valueOf(value));
	}
	
	@Override
	protected void onRequestFinished(InputStream iStream) {		
		super.onRequestFinished(iStream);
		try{
			// The body is read and logged for both methods but parsed only for POST.
			String contentString = com.cyvoria.log.LogSystemManager.InputStreamTOString(iStream);
			SystemManager.dbgLog("DeBug", TAG + " onRequestFinished contentString = "+contentString);
			if(mType == RequestType.POST){
				Gson gson = new Gson();
				ServerBookImportBookInfo response = gson.fromJson(new InputStreamReader(com.cyvoria.log.LogSystemManager.StringTOInputStream(contentString)), ServerBookImportBookInfo.class);
				// The database is written only when the server returns a non-empty id.
				if(response != null && response.id != null && !response.id.equals("")){
					BookDBManager.getInst().updateBookDetailBookSource(mBookInfo.getSha1(), response.id);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	@Override
	protected void onRequestFail(RequestError error) throws Exception {	
		super.onRequestFail(error);
		if(error != null) SystemManager.dbgLog("DeBug", TAG + " onRequestFail error = "+error.getResponseCode());		
	}
}
