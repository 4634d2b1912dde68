/*
 * Reads a book's chapter files aloud through the Android TextToSpeech engine, one
 * punctuation-delimited part per utterance. Creating a player starts the engine, and its init
 * callback queues the start chapter. addQueue turns a chapter into parts through
 * getChapterContents (optional ContentProtecter round trip, Jsoup text extraction, splitting at
 * punctuation) and speaks them with QUEUE_ADD. Each part uses its queue key as the utterance id.
 * As each utterance starts, UtteranceCompleted drops its entry from mPlayingQueue, reports chapter
 * changes to the listener and, at a flagged part, queues the next chapter. pause keeps the queue
 * so a later addQueue for the same chapter can speak it again, while stop discards it.
 */
package com.cyvoria.eReader.viewer.epub;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.jsoup.Jsoup;

public class TTSPlayer {
	
	// TTS play list
	private ArrayList<TTSQueueData> mPlayingQueue;

	private Activity mActivity;

	private TTSPlayerListener mListener;
	
	private TextToSpeech mTTS;
	
	/**
	 * Marker put at every punctuation break; chapter text is split on it into parts. It is used as
	 * a regex by replaceAll and split, and holds no metacharacters, so it matches literally.
	 */
	private final String PART_SEPARATOR = "======,======";
	
	// obfuscate chapter
	private String			mFileBasePath;
	private boolean         mIsNeedObfuscate = true;
	private ArrayList<TTSPlayerChapterObj> mChapterList;
	
	/**
	 * Index into mChapterList of the chapter whose part is at the head of mPlayingQueue; stop and
	 * destory reset it to 0.
	 */
	private int mCurrentPlayPosition = -1;
	
	private boolean mTTSIsInstalled = false;
	private boolean mTTSIsReady = false;
	
	/**
	 * Set by pause and cleared by stop and addQueue; while set, utterance callbacks remove no
	 * queue entries.
	 */
	private boolean mIsClickPause = false;
	
	// TTS speak params
	HashMap<String, String> mTTSQueueMap = new HashMap<String, String>();
	
	/**
	 * When non-empty, every chapter text read is cut to begin at the first occurrence of this
	 * text, or is left whole if the text is not found.
	 */
	private String mTTSStartWord = "";
	
	public TTSPlayer(Activity activity, String fileBasePath, ArrayList<TTSPlayerChapterObj> chapterList, int startPlayPosition, boolean isNeedObf, TTSPlayerListener listener, String ttsStartWord) {
		mActivity = activity;
		mFileBasePath = fileBasePath;
		mChapterList = chapterList;
		mCurrentPlayPosition = startPlayPosition;
		mIsNeedObfuscate = isNeedObf;
		mListener = listener;
		mTTSStartWord = ttsStartWord;
		
		mPlayingQueue = new ArrayList<TTSQueueData>();
		
		// Removes the installer copy that install() writes to the same path.
		String installFolderPath = activity.getFilesDir().getAbsolutePath() + "/download";
		File ttsApk = new File(installFolderPath + "/uTTS_Engine_4_x_for_SH.apk");
		if(ttsApk.exists()) {
			ttsApk.delete();
		}
		
		// init TTS engine
        initTTS();
	}
	
	private void initTTS() {
		mTTS = new TextToSpeech(mActivity, mTTSInitListener);
        // The stored rate is applied at once, even before the engine reports ready, unlike
        // setSpeechRate.
        float speechRate = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
        mTTS.setSpeechRate(speechRate);
	}
	
	public void setSpeechRate(float rate) {
		// Calls made before onInit succeeds are dropped, not kept for later.
		if(mTTS != null && mTTSIsReady) {
			mTTS.setSpeechRate(rate);
		}
	}
	
	/**
	 * An engine that failed to start leaves the player not ready. Otherwise the engine is marked
	 * ready, and the start position is queued unless it is already speaking.
	 */
	private TextToSpeech.OnInitListener mTTSInitListener = new TextToSpeech.OnInitListener() {                 
        @Override
        public void onInit(int status) {
            if(status != TextToSpeech.SUCCESS) return;
            mTTS.setLanguage(Locale.CHINESE);
            mTTS.setOnUtteranceProgressListener(mNewTTSUtteranceListener);
            mTTS.stop();
            mTTSIsReady = true;
            if(!isPlaying()) {
                addQueue(mCurrentPlayPosition);
            }
        }
    };
    
