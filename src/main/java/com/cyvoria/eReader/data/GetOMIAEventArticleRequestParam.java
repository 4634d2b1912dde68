/*
 * Bundles the session key, user id, rented flag and extra event data for an event-article request;
 * the short constructor fills in default extra data.
 */
package com.cyvoria.eReader.data;

import android.util.Pair;

public class GetOMIAEventArticleRequestParam {
	
	private String sessionKey;
	private String userId;
	private boolean isRented;
	private OMIAEventArticleExtraParam extraParam;
	
	public GetOMIAEventArticleRequestParam(String sessionKey, String userId,boolean isRented){
		this.sessionKey = sessionKey;
		this.userId = userId;
		this.isRented = isRented;
		// Default extra data is event id 0 and a pair of two empty strings, so getExtraParam is
		// non-null after this constructor.
		this.extraParam = new OMIAEventArticleExtraParam(0, new Pair<String, String>("",""));
	}
	
	public GetOMIAEventArticleRequestParam(String sessionKey, String userId,boolean isRented, OMIAEventArticleExtraParam extraParam){
		this.sessionKey = sessionKey;
		this.userId = userId;
		this.isRented = isRented;
		// Stored as given, so a null argument makes getExtraParam return null.
		this.extraParam = extraParam;
	}
	
	public String getSessionKey() {
		return sessionKey;
	}
	public String getUserId() {
		return userId;
	}
	public boolean isRented() {
		return isRented;
	}


	public OMIAEventArticleExtraParam getExtraParam() {
		return extraParam;
	}

	/**
	 * An event id plus a string pair held in an android.util.Pair.
	 */
	public  static class OMIAEventArticleExtraParam{
		private int eventId;
		private Pair<String, String> pair;
		
		public OMIAEventArticleExtraParam(int eventId,Pair<String, String> pair){
			this.eventId = eventId;
			this.pair= pair;
		}
		
		public int getEventId() {
			return eventId;
		}

		public Pair<String, String> getPair() {
			return pair;
		}

		
		
	}
	

}
