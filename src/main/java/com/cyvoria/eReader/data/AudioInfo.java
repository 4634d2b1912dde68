/*
 * Holds an audio product's metadata and its tracks, and copies it with clone, which duplicates
 * each track through TrackInfo.clone so the copy's list and track objects are separate from the
 * original's.
 */
package com.cyvoria.eReader.data;

import java.util.ArrayList;
import java.util.List;

public class AudioInfo {
	
	public String product_id;
	public String product_name;
	
	public String cover_path;
	public String cat_id;
	public String author;
	public String author_ori;
	public String cp;
	public String cp_ori;
	public String desc;
	
	
	public long online_date;
	public long offline_date;
	public long released;
	
	
	/**
	 * Initialized empty so clone can iterate it; clone throws if it is set to null.
	 */
	public List<TrackInfo> trackInfos = new ArrayList<AudioInfo.TrackInfo>();
	
	public AudioInfo clone(){
		AudioInfo resule = new AudioInfo();
		resule.product_id = product_id;
		resule.product_name = product_name;
		resule.cover_path = cover_path;
		resule.cat_id= cat_id;
		resule.author= author;
		resule.author_ori= author_ori;
		resule.cp= cp;
		resule.cp_ori= cp_ori;
		resule.desc= desc;
		
		resule.online_date= online_date;
		resule.offline_date= offline_date;
		resule.released= released;
		for(TrackInfo track:trackInfos){
			resule.trackInfos.add(track.clone());
		}
		
		return resule;
	}
	
	
	public static class TrackInfo{
		public int id;
		public int priority;
		public String name;
		public String content;
		public int file_length;
		public String url;
		public boolean isPlaying = false;
		
		/**
		 * Copies field by field; strings are shared, which is harmless since they are immutable,
		 * and isPlaying is carried over too.
		 */
		public TrackInfo clone(){
			TrackInfo resule = new TrackInfo();
			resule.id = id;
			resule.priority = priority;
			resule.name = name;
			resule.content = content;
			resule.file_length = file_length;
			resule.url = url;
			resule.isPlaying = isPlaying;
			return resule;
		}
	}
	

}