    @Deprecated
	private TextToSpeech.OnUtteranceCompletedListener mTTSUtteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			showDeBugMsg("onUtteranceCompleted id = " + utteranceId + " , isPlaying = " + isPlaying() + " , mIsClickPause = " + mIsClickPause);
			UtteranceCompleted(utteranceId);
		}
	};

    /**
     * The work runs in onStart, not onDone, so a part leaves the queue as soon as it begins. The
     * head of mPlayingQueue is then the part after the one being spoken.
     */
    private UtteranceProgressListener mNewTTSUtteranceListener =  new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            UtteranceCompleted(utteranceId);
        }

        @Override
        public void onDone(String utteranceId) {

        }

        @Override
        public void onError(String utteranceId) {

        }
    };
    
	/**
	 * Expects utteranceId to be a queue key written as a decimal number by addQueue, since
	 * Integer.valueOf throws on anything else.
	 */
	private void UtteranceCompleted(String utteranceId) {
		int mQueueKey = Integer.valueOf(utteranceId);
		int currentPlayPosition = 0;
		
		if(!mIsClickPause) {
			for(int i = 0 ; i < mPlayingQueue.size() ; i ++) {
				showDeBugMsg("onUtteranceCompleted " + i + " , queueKey = " + mPlayingQueue.get(i).queueKey);
				if(mPlayingQueue.get(i).queueKey == mQueueKey) {
					currentPlayPosition = mPlayingQueue.get(i).chapterPosition;
					mPlayingQueue.remove(i);
					break;
				}
			}
		}
		
		// An empty queue here means the last queued part has just begun, so the listener gets the
		// end of the current chapter.
		if(mListener != null && mPlayingQueue.size() == 0) {
			mListener.onChapterPlayFinish(mCurrentPlayPosition);
			mListener.onPlayStop(mCurrentPlayPosition);
			return;
		}
		
		mCurrentPlayPosition = mPlayingQueue.get(0).chapterPosition;
		showDeBugMsg("mCurrentPlayPosition = " + mCurrentPlayPosition + " , stopQueueChapterPosition = " + currentPlayPosition);
		
		// Example: chapter 2's last part (key 14) starts and the head becomes key 15 of chapter 3,
		// so the listener gets onChapterPlayFinish(2) and then onPlayNextChapter(3).
		if(mListener != null && mCurrentPlayPosition != currentPlayPosition) {
			mListener.onChapterPlayFinish(currentPlayPosition);
			
			mListener.onPlayNextChapter(mCurrentPlayPosition);
		}
		
		// Only the one part flagged in addQueue starts the next chapter's load, and only if a
		// later chapter exists.
		if(isPlaying() && mPlayingQueue.get(0).isAddNextQueue) {
			if((mCurrentPlayPosition+1) >= mChapterList.size()) return;
			
			addQueue(mCurrentPlayPosition+1);
		}
	}
	
	
	/**
	 * Collapses runs of separators left by adjacent punctuation. For three in a row, replaceAll
	 * matches the first pair only, which leaves two; the recursive call then leaves one.
	 */
	private String filterDoublePartSeparator(String contents) {
		if(contents.contains(PART_SEPARATOR + PART_SEPARATOR)) {
			String separator = PART_SEPARATOR + PART_SEPARATOR;
			contents = contents.replaceAll(separator, PART_SEPARATOR);
			if(contents.contains(PART_SEPARATOR + PART_SEPARATOR)) {
				contents = filterDoublePartSeparator(contents);
			}
		}
		return contents;
	}

	// Dynamic jump TTS result
	public void setStartWord(String startWord) {
		mTTSStartWord = startWord;
	}

	/**
	 * Takes one of three paths: an empty queue loads startPlayPosition from key 0; the same
	 * chapter as the head with parts still queued speaks those parts again (resume after pause);
	 * any other chapter is appended after the queued ones.
	 */
	public void addQueue(int startPlayPosition) {
		if(!isReady()) return;
		
		mIsClickPause = false;
		
		showDeBugMsg("addQueue mPlayingQueue.size() = " + mPlayingQueue.size());
		showDeBugMsg("addQueue mCurrentPlayPosition = " + mCurrentPlayPosition + " , position = " + startPlayPosition);
		if(mListener != null && !isPlaying()) {
			mListener.onPlayStart(startPlayPosition);
		}
		
		if(mPlayingQueue.size() == 0) {
			showDeBugMsg("addQueue if 1");
			mCurrentPlayPosition = startPlayPosition;
		} else if(mCurrentPlayPosition == startPlayPosition) {
			showDeBugMsg("addQueue if 2");
			for(int i = 0 ; i < mPlayingQueue.size() ; i ++) {
		    	mTTSQueueMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + mPlayingQueue.get(i).queueKey);
		    	String partContents = mPlayingQueue.get(i).contents;
		    	showDeBugMsg("addQueue queueKey = " + mPlayingQueue.get(i).queueKey + ", partContents = " + partContents);
		    	mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
			}
			return;
		} else {
			showDeBugMsg("addQueue if 3");
			// Keys keep rising across chapters, so utterance ids stay unique within the queue.
			int startQueueKey = mPlayingQueue.get(mPlayingQueue.size()-1).queueKey + 1;
			showDeBugMsg("addQueue startQueueKey = " + startQueueKey);
			
			String chapterContents = getChapterContents(startPlayPosition);
			if(chapterContents == null || "".equals(chapterContents)) return;
			
			String[] returnArray = chapterContents.split(PART_SEPARATOR);
			// split drops trailing empty strings, so text made only of separators gives an empty
			// array here.
			if(returnArray.length < 1) return;
			
			// This marks the part where the next chapter gets queued, leaving about the last tenth
			// of the parts still ahead. For 25 parts: ceil(2.5) = 3, so 25 - 3 - 1 = 21. 0.1f
			// widened to double is slightly above 0.1, so 10 parts give ceil 2 and index 7. For 1
			// part the index would be -1, so the first part is flagged instead.
			int startLoadNextId = Math.max(0, returnArray.length - (int) Math.ceil((double) returnArray.length * 0.1f) - 1);
			showDeBugMsg("addQueue array size = " + returnArray.length + " , startLoadNextId = " + startLoadNextId);
			
			// Holds only the new parts, so the parts already handed to the engine are not spoken
			// twice.
			ArrayList<TTSQueueData> tempList = new ArrayList<TTSPlayer.TTSQueueData>();
			for(int i = 0 ; i < returnArray.length ; i ++) {
				TTSQueueData tmpQueue = new TTSQueueData();
				tmpQueue.chapterPosition = startPlayPosition;
				tmpQueue.queueKey = startQueueKey + i;
				tmpQueue.contents = returnArray[i];
				if(i == startLoadNextId) {
					tmpQueue.isAddNextQueue = true;
				}
				mPlayingQueue.add(tmpQueue);
				tempList.add(tmpQueue);
			}
			
			for(int i = 0 ; i < tempList.size() ; i ++) {
		    	mTTSQueueMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + tempList.get(i).queueKey);
		    	String partContents = tempList.get(i).contents;
		    	showDeBugMsg("addQueue queueKey = " + tempList.get(i).queueKey + ", partContents = " + partContents);
		    	mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
			}
			
			tempList.clear();
			return;
		}
		
		// Reached only from the empty-queue path, so the parts built below are the whole queue and
		// are all spoken.
		String chapterContents = getChapterContents(mCurrentPlayPosition);
		if(chapterContents == null || "".equals(chapterContents)) return;
		
		String[] returnArray = chapterContents.split(PART_SEPARATOR);
		if(returnArray.length < 1) return;
		
		int startLoadNextId = Math.max(0, returnArray.length - (int) Math.ceil((double) returnArray.length * 0.1f) - 1);
		showDeBugMsg("addQueue array size = " + returnArray.length + " , startLoadNextId = " + startLoadNextId);
		
		for(int i = 0 ; i < returnArray.length ; i ++) {
			TTSQueueData tmpQueue = new TTSQueueData();
			tmpQueue.chapterPosition = mCurrentPlayPosition;
			tmpQueue.queueKey = i;
			tmpQueue.contents = returnArray[i];
			if(i == startLoadNextId) {
				tmpQueue.isAddNextQueue = true;
			}
			
			mPlayingQueue.add(tmpQueue);
		}
		
		for(int i = 0 ; i < mPlayingQueue.size() ; i ++) {
	    	mTTSQueueMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + mPlayingQueue.get(i).queueKey);
	    	String partContents = mPlayingQueue.get(i).contents;
	    	showDeBugMsg("addQueue queueKey = " + mPlayingQueue.get(i).queueKey + ", partContents = " + partContents);
	    	mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
		}
		
		// The first part never comes to the head after a start, so a chapter too short to flag a
		// later part gets the next chapter queued now.
		if(startLoadNextId == 0 && (mCurrentPlayPosition+1) < mChapterList.size()) {
			addQueue(mCurrentPlayPosition+1);
		}
	}
	
	private String getChapterContents(int position) {
		if(!isReady()) return null;
		StringBuffer contents = new StringBuffer();
		
		// Get TTS contents
		TTSPlayerChapterObj chapterData = getChapterObj(position);
		
		if(chapterData == null) return null;
		
		String chapterPath = mFileBasePath + chapterData.fileName;
		File chapterFile = new File(chapterPath);
		if(!chapterFile.exists()) return null;
		
		// check chapter is obfuscate or not?
		if(mIsNeedObfuscate) {
        	ContentProtecter cp = ContentProtecter.getInstance(chapterPath, true, (int)chapterFile.length());
			if(cp != null) { // is ob file
				if(!cp.deObfuscate()) return null;
			}
        }
		
		FileReader   reader = null;
        BufferedReader buffReader = null;
        
        try {
            reader = new FileReader(chapterFile);
            buffReader = new BufferedReader(reader);

            String line = buffReader.readLine();
            // Lines are joined with no separator, so plain line breaks add no pause; only br tags
            // turn into part breaks below.
            while (line != null) {
            	contents.append(line);
                line = buffReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	FileUtil.safeClose(reader);
        	FileUtil.safeClose(buffReader);
        }
        
        if(mIsNeedObfuscate) {
        	ContentProtecter.getInstance(chapterPath, true, (int)chapterFile.length()).obfuscate();
        }
        
        // Each br tag becomes a full stop before Jsoup drops the markup, so it later splits parts.
        String returnContents = Jsoup.parse(contents.toString().replaceAll("(?i)<br[^>]*>", "。")).getElementsByTag("body").text();
		if(returnContents != null && !"".equals(returnContents) && mTTSStartWord != null && !"".equals(mTTSStartWord)) {
			int ttsStartPosition = returnContents.indexOf(mTTSStartWord);
			
			if(ttsStartPosition >= 0) {
				returnContents = returnContents.substring(ttsStartPosition);
			}
		}
        
        // Dot and question mark are escaped because replaceAll takes a regex; adjacent marks yield
        // doubled separators, which are collapsed next.
        returnContents = returnContents.replaceAll(",", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("，", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("。", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("\\.", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("；", PART_SEPARATOR);
        returnContents = returnContents.replaceAll(";", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("、", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("？", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("\\?", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("！", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("!", PART_SEPARATOR);
        returnContents = returnContents.replaceAll("……", PART_SEPARATOR);
        
        returnContents = filterDoublePartSeparator(returnContents);
        
        return returnContents;
	}
	
	private TTSPlayerChapterObj getChapterObj(int position) {
		TTSPlayerChapterObj chapterModel = null;
		// Returns null for a null list or an index outside 0 to size-1.
		if(mChapterList != null && position >= 0 && position < mChapterList.size()) {
			chapterModel = mChapterList.get(position);
		}
		return chapterModel;
	}
	
	public int getCurrentPlayPosition() {
		return mCurrentPlayPosition;
	}
	
	/**
	 * Copies the bundled engine package from assets into files/download in 1 KB chunks, then opens
	 * it with an ACTION_VIEW intent. The read grant on the FileProvider URI lets the receiving app
	 * open the file.
	 */
	public static void install(Activity activity) {
		AssetManager assetManager = activity.getAssets();
		InputStream in = null;
		OutputStream out = null;
		
		try {
			String installFolderPath = activity.getFilesDir().getAbsolutePath() + "/download";
			File downloadFolder = new File(installFolderPath);
			if(!downloadFolder.exists()) {
				downloadFolder.mkdirs();
			}
			in = assetManager.open("uTTS_Engine_4_x_for_SH.apk");
			out = new FileOutputStream(installFolderPath + "/uTTS_Engine_4_x_for_SH.apk");
			byte[] buffer = new byte[1024];
			int read;
			while((read = in.read(buffer)) != -1){
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;
			out.flush();
			out.close();
			out = null;

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileProvider.getUriForFile(activity, "com.she.eReader.eink.fileprovider", new File(installFolderPath + "/uTTS_Engine_4_x_for_SH.apk")), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			FileUtil.safeClose(in);
			FileUtil.safeClose(out);
		}
	}
	
	public boolean isInstalled() {
		mTTSIsInstalled = true;
        return mTTSIsInstalled;
	}
	
	public boolean isReady() {
		return mTTSIsReady;
	}
	
	public boolean isPlaying() {
		boolean isPlaying = false;
		
		if(mTTS != null) {
			isPlaying = mTTS.isSpeaking();
		}
		
		return isPlaying;
	}
	
	/**
	 * Also counts as empty while the engine is not ready.
	 */
	public boolean isQueueEmpty() {
		if(isReady() && mPlayingQueue != null && mPlayingQueue.size() > 0) return false;
		return true;
	}
	
	private void clearData() {
		mTTSQueueMap = new HashMap<String, String>();;
	}
	
	/**
	 * Drops every queued part and resets the position to 0, so the next addQueue builds a chapter
	 * from scratch.
	 */
	public void stop() {
		mIsClickPause = false;
		
		if(mListener != null && isPlaying()) {
			mListener.onPlayStop(mCurrentPlayPosition);
		}
		
		if(isReady()) mTTS.stop();
		mPlayingQueue = new ArrayList<TTSPlayer.TTSQueueData>();
		mCurrentPlayPosition = 0;
		
		clearData();
	}
	
	/**
	 * Keeps mPlayingQueue and the position, so addQueue(getCurrentPlayPosition()) takes the
	 * same-chapter path and speaks the remaining parts again.
	 */
	public void pause() {
		mIsClickPause = true;
		
		if(mListener != null && isPlaying()) {
			mListener.onPlayStop(mCurrentPlayPosition);
		}
		
		clearData();
		if(isReady()) mTTS.stop();
	}
	
	/**
	 * Shuts the engine down, which ends its use by this player; the queue itself is not cleared.
	 */
	public void destory() {
		mCurrentPlayPosition = 0;
		
		clearData();
		if(isReady()) {
			mTTS.stop();
			mTTS.shutdown();
		}
	}
	
	public static boolean isInstalled(Activity activity) {
        return true;
	}
	
	/**
	 * fileName is appended straight to the base path, so the base path must end with a separator.
	 */
	public static class TTSPlayerChapterObj {
		public String fileName;
		public String chapter;
		public int    startId = -1;
		public int    endId = -1;
		
		public TTSPlayerChapterObj(String chapter, String fileName) {
			this.chapter	= chapter;
			this.fileName	= fileName;
		}
	}
	
	/**
	 * One spoken part. queueKey is also its utterance id. isAddNextQueue marks the part whose
	 * arrival at the queue head loads the following chapter.
	 */
	private class TTSQueueData {
		public String contents;
		public int queueKey;
		public int chapterPosition;
		public boolean isAddNextQueue = false;
	}
	
	/**
	 * onPlayStart fires when addQueue runs while nothing is speaking. onPlayStop fires on pause,
	 * on stop, and when the queue runs out.
	 */
	public interface TTSPlayerListener {
		public void onPlayStart(int position);
		public void onPlayNextChapter(int position);
		public void onPlayStop(int position);
		public void onChapterPlayFinish(int position);
		public boolean isFilterChapter(int position);
	}
	
	private void showDeBugMsg(String msg) {
		Log.d("DeBug", "TTS " + msg);
	}
}
