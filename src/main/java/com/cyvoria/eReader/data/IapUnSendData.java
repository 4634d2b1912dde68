/*
 * Holds in-app-purchase item/token pairs and converts lists of them to and from one delimited
 * string. Each entry is written as itemId + ",IAP_TOKEN=" + token, and entries are joined with
 * ",IAP_ROW=". Entries with a null or empty itemId or token are dropped on every path, and two
 * entries match when both itemId and token are equal.
 */
package com.cyvoria.eReader.data;

import java.util.ArrayList;
import java.util.List;

public class IapUnSendData {

	public static final String cutStrIapRow = ",IAP_ROW=";
	public static final String cutStrIapToken = ",IAP_TOKEN=";
	public String itemId;
	public String token;
	
	/**
	 * Never written by DataToString and ignored by isSameData, so it is lost in a round trip
	 * through a string.
	 */
	public String errorMsg;
	
	public IapUnSendData(String itemId, String token){
		this.itemId = itemId;
		this.token = token;
	}
	
	public IapUnSendData(String itemId, String token, String errorMsg) {
		this.itemId = itemId;
		this.token = token;
		this.errorMsg = errorMsg;
	}

	/**
	 * Returns the list it modified, creating one when given null; data must not be null. Invalid
	 * or duplicate entries leave the list unchanged.
	 */
	public static List<IapUnSendData> ListAddData(IapUnSendData data, List<IapUnSendData> list){
    	if (list == null)list = new ArrayList<IapUnSendData>();
    	if (data.itemId == null || data.itemId.length() == 0)return list;
    	if (data.token == null || data.token.length() == 0)return list;
    	if (IsExistsList(data,list))return list;
    	list.add(data);
    	
    	return list;
    }
    
    public static List<IapUnSendData> ListDelData(IapUnSendData data, List<IapUnSendData> list){
    	if (list == null)list = new ArrayList<IapUnSendData>();
    	if (data.itemId == null || data.itemId.length() == 0)return list;
    	if (data.token == null || data.token.length() == 0)return list;
    	if (!IsExistsList(data,list))return list;
    	
        // Removes the first match only; a duplicate further on stays.
        int pos = GetDataPosition(data,list);
        if (pos >=0)list.remove(pos);
        
        return list;
    }
    
    public static IapUnSendData StringToData(String s){
    	if (s == null || s.length() == 0)return null;
    	IapUnSendData result = null;
        // split takes a regular expression, but this delimiter has no special characters. Trailing
        // empty parts are dropped, so "A,IAP_TOKEN=" yields one part and the row is rejected; a
        // token containing the delimiter yields three parts and is rejected too.
        String[] u = s.split(cutStrIapToken);
        if (u.length == 2){
        	result = new IapUnSendData(u[0],u[1]);
        }

    	return result;
    }

    public static String DataToString(IapUnSendData data){
    	if (data.itemId == null || data.itemId.length() == 0)return null;
    	if (data.token == null || data.token.length() == 0)return null;
    	
    	return data.itemId + cutStrIapToken + data.token;
    }    

    
    public static List<IapUnSendData> StringToList(String s){
    	// Returns null, not an empty list, for empty input or when no row parses.
    	if (s == null || s.length() == 0)return null;
    	List<IapUnSendData> result = null;
    	// E.g. "A,IAP_TOKEN=t1,IAP_ROW=B,IAP_TOKEN=t2" splits into "A,IAP_TOKEN=t1" and
    	// "B,IAP_TOKEN=t2", giving two entries.
    	String[] tmp = s.split(cutStrIapRow);
        List<IapUnSendData> tmpList = new ArrayList<IapUnSendData>();

        for (int i = 0; i < tmp.length; i++){
        	IapUnSendData iapData = StringToData(tmp[i]);
            if (iapData != null)tmpList.add(iapData);
        }
        
        if (tmpList.size() > 0)result = tmpList;

    	return result;
    }

    public static String ListToString(List<IapUnSendData> list){
    	if (list == null || list.size() == 0)return null;
    	String result = null;        
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++){
            String dataStr = DataToString(list.get(i));
            if (dataStr != null){
                // The row separator goes only between entries actually written, so skipped items
                // leave no stray delimiter.
                builder.append(builder.length() > 0 ? cutStrIapRow : "");
                builder.append(dataStr);
            }
        }        
        if (builder.length() > 0)result = builder.toString();
  
        return result;
    }  
    

    public static int GetDataPosition(IapUnSendData data, List<IapUnSendData> list) {
        // -2 flags invalid data or an empty list, -1 means not found, otherwise the index of the
        // first match.
        int position = -2;
    	if (data == null)return position;
    	if (data.itemId == null || data.itemId.length() == 0)return position;
    	if (data.token == null || data.token.length() == 0)return position;
    	if (list == null || list.size() == 0)return position;
    	
        position = -1;
        for (int i = 0; i < list.size(); i++){
            if (isSameData(data,list.get(i))){
                position = i;
                break;
            }
        }
  
        return position;
    }

    public static boolean IsExistsList(IapUnSendData data, List<IapUnSendData> list) {    	
    	// Invalid data counts as already present, which makes ListAddData refuse it.
    	if (data == null)return true;
    	if (data.itemId == null || data.itemId.length() == 0)return true;
    	if (data.token == null || data.token.length() == 0)return true;
    	boolean result = false;
    	if (list == null || list.size() <= 0)return result;    	
    	
        for (int i = 0; i < list.size(); i++){
            if (isSameData(data,list.get(i))){
                result = true;
                break;
            }
        }
        
        return result;
    } 
    
    public static boolean isSameData(IapUnSendData item1, IapUnSendData item2){
        // Throws if either item has a null itemId or token; the callers here check only the first
        // argument.
        return (item1.itemId.equals(item2.itemId) && item1.token.equals(item2.token));
    }
}
