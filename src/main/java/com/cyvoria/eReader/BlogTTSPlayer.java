/*
 * Reads a text aloud with the platform TextToSpeech engine, splitting it at punctuation into parts
 * queued one after another. The engine starts asynchronously; once its init callback marks the
 * player ready, addQueue splits the text, records each part in mPlayingQueue and hands them all to
 * the engine with their index as utterance id. Each completion callback removes the matching part,
 * so the list holds what is still to be spoken. pause keeps that list for a later addQueue, while
 * stop empties it, and a listener hears start, stop and finish events.
 */
package com.cyvoria.eReader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BlogTTSPlayer {
    /**
     * Stands in for each punctuation mark; its characters have no regex meaning, so split and
     * replaceAll match it literally.
     */
    private final String PART_SEPARATOR = "======,======";

    private boolean mTTSIsInstalled = false;
    private boolean mTTSIsReady = false;
    private boolean mIsClickPause = false;
    /**
     * The head part's chapterPosition after the latest completion; -1 until then, reset to 0 by
     * stop and destory.
     */
    private int mCurrentPlayPosition = -1;

    private Activity mActivity;
    private String mBlogContent;
    private BlogTTSPlayerListener mBlogTtsListener;
    private ArrayList<TTSQueueData> mPlayingQueue;
    private TextToSpeech mTTS;
    /**
     * Params reused for every speak call; only the utterance id entry is rewritten before each
     * part is queued.
     */
    HashMap<String, String> mTTSQueueMap = new HashMap<>();

    private TextToSpeech.OnInitListener mTTSInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // Callers check isReady(), so nothing is spoken before this listener sets the
            // language, attaches the completion listener and clears the engine; an engine that
            // failed to start leaves the player not ready.
            if (status != TextToSpeech.SUCCESS)
                return;
            mTTS.setLanguage(Locale.CHINESE);
            mTTS.setOnUtteranceCompletedListener(mTTSUtteranceListener);
            mTTS.stop();
            mTTSIsReady = true;
        }
    };
    private TextToSpeech.OnUtteranceCompletedListener mTTSUtteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            showDeBugMsg("onUtteranceCompleted id = " + utteranceId + " , isPlaying = " + isPlaying() + " , mIsClickPause = " + mIsClickPause);
            // Utterance ids are the decimal queueKey strings set in addQueue, so parsing recovers
            // the part's key.
            int queueKey = Integer.valueOf(utteranceId);
            int stopQueueChapterPosition = 0;

            for (int i = 0; i < mPlayingQueue.size(); i++) {
                // While a pause is in effect the loop exits before removing anything, so the
                // interrupted part stays at the head and addQueue later speaks it again from its
                // start.
                if (mIsClickPause) {
                    break;
                } else {
                    showDeBugMsg("onUtteranceCompleted " + i + " , queueKey = " + mPlayingQueue.get(i).queueKey);
                }

                if (mPlayingQueue.get(i).queueKey == queueKey) {
                    stopQueueChapterPosition = mPlayingQueue.get(i).chapterPosition;
                    mPlayingQueue.remove(i);
                    break;
                }
            }

            // An emptied queue means the last part was spoken, so the listener gets both finish
            // and stop.
            if (mBlogTtsListener != null && mPlayingQueue.size() == 0) {
                mBlogTtsListener.onPlayFinish();
                mBlogTtsListener.onPlayStop();
                return;
            }
            mCurrentPlayPosition = mPlayingQueue.get(0).chapterPosition;
            showDeBugMsg("mCurrentPlayPosition = " + mCurrentPlayPosition + " , stopQueueChapterPosition = " + stopQueueChapterPosition);

            // Finish is reported per position, only when the new head carries a different
            // chapterPosition than the part just removed.
            if (mBlogTtsListener != null) {
                if (mCurrentPlayPosition != stopQueueChapterPosition)
                    mBlogTtsListener.onPlayFinish();
            }
        }
    };


    public BlogTTSPlayer(Activity activity, BlogTTSPlayerListener blogTtsListener, String blogTtsContent) {
        mActivity = activity;
        mBlogTtsListener = blogTtsListener;
        mBlogContent = blogTtsContent;

        mPlayingQueue = new ArrayList<>();

        // Removes a package copy that install leaves at this same path, so it does not linger in
        // private storage.
        String downloadPath = mActivity.getFilesDir().getAbsolutePath() + "/download";
        File spaceFile = new File(downloadPath + "/uTTS_Engine_4_x_for_SH.apk");
        if (spaceFile.exists())
            spaceFile.delete();
        initTTS(activity.getApplicationContext());
    }

    public void setBlogContent(String blogTtsContent) {
        mBlogContent = blogTtsContent;
    }

    private void initTTS(Context c) {
        // The engine binds asynchronously; the stored speech rate is applied straight after
        // creation, while later changes go through setSpeechRate, which waits for readiness.
        mTTS = new TextToSpeech(c, mTTSInitListener);

        float speechRate = UserPreferencesManager.getInstance().getPrefTTSSpeechRate();
        mTTS.setSpeechRate(speechRate);
    }

    public void setSpeechRate(float speechRate) {
        if (mTTS != null && mTTSIsReady)
            mTTS.setSpeechRate(speechRate);
    }

    /**
     * replaceAll collapses non-overlapping pairs, so longer runs need more passes: three
     * separators in a row become two, and the recursive call turns those into one.
     */
    private String filterDoublePartSeparator(String mBlogContent) {
        if (mBlogContent.contains(PART_SEPARATOR + PART_SEPARATOR)) {
            mBlogContent = mBlogContent.replaceAll(PART_SEPARATOR + PART_SEPARATOR, PART_SEPARATOR);
            if (mBlogContent.contains(PART_SEPARATOR + PART_SEPARATOR))
                mBlogContent = filterDoublePartSeparator(mBlogContent);
        }
        return mBlogContent;
    }

    public void addQueue() {
        if (!isReady())
            return;
        mIsClickPause = false;

        // Start is reported only if the engine is not already speaking.
        if (!isPlaying() && mBlogTtsListener != null) {
            mBlogTtsListener.onPlayStart();
        }

        // An empty queue means a fresh start, so the text is split anew; otherwise the parts left
        // after a pause are queued again.
        if (mPlayingQueue.size() == 0) {
            showDeBugMsg("addQueue if 1");
            String ttsAllContents = getContents();
            if (ttsAllContents == null || "".equals(ttsAllContents))
                return;

            // split drops trailing empty strings, so text made only of punctuation yields a
            // zero-length array and nothing is queued; text beginning with a mark yields an empty
            // first part.
            String[] mBlogContentByString = ttsAllContents.split(PART_SEPARATOR);
            if (mBlogContentByString.length < 1)
                return;

            // 標記約在百分之九十處的片段
            int nextQueueSeq = mBlogContentByString.length - (int) Math.ceil(mBlogContentByString.length * (double) 0.10f) - 1;

            // nextQueueSeq is length minus ceil(10% of length) minus 1: for 5 parts ceil(0.5) is
            // 1, so index 3 is flagged; for a single part it is -1 and no part is flagged.
            for (int i = 0; i < mBlogContentByString.length; i++) {
                TTSQueueData mTTSQueueData = new TTSQueueData();
                // The part's index is its key and, as a string, its utterance id.
                mTTSQueueData.queueKey = i;
                mTTSQueueData.contents = mBlogContentByString[i];
                if (i == nextQueueSeq)
                    mTTSQueueData.isAddNextQueue = true;
                mPlayingQueue.add(mTTSQueueData);
            }

            for (int i = 0; i < mPlayingQueue.size(); i++) {
                mTTSQueueMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + mPlayingQueue.get(i).queueKey);
                String partContents = mPlayingQueue.get(i).contents;
                showDeBugMsg("addQueue queueKey = " + mPlayingQueue.get(i).queueKey + ", partContents = " + partContents);
                // QUEUE_ADD appends behind whatever the engine already holds, so parts play in
                // index order.
                mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
            }

        } else {
            for (int i = 0; i < mPlayingQueue.size(); i++) {
                mTTSQueueMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + mPlayingQueue.get(i).queueKey);
                String partContents = mPlayingQueue.get(i).contents;
                showDeBugMsg("addQueue queueKey = " + mPlayingQueue.get(i).queueKey + ", partContents = " + partContents);
                mTTS.speak(partContents, TextToSpeech.QUEUE_ADD, mTTSQueueMap);
            }
        }
    }

    private String getContents() {
        if (!isReady())
            return null;

        // The comma goes first because PART_SEPARATOR itself contains one; replacing commas later
        // would split separators already inserted. Patterns are regexes, hence the escaped dot and
        // question mark. The field keeps the text as given, so each start splits it the same way.
        String mBlogContent = this.mBlogContent;
        mBlogContent = mBlogContent.
                replaceAll(",", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("，", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("。", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\\.", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("；", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll(";", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("、", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("？", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("\\?", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("！", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("!", PART_SEPARATOR);
        mBlogContent = mBlogContent.replaceAll("……", PART_SEPARATOR);
        mBlogContent = filterDoublePartSeparator(mBlogContent);

        return mBlogContent;
    }

    public static boolean isInstalled(Activity context) {
        return true;
    }

    public static void install(Activity activity) {
        InputStream is = null;
        OutputStream os = null;

        try {
            AssetManager assetManager = activity.getAssets();

            // Copies the engine package from the app assets into the private download folder in 1
            // KB chunks, creating the folder first when it is absent.
            String downloadPath = activity.getFilesDir().getAbsolutePath() + "/download";
            File spaceFile = new File(downloadPath);
            if (!spaceFile.exists())
                spaceFile.mkdirs();

            is = assetManager.open("uTTS_Engine_4_x_for_SH.apk");

            os = new FileOutputStream(downloadPath + "/uTTS_Engine_4_x_for_SH.apk");
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            is.close();
            os.flush();
            os.close();

            // The copy is offered to the system installer through a FileProvider content URI; the
            // read grant lets the receiving app open a file in private storage.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(activity, "com.she.eReader.eink.fileprovider", new File(downloadPath + "/uTTS_Engine_4_x_for_SH.apk")), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams reach safeClose on every path, including an IOException thrown part-way
            // through the copy.
            FileUtil.safeClose(is);
            FileUtil.safeClose(os);
        }
    }

    public boolean isInstalled() {
        mTTSIsInstalled = true;
        return true;
    }

    public boolean isReady() {
        return mTTSIsReady;
    }

    public boolean isPlaying() {
        if (mTTS == null || !mTTS.isSpeaking())
            return false;

        return true;
    }

    /**
     * Counts as empty also while the engine is not ready, since nothing can be spoken then.
     */
    public boolean isQueueEmpty() {
        if (!isReady() || mPlayingQueue == null || mPlayingQueue.size() <= 0)
            return true;
        return false;
    }

    private void clearData() {
        mTTSQueueMap = new HashMap<>();
    }

    /**
     * Drops the remaining parts, so the next addQueue starts the text from the beginning; stop is
     * reported only if the engine was speaking.
     */
    public void stop() {
        mIsClickPause = false;
        if (mBlogTtsListener != null && isPlaying())
            mBlogTtsListener.onPlayStop();

        if (isReady())
            mTTS.stop();

        mPlayingQueue = new ArrayList<>();
        mCurrentPlayPosition = 0;
        clearData();
    }

    public void pause() {
        // Setting the flag first makes completion callbacks keep their parts, and the queue
        // survives so addQueue resumes from the first unfinished part.
        mIsClickPause = true;
        if (mBlogTtsListener != null && isPlaying())
            mBlogTtsListener.onPlayStop();

        clearData();
        if (isReady())
            mTTS.stop();
    }

    /**
     * Shuts the engine down only if it became ready; no method here creates a new engine
     * afterwards, since initTTS runs only in the constructor.
     */
    public void destory() {
        mCurrentPlayPosition = 0;
        clearData();
        if (isReady()) {
            mTTS.stop();
            mTTS.shutdown();
        }
    }

    private void showDeBugMsg(String msg) {
        Log.d("DeBug", "TTS " + msg);
    }


    public interface BlogTTSPlayerListener {
        public void onPlayStart();

        public void onPlayStop();

        public void onPlayFinish();
    }

    /**
     * One spoken part; chapterPosition is compared in the completion callback to decide when
     * finish is reported.
     */
    private class TTSQueueData {
        public int queueKey;
        public int chapterPosition;
        public String contents;
        public boolean isAddNextQueue = false;
    }
}
