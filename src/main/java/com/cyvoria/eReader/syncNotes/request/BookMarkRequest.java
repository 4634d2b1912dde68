/*
 * Sends one bookmark to the sync server and updates the local sync records to match the result.
 * The constructor taking a sync id issues a DELETE; the one taking SyncMarkData keeps the
 * inherited POST, or switches to PUT when the data already has a syncId, and fills form fields
 * from it. On success, onRequestFinished branches on mType: POST links the local row to the server
 * id and renames its image, PUT clears the modified flag, and DELETE removes the local sync note.
 * On failure, a DELETE that gets 404 still removes the note, and any other failure stops the
 * user's notes requests.
 */
package com.cyvoria.eReader.syncNotes.request;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyvoria.eReader.BuildFlag;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncNotesLogic;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.syncNotes.request.data.SyncMarkData;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import zk.android.networking.RequestError;

public class BookMarkRequest extends PISRequest {

	/**
	 * Bookmark being added or edited; the delete constructor leaves it null, and the POST and PUT
	 * branches read its _id and image.
	 */
	private SyncMarkData mData;
	/**
	 * Set only by the delete constructor, which is the only one that makes a DELETE request.
	 */
	private String mSyncId;
	private String mUserId ;
	/**
	 * super sets POST first, so DELETE has to be set afterwards.
	 */
	public BookMarkRequest(String acount, long uid, String url, String syncid) {
		super(acount, uid, url);
		mSyncId = syncid;
		setRequestMethod(RequestType.DELETE);
	}
	
	/**
	 * add  or edit
	 * @param uid
	 * @param url
	 * @param data
	 */
	public BookMarkRequest(String uid, long type, String url, SyncMarkData data) {
		// The uid string fills super's account parameter, so it is sent as the Pis-Acct header,
		// and type fills super's numeric uid parameter.
		super(uid, type, url);
		mUserId = uid ;
		mData = data;
		
		// With null data the request keeps POST and carries no body fields.
		if(mData != null){
			if(mData.syncId != null){
				// A syncId means the server already has this bookmark, so the request becomes an
				// update; otherwise it stays POST.
				setRequestMethod(RequestType.PUT);
			}
			// Each field is sent only when non-null, so missing fields are left out of the body
			// rather than sent empty.
			if(data.bookId != null) addEntity("bookId",data.bookId);
			if(data.chapId != null) addEntity("chapId",data.chapId);
			if(data.chapPercent != null) addEntity("chapPercent",data.chapPercent);
			if(data.bookPercent != null) addEntity("bookPercent",data.bookPercent);
			if(data.chapPage != null) addEntity("chapPage",data.chapPage);
			if(data.bookPage != null) addEntity("bookPage",data.bookPage);
			if(data.chapName != null) addEntity("chapName",data.chapName);
			if(data.bookName != null) addEntity("bookName",data.bookName);
			if(data.lastUpdate != null) addEntity("lastUpdate",data.lastUpdate);
			if(data.format != null) addEntity("format",data.format);
			// The flag is sent as the text "true" only when set; false is never sent.
			if(data.isImport) addEntity("isImport", data.isImport+"");
			if(data.image != null && new File(data.image).exists()){
				if(BuildFlag.openLog) Log.e("BookMarkRequest", "image path=" + data.image);
				try{
					// only attach the image when its bounds can be decoded
					BitmapFactory.Options option = new BitmapFactory.Options();
					// Reads only the image dimensions, without loading its pixels.
					option.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(data.image, option);
					// BitmapFactory leaves outWidth and outHeight at -1 when it cannot decode the
					// file, so a non-image file is not attached.
					if(option.outWidth != -1 && option.outHeight != -1){
						addFileEntity("image", data.image);
					}
				}catch(Exception e){
					// If decoding throws, the request still goes out, just without the image.
					e.printStackTrace();
				}
			}
		}
	}	
	
	@Override
	protected void onRequestFinished(InputStream iStream) {
		super.onRequestFinished(iStream);		
		try {
			// The body is read into a string so it can be logged and then wrapped again as a
			// stream for Gson.
			if(mType == RequestType.POST){
				String contentString = com.cyvoria.log.LogSystemManager.InputStreamTOString(iStream);			
				SystemManager.dbgLog("DeBug", "BookMarkRequest onRequestFinished contentString = "+contentString);		
				Gson gson = new Gson();
				SyncMarkData response = gson.fromJson(new InputStreamReader(com.cyvoria.log.LogSystemManager.StringTOInputStream(contentString)), SyncMarkData.class);
				// Maps the local bookmark _id to the server's id and records whether the server
				// returned an image.
				SyncNotesLogic.getInstance().parseBookMarkData(mData._id, response.id, response.image != null);
				// Renames the local image in the personal bookmark directory after the server id.
				SyncNotesLogic.getInstance().reNameImage(mUserId, mData.image, BookManager.getInstance().getPersonalBookMarkDir(), response.id, BookDBManager.SyncNoteType.BookMark);
				SystemManager.dbgLog("DeBug", "BookMarkRequest onRequestFinished response id = "+response.id);
				SystemManager.dbgLog("DeBug", "BookMarkRequest onRequestFinished response account = "+response.account);
			}else if(mType == RequestType.PUT){
				SyncNotesLogic.getInstance().restoreBookMarkIsModified(mData._id);
			}else if(mType == RequestType.DELETE){
				SystemManager.dbgLog("DeBug", "BookMarkRequest deleteSyncId = "+mSyncId);
				SyncNotesLogic.getInstance().deleteSyncNoteData(mSyncId);
			}
		} catch (Exception e) {
			// Any exception ends here, for example a null response when the body is empty, and the
			// toast below still shows.
			e.printStackTrace();
		}
		
		if(BuildFlag.openLog)HBApplication.showToastMsg("\u9001\u51fa\u540c\u6b65\u66f8\u7c64\u8cc7\u6599\u6210\u529f", false);	
	}	
	
	@Override
	protected void onRequestFail(RequestError error) throws Exception {
		super.onRequestFail(error);		
		if(mType == RequestType.DELETE){
			// A 404 on DELETE means the server has no such record, so the local note is removed
			// just as on success.
			if(error.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND){
				SystemManager.dbgLog("DeBug", "BookMemoRequest 404 deleteSyncId = "+mSyncId);
				SyncNotesLogic.getInstance().deleteSyncNoteData(mSyncId);
			}else{
				// Any other failure stops the remaining notes requests for this user.
				SyncNotesLogic.getInstance().stopUserNotesRequest();
			}
		}else{
			SyncNotesLogic.getInstance().stopUserNotesRequest();
		}	
		if(BuildFlag.openLog && error != null){
			try {
				// Reads the server's error body so it can be logged, and ignores any error while
				// reading it.
				InputStream iStream = urlConnection.getErrorStream();
				if(iStream != null) Log.e("BookMarkRequest", "contentString="+com.cyvoria.log.LogSystemManager.InputStreamTOString(iStream).trim());
			} catch (Exception e) {}
			HBApplication.showToastMsg("\u9001\u51fa\u540c\u6b65\u66f8\u7c64\u8cc7\u6599\u5931\u6557,"+"Code("+error.getResponseCode()+")", false);
		}		
	}	
}
