package com.cyvoria.eReader.activity.epub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;
import com.cyvoria.eReader.view.ReaderAlertView;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.viewer.epub.TTSPlayer;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewPageFragment;
import com.cyvoria.eReader.viewer.newepub.NewEPubChapterData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
    private String mBookId;
    private String mBookHtmlPath;
    protected ArrayList<NewEPubChapterData> mChapterList;
    //書籍資訊
    protected BookInfo mBookInfo;
    //顯示浮動視窗(功能表)
    protected ReaderToolViewV5 mToolView;

    //書櫃類型
    private int mBookLogShelfType;

    //電子書模式的旗標 否即是文章
    private boolean mIsImportBook = false;
    //是否格式為 article
    private boolean mIsArticle = false;
    //是否格式為 CP book
    private boolean mIsBookLife = false;
    //是否已加入文庫
    private boolean mIsCollected;

    //電子書的 RTL 或 LTR 的旗標
    private String mDirection = "ltr";

    //用來紀錄目前閱讀的位置
    private int mCurrentPosition = -1;

    protected FrameLayout popLayout;
    private OperationTipsFragment mOperationTipsFragment;
    private Handler mHandler;
    protected boolean mIsReaderInitFinished = false;

    private boolean mIsNeverOpen = false;

    private boolean mIsShowEditTips = false;
    private CustomAlertDialogBuilder mEditTipsDialog;

    // qucik 選單的 fragment
    private ReaderQuickMenuFragment mQuickMenuFragment;

    private MediaPlayer player = null;
    private MediaPlayer tmpPlayer ;


    private TTSPlayer mTTS;
    private String mTTSStartWord = "";
    private CustomAlertDialogBuilder mTTSTipsDialog;
    private TTSPlayer.TTSPlayerListener mTTSListener;

    private View mReaderAlertView;
    /**
     * 從書籍目錄中取得圖片
     * @param url
     * @return
     */
    private Bitmap GetURLBitmap(String url)
    {
        Bitmap bitmap = null;

        if (url.startsWith("http") && url.indexOf("images/") > 0)
        {
            url = url.substring(url.indexOf("images/"), url.length());
        }

        // The two strings are joined with no separator added. A missing file returns null without
        // decoding.
        String str = mBookHtmlPath + url;

        try
        {
            File imgFile = new File(str);
            if (imgFile.exists()){
                /*此處大小的限制值非常重要設定太大會有 out-of-memory 的問題出現*/
                BitmapFactory.Options options = new BitmapFactory.Options();
                /*再內存較少的機顯上面顯示圖片開啟RGB565選項會比較省內存*/
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                /*清理原先的內存*/
                options.inPurgeable = true;
                options.inInputShareable = true;

                int scala = 0;

                boolean keepFor = false;

                // Each OutOfMemoryError raises inSampleSize by 2 and decodes again, trying 2, 4, 6
                // and 8 in turn. A fifth failure makes scala 10 and ends the loop.
                do{
                    try
                    {
                        //decode bitmap
                        bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);

                        int width = 2048;
                        int hight = 2048;

                        // decodeFile returns null for a file it cannot decode. getWidth() then
                        // throws NullPointerException, which the outer catch turns into a null
                        // result.
                        if (bitmap.getWidth() > width)
                            options.outWidth = width;

                        if (bitmap.getHeight() > hight)
                            options.outHeight = hight;

                        if (bitmap.getWidth() > width || bitmap.getHeight() > hight)
                        {
                            bitmap.recycle();
                            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                        }

                        keepFor = false;
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                        scala += 2;
                        options.inSampleSize = scala;
                        options.outWidth = -1;
                        options.outHeight = -1;
                        keepFor = true;
                    }
                }while(keepFor && scala < 9);

            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    private void openLink(String url, String msg)
    {
        int pos = getPositionFromFileUrl(url);
        // For a CP book, isAlreadyReverse reduces to the rtl check, since the first clause is
        // false. Other books keep the index found in mChapterList.
        if(mIsBookLife && pos != -1){
            boolean isAlreadyReverse = (!mIsBookLife && isVerticalMode()) ||
                    (mIsBookLife && mDirection.equalsIgnoreCase("rtl"));
            //因為CP book的chapter與data的chapter列表index位置，
            //無法一起一反的問題，所以要做轉換，
            pos = getRealPosition(pos, isAlreadyReverse);
        }
        // -1 means the URL is no chapter file, so it is handled by scheme. An http or www link is
        // ignored while offline.
        if (pos >= 0)
        {
            changeChapter(pos, 0);
        }
        else
        {
            if (url.startsWith("tel:"))
            {
                openPhone(url);
            }
            else if (url.startsWith("mailto:"))
            {
                openEmail(url);
            }
            else if (url.startsWith("http") || url.startsWith("www"))
            {
                if (HBApplication.getInstance().isNetworkConnectivity()){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 開啟電話功能
     * @param Phone
     */
    private void openPhone(String Phone)
    {
        try
        {
            Uri uri = Uri.parse(Phone);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(NewEpubReaderActivity.this, "無法播打「"+ Phone +"」此號碼！",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 開啟郵件功能
     * @param address
     */
    private void openEmail(String address)
    {
        Intent Email = new Intent(Intent.ACTION_SEND);

        //發送檔案或 jpg 檔要使用
        Email.setType("application/octet-stream");

        //設定電子郵件位址
        Email.putExtra(Intent.EXTRA_EMAIL, new String[] {address});

        //郵件標題
        Email.putExtra(Intent.EXTRA_SUBJECT,"");

        //郵件內容
        Email.putExtra(Intent.EXTRA_TEXT, "");

        //開啟郵件程式
        startActivity(Email);
    }

    /**
     * 取得當前頁面的 file name 對應正確的 chapter list 的 position
     */
    private int getPositionFromFileUrl(String url)
    {
        // Returns the first exact match of the HTML file name. Null entries are skipped, and a
        // null or empty list gives -1.
        int pos = -1;

        if (mChapterList != null && mChapterList.size() > 0)
        {
            for (int i = 0; i < mChapterList.size(); i++) {
                if (mChapterList.get(i) != null) {
                    if (url.equals(mChapterList.get(i).getHtmlFileName())) {
                        pos = i;
                        return pos;
                    }
                }
            }
        }
        return pos;
    }
    
    /** 是否為 VIP 書櫃的文章 **/
    private boolean getIsVipShelf(){
        // Shelf type 2 counts as VIP, and only for articles.
        return mIsArticle && mBookLogShelfType == 2;
    }

    /**設置閱讀介面第一次顯示介紹**/
    private void showReadTipsView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isVertical = false;
                Cursor cursor = BookDBManager.getInst().getSetting(SystemManager.getInstance().getCurrentUser());
                // No setting row, a null value or any value other than "1" gives horizontal. CP
                // books read a separate column.
                if (cursor.moveToFirst()) {
                    String verticalTxt = cursor.getString(cursor.getColumnIndexOrThrow(mIsBookLife ? "isBLVertical" : "isVertical"));
                    isVertical = verticalTxt != null && verticalTxt.equals("1"); // [1] 垂直; [0] 水平
                }
                boolean isVipShelf = getIsVipShelf();
                mReaderAlertView = new ReaderAlertView(NewEpubReaderActivity.this, isVertical,false, isVipShelf, new ReaderAlertView.readerAletrListen() {
                    //關閉提示關閉按鈕事件
                    @Override
                    public void cancelAlert() {
                        if (mReaderAlertView != null) {
                            popLayout.removeView(mReaderAlertView);
                        }
                        //做完閱讀方向提示後，接著顯示書籍資訊編輯提示與翻頁提示
                        showBookInfoEditTips();
                        showTurnPageTipsView();

                    }
                });
                popLayout.addView(mReaderAlertView);
            }
        });
    }

    private OperationTipsFragment.TipsType getTipsType(boolean isArticle) {
        int iEreaderInitConf = getResources().getConfiguration().orientation;
        // Portrait gives the phone layout. Any other orientation gives the _PAD variant.
        return (isArticle) ? (iEreaderInitConf == Configuration.ORIENTATION_PORTRAIT) ? OperationTipsFragment.TipsType.EPUB_READER_ARTICLE
                : OperationTipsFragment.TipsType.EPUB_READER_ARTICLE_PAD
                : (iEreaderInitConf == Configuration.ORIENTATION_PORTRAIT) ? OperationTipsFragment.TipsType.EPUB_READER_BOOK
                : OperationTipsFragment.TipsType.EPUB_READER_BOOK_PAD;
    }

    /** 顯示操作提示 */
    private void showOperationTips(OperationTipsFragment.TipsType type) {
        boolean isVipShelf = getIsVipShelf();
        //只有實體是作品的才要應該檢查收藏、是否已加入文庫，其他都應該顯示，所以在這加入 e-Reader 閱讀器實體收藏判斷
        if (mIsArticle && mIsCollected && !isVipShelf) {
           return;
        }
        // With no handler, no tips are shown.
        if (mHandler != null) {
            mHandler.post(() -> {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                mOperationTipsFragment = new OperationTipsFragment();
                mOperationTipsFragment.setTipsType(type);
                // Closing the tips pops this fragment and then chains to the same tips as
                // cancelAlert.
                mOperationTipsFragment.setListener(() -> {
                    getSupportFragmentManager().popBackStack();
                    mOperationTipsFragment = null;

                    showBookInfoEditTips();
                    showTurnPageTipsView();
                });
                fragmentTransaction.add(R.id.popLayout, mOperationTipsFragment);
                fragmentTransaction.addToBackStack(null);
                // Allows the commit after the state is saved, so the tips may be lost when the
                // activity is restored.
                fragmentTransaction.commitAllowingStateLoss();
            });
        }
    }

    protected void checkIsShowEditTips() {
        // The edit tips are shown while the book's warning flag is false.
        mIsShowEditTips = !mBookInfo.getIsWarning();
    }

    protected void updateIsShowEditTips(boolean isShow)
    {
        // Stores the warning value for this book under the current account. Both dialog buttons
        // pass true.
        String account = SystemManager.getInstance().getCurrentUser();
        BookDBManager.getInst().updateBookDownloadedIsWarning(
                account, this.mBookId, isShow);
    }

    /** 顯示書籍資訊編輯提示 **/
    protected synchronized void showBookInfoEditTips() {
        // Shown for imported books only, and only while mIsShowEditTips is set.
        if(!mIsImportBook || !mIsShowEditTips) return;

        //避免重複顯示
        if (mEditTipsDialog != null) return;

        mHandler.post(() -> {
            // Checked again inside the post: two calls can each pass the outer check and queue a
            // runnable before either one creates the dialog.
            if (mEditTipsDialog != null) return;
            // Opens the quick menu behind the dialog. The left button pops it again.
            if (mIsBookLife)
                showCpQuickMenu(true);
            else
                showQuickMenu(true);
            
            mEditTipsDialog = new CustomAlertDialogBuilder(NewEpubReaderActivity.this,
                    R.style.ShelfBookInfoDialog, getString(R.string.book_info_edit_tips_msg),
                    getString(R.string.book_info_edit_tips_write_later),
                    getString(R.string.book_info_edit_tips_write_now),
                    new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                        //左邊的按鈕事件
                        @Override
                        public void onLeftBtnOnClick() {
                            // When mIsNeverOpen is set, the value is not stored and the tip comes
                            // back on the next open.
                            if (!mIsNeverOpen)
                                updateIsShowEditTips(true);
                            mEditTipsDialog.dismiss();
                            getSupportFragmentManager().popBackStack();
                            if (mQuickMenuFragment != null)
                                mQuickMenuFragment.destroyLoader();
                            mQuickMenuFragment = null;
                        }

                        //右邊的按鈕事件
                        @Override
                        public void onRightBtnOnClick() {
                            if (!mIsNeverOpen)
                                updateIsShowEditTips(true);
                            mEditTipsDialog.dismiss();
                        }
                    });
            mEditTipsDialog.setCancelable(false);
            mEditTipsDialog.show();
            // Cleared once the dialog is shown, so later calls return at the first check even
            // after the dialog is dismissed.
            mIsShowEditTips = false;
        });
    }

    /**
     * 播放音訊檔
     */
    private void playAudio(String filePath, String htmlNo)
    {
        //暫停 TTS
        if(ttsIsPlaying())
            ttsPause();

        try {
            //java.io.FileNotFoundException 解決: //因為這邊有進行編碼路徑上若含有特殊字符會產生無法存取
            filePath = URLDecoder.decode(filePath, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A second call while a player exists stops playback instead of starting a new one. A new
        // player starts only when htmlNo contains "audio".
        if(player != null){
            player.stop();
            player = null;
        } else if (htmlNo.contains("audio")) {
            try{
                player = new MediaPlayer();
                player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                // A path with no scheme throws MalformedURLException. It is an IOException and is
                // caught below.
                URL url = new URL(filePath);

                if (filePath.contains("http://"))
                {
                    //有網路才能播放音檔
                    if (!SystemManager.getInstance().checkNetWorkState(NewEpubReaderActivity.this))
                        return;
                }

                // Only the path part of the URL is opened, as a local file.
                File photo = new File(url.getFile());
                //创建一个文件输入流
                FileInputStream fis = new FileInputStream(photo);

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        cancelAudioNotification();
                    }
                });
                /*
                * 設置多媒體要播放的檔案，因為在SD卡上需透過絕對路徑，
                * 所以以setDataSource(FileDescriptor fd)來設置
                * */
                player.setDataSource(fis.getFD());
                // Prepares synchronously, so a local file is ready before start().
                player.prepare();

                //播放音樂
                player.start();
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止播放音訊檔
     */
    private void stopAudio()
    {
        if(player != null){
            //停止播放音樂
            player.stop();
            player = null;
        }

    }
    /**
     * 暫停播放音訊檔
     */
    private void pauseAudio()
    {
        if(player != null){
            if(player.isPlaying()){
                // Keeps the paused player for rePlayAudio. stopAudio clears only player.
                tmpPlayer = player;
                player.pause();
            }

        }
    }
    /**
     * 繼續播放音訊檔
     */
    private void rePlayAudio()
    {
        //暫停 TTS
        if(ttsIsPlaying())
            ttsPause();

        if(tmpPlayer != null){
            tmpPlayer.start();
        }
    }

    /**
     * 播放影音檔
     */
    private void playVideo(String filePath, String htmlNo)
    {
        try {
            //java.io.FileNotFoundException 解決: //因為這邊有進行編碼路徑上若含有特殊字符會產生無法存取
            filePath = URLDecoder.decode(filePath, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (filePath.contains("http://"))
        {
            //有網路才能播放影片
            if (!SystemManager.getInstance().checkNetWorkState(NewEpubReaderActivity.this))
                return;
        }

        if(filePath.contains("file://")){
            filePath = filePath.substring(7);
        }

        File videoFile = new File(filePath);
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths. That exception is not caught here.
        Uri videoUri = FileProvider.getUriForFile(this, "com.she.eReader.eink.fileprovider", videoFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(videoUri, "video/*");
        // Lets the receiving player app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        }
        catch(ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this,"請安裝合適的影片播放軟體。", Toast.LENGTH_LONG).show();
        }
    }

    private void resumeVerticalPageFragment(int position) {
        // Negative positions and the last page have no preview fragment to pause or resume.
        if (position >= 0 && !isLastPage(position)) {
            EPubPreviewPageFragment fragment = null;
            fragment = getPreviewPageFragment(position);
            if(fragment != null)
                fragment.resumeVerticalViewPager();
        }
    }

    private void pauseVerticalPageFragment(int position) {
        if (position >= 0 && !isLastPage(position)) {
            EPubPreviewPageFragment fragment = null;
            fragment = getPreviewPageFragment(position);
            if(fragment != null)
                fragment.pauseVerticalViewPager();
        }
    }

    //清空本書的垂直預覽圖快取
    private void deleteVerticalImageDir(){
        if(mBookId != null) {
            String imageDir = BookManager.getInstance().getEPubBookVerticalImageDir(mBookId);
            //刪除垂直預覽圖目錄
            FileUtil.deleteTree(imageDir);
        }
    }

    private void toggleTTS(){
        // The same reverse rule as in openLink, so TTS works on the data index and not the page
        // index.
        int realPos = getRealPosition(mCurrentPosition, (!mIsBookLife && isVerticalMode()) ||
                (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
        if(isFirstChapter(realPos)){
            //封面不朗讀
            NewEPubChapterData chapterData = getChapterDataFromPosition(realPos);
            // The cover chapter is never read aloud. A first chapter with no data also returns
            // here.
            if(chapterData == null || chapterData.getChapterTitle().equals("封面")){
                return;
            }
        }
        if(isLastPage(realPos)) return;
        if(!isTTSInstalled()){
            showTTSIsNoInstalledDialog();
            return;
        }
        if(mTTS == null)
            initTTS();
        // Returns while the engine is not ready yet, so the call that creates mTTS starts reading
        // only if the engine is ready at once.
        if(!isTTSReady()) return;

        if (ttsIsPlaying()) {
            ttsPause();
        } else {
            //如果有ready才執行
            mTTS.setStartWord(mTTSStartWord);
            ttsAddChapter(realPos);
        }
    }

    private void ttsAddChapter(int position){
        if(!isTTSReady()) return;
        //要播放語音時，目前在播放音樂，就停掉
        pauseAudio();
        mTTS.addQueue(position);
    }

    private void ttsStop(){
        if(!isTTSReady()) return;
        mTTS.stop();
    }

    private void ttsPause(){
        if(!isTTSReady()) return;
        mTTS.pause();
    }


    private void initTTS(){
        if(isTTSReady()) return;
        // Null chapter entries are skipped. The TTS chapter list is then shorter than
        // mChapterList, and the two sets of indices no longer match.
        if(mTTS == null) {
            ArrayList<TTSPlayer.TTSPlayerChapterObj> chapters = new ArrayList<>();
            for (int i = 0; i < mChapterList.size(); i++) {
                if (mChapterList.get(i) != null) {
                    chapters.add(new TTSPlayer.TTSPlayerChapterObj(mChapterList.get(i).getChapterId(), mChapterList.get(i).getHtmlFileName()));
                }
            }
            boolean isAlreadyReverse = (!mIsBookLife && isVerticalMode()) ||
                    (mIsBookLife && mDirection.equalsIgnoreCase("rtl"));
            int realPosition = getRealPosition(mCurrentPosition, isAlreadyReverse);
            // The last-but-one argument is true for books that are not imported.
            mTTS = new TTSPlayer(this, mBookHtmlPath, chapters, realPosition, !mIsImportBook,
                    mTTSListener, mTTSStartWord);
        }
    }

    /** 設置所有頁面的TTS狀態 */
    private void setAllTTSMenuStatus(boolean isPlaying) {
        // Before the reader is ready nothing is changed. Otherwise only the current page and its
        // two neighbours are updated, and any of them may be null.
        if (mIsReaderInitFinished){
            EPubPreviewPageFragment fragment = null;
            if (isPlaying) {
                //当前page
                fragment = getPreviewPageFragment(mCurrentPosition);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPause();
                    fragment.setTTSMenuToPlaying();
                }
                //左边page
                fragment = getPreviewPageFragment(mCurrentPosition - 1);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPause();
                    fragment.setTTSMenuToPlaying();
                }
                //右边page
                fragment = getPreviewPageFragment(mCurrentPosition + 1);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPause();
                    fragment.setTTSMenuToPlaying();
                }
            } else {
                //当前page
                fragment = getPreviewPageFragment(mCurrentPosition);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPlay();
                    fragment.setTTSMenuToNoPlay();
                }
                //左边page
                fragment = getPreviewPageFragment(mCurrentPosition - 1);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPlay();
                    fragment.setTTSMenuToNoPlay();
                }
                //右边page
                fragment = getPreviewPageFragment(mCurrentPosition + 1);
                if (fragment != null) {
                    fragment.setTTSPlayBtnToPlay();
                    fragment.setTTSMenuToNoPlay();
                }
            }
        }
    }

    private boolean isTTSReady(){
        return mTTS != null ? mTTS.isReady() : false;
    }

    private boolean isTTSQueueEmpty(){
        // A player that is missing or not ready counts as an empty queue.
        return (mTTS == null || !mTTS.isReady()) ? true : mTTS.isQueueEmpty();
    }

    private boolean isTTSInstalled(){
        // Before the player exists, installation is checked statically.
        return (mTTS != null) ? mTTS.isInstalled() : TTSPlayer.isInstalled(this);
    }

    private boolean ttsIsPlaying(){
        return isTTSReady() ? mTTS.isPlaying() : false;
    }
    
    private void showTTSIsNoInstalledDialog() {
        // At most one dialog at a time. Both buttons clear the field so the dialog can appear
        // again.
        if (mTTSTipsDialog != null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTTSTipsDialog = new CustomAlertDialogBuilder(NewEpubReaderActivity.this,
                        R.style.ShelfBookInfoDialog,
                        getString(R.string.reader_tips_tts_is_no_installed),
                        getString(R.string.NO),
                        getString(R.string.YES),
                        new CustomAlertDialogBuilder.CustomAlertDialogListener() {
                            //左邊的按鈕事件
                            @Override
                            public void onLeftBtnOnClick() {
                                mTTSTipsDialog.dismiss();
                                mTTSTipsDialog = null;
                            }

                            //右邊的按鈕事件
                            @Override
                            public void onRightBtnOnClick() {
                                TTSPlayer.install(NewEpubReaderActivity.this);
                                mTTSTipsDialog.dismiss();
                                mTTSTipsDialog = null;
                            }
                        });
                mTTSTipsDialog.setCancelable(false);
                mTTSTipsDialog.show();
            }
        });
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every back release resets the opened type before the checks below.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            setReaderOpenedType("-1");
            //操作提示優先處理
            if (mOperationTipsFragment != null) {
                // 取消提示
                mOperationTipsFragment.closeCurrentTips();
                // Returning without calling super keeps the activity open. Each back press closes
                // one layer in this order: operation tips, image viewer, tool view.
                return false;
            }

            if (isShowImgViewer()){
                closeImgViewer();
                return false;
            }

            if (mToolView != null && mToolView.isShown()) {//如果浮動視窗有顯示，就先關閉浮動視窗
                mToolView.close();
                return false;
            }

            // 停止播放音訊
            stopAudio();

            cancelAudioNotification();
        }
        return super.onKeyUp(keyCode, event);
    }

}
