/*
 * Static text helpers: %s substitution, UTF-8 file reading and writing, log appending, hex and
 * date formatting, tag stripping, truncation, and a delimiter encoding that concatFormatString
 * writes and decomposeFormatString splits back into lists. Clipboard calls pass straight to
 * SheClipboardManager.
 */
package com.cyvoria.eReader.util;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StringUtil {
	public static String DELIMITER1 = "#";
	public static String DELIMITER2 = "&";
	public static String DELIMITER3 = "@";
	public static String DELIMITER4 = "%";
	public static String DELIMITER5 = "^";
	public static String DELIMITER6 = "|";
	
	/**
	 * Replaces each %s with the matching argument's toString(), in order, so "a%sb%s" with 1 and 2
	 * gives "a1b2". A null argument throws.
	 */
	public static String formStringByToken(String contentFormat,Object... contentArgs){
		return StringUtil.processStringToken(contentFormat, contentArgs).toString();
	}
	
	private static StringBuilder processStringToken(String contentFormat,Object... contentArgs){
		String[] contentFormatList = contentFormat.split("%s");
		StringBuilder sb = new StringBuilder();		
		for(int i = 0; i < contentArgs.length; i++) {
			sb.append(contentFormatList[i]);
			sb.append(contentArgs[i].toString());
		}
		return sb;
	}
	
	/**
	 * Overwrites the file with the UTF-8 bytes of str. Failures are only printed, and the stream
	 * is closed in either case.
	 */
	@Deprecated
	public static void stringToFile(String fileName, String str){
		FileOutputStream outputStream = null;
		
		try {
			File file = new File(fileName);
			outputStream = new FileOutputStream(file);
			DataOutputStream out = new DataOutputStream(outputStream);
			out.write(str.getBytes("UTF-8"));
			outputStream.flush();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		FileUtil.safeClose(outputStream);
	}
	
	/**
	 * Reads to the end of the stream in 1 KB chunks and then closes it. On an IOException it
	 * returns whatever was read so far, decoded with the platform default charset.
	 */
	public static String readTextFile(InputStream inputStream) {
		ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
		byte buf[]=new byte[1024];
		int len;
		
		try {
			while((len=inputStream.read(buf))!=-1){
				outputStream.write(buf,0,len);
			}
			outputStream.close();
		} catch (IOException e){
		} finally {
			FileUtil.safeClose(inputStream);
		}
		
		return outputStream.toString();
    }
	
	public static void appendLog(File log, String line){  
        if (!log.exists()) {  
            try {
                log.createNewFile();
            }catch (IOException e){
                e.printStackTrace();  
            }  
        }  
        BufferedWriter writer = null;
        try {  
            // Passing true opens FileWriter in append mode, so earlier lines are kept.
            writer = new BufferedWriter(new FileWriter(log, true));
            writer.append(line);
            writer.newLine(); 
            writer.close(); 
        }catch (IOException e){
            e.printStackTrace();  
        }finally{
            FileUtil.safeClose(writer);
        }  
    }
	
	public static String fromFile(String filePath){
		File f = new File(filePath);
		if(!f.exists()) return null;
		
		return fromFile(f);
	}
	
	/**
	 * Returns null on any exception. Setting fr to null after a successful close stops the finally
	 * block from closing it a second time.
	 */
	public static String fromFile(File f){
		Reader fr = null;
		StringBuilder contentBuff;
		
		try {
			contentBuff = new StringBuilder();
			fr = new InputStreamReader(new FileInputStream(f), "UTF-8");
					
			int c;
			while ((c = fr.read()) > -1) contentBuff.append((char)c);
			fr.close(); 
			fr = null;
			return contentBuff.toString();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			FileUtil.safeClose(fr);
		}
		return null;
	}
	
	/**
	* Convert an array of byte to a printable string
	*/
	
	public static String asHex(byte buf[]) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;
		for (i = 0; i < buf.length; i++){
			// Masking with 0xff maps negative bytes to 0..255, so -1 gives "ff". Values below 0x10
			// get a leading zero, so 10 gives "0a".
			if (((int) buf[i] & 0xff) < 0x10) strbuf.append("0");
			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}
		return strbuf.toString();
	}
	
	/**
	 * cc_time must be decimal epoch milliseconds, or Long.valueOf throws. The output uses the
	 * default time zone.
	 */
	public static String getStrTime(String cc_time) {  
	    String re_StrTime = null;  
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");  
	    long lcc_time = Long.valueOf(cc_time);  
	    re_StrTime = sdf.format(new Date(lcc_time));  
	    return re_StrTime;  
	}
	
	public static String getStrTime2(long time, String format) {  
	    String re_StrTime = null;  
	    SimpleDateFormat sdf = new SimpleDateFormat(format);  
	    re_StrTime = sdf.format(new Date(time));  
	    return re_StrTime;  
	}
	
	public static String filterHtml(String html){
		// The class [.[^<]] matches any character except '<', so each '<...>' span with no inner
		// '<' is removed: "<b>hi</b>" becomes "hi".
		return html.replaceAll ("<[.[^<]]*>", "");
	}
	
	public static String ellipsize(String charContent, int limit){
		// The test uses >=, so a string exactly limit long still gets the suffix: "hello" with
		// limit 5 gives "hello ...". A null value is returned unchanged.
		if (charContent != null && charContent.length() >= limit) charContent = charContent.substring(0, limit) + " ...";
		return charContent;
	}
	
	/**
	 * Null or empty values become "NA", and every value, the last one too, is followed by the
	 * element delimiter. The entry delimiter is added at the end if given, so ("#", "&", "a",
	 * null) gives "a#NA#&".
	 */
	public static String concatFormatString(String eachElementDelimiter, String eachEntryDelimiter, String...strings){
		if (eachElementDelimiter == null || eachElementDelimiter.length() == 0) return null;
		
		String delContent = "";
		for(String str : strings){
			if (null == str || str.length() == 0) str = "NA";
			delContent = delContent + str;
			delContent = delContent + eachElementDelimiter;
		}
		
		if (eachEntryDelimiter != null && eachEntryDelimiter.length() > 0) delContent = delContent + eachEntryDelimiter;
		return delContent;
	}
	
	/**
	 * Both delimiters go to String.split as regular expressions, and trailing empty pieces are
	 * dropped, so "a#NA#&" gives [[a, NA]]. "NA" is not turned back into null.
	 */
	public static List<List<String>> decomposeFormatString(String eachElementDelimiter, String eachEntryDelimiter, String formatContent){
		if (eachElementDelimiter == null || eachElementDelimiter.length() == 0 || formatContent == null || formatContent.length() == 0) return null;
		String[] resultset;
		// Without an entry delimiter the whole content is a single entry
		if (eachEntryDelimiter == null || eachEntryDelimiter.length() == 0) resultset = new String[] { formatContent };
		else resultset = formatContent.split(eachEntryDelimiter);
		
		List<List<String>> formatStructureList = new ArrayList<List<String>>();
		for(String result : resultset){
			// Wrapped in an ArrayList because Arrays.asList returns a fixed-size list.
			formatStructureList.add(new ArrayList<String>(Arrays.asList(result.split(eachElementDelimiter))));
		}
		return formatStructureList;
	}
	
	public static boolean copyToClipboard(Context context, String content) {
		return SheClipboardManager.copyToClipboard(context, content);
	}

	public static String readFromClipboard(Context context) {
		return SheClipboardManager.readFromClipboard(context);
	}
}
