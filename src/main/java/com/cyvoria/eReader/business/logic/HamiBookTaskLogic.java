/*
 * Schedules streaming-download work on background threads and reacts to download and communication
 * callbacks. One QueueTask thread loops: whenever no ChildTask is pending it submits one to a
 * one-thread executor, then waits on a lock until notified. ChildTask takes the head of task_2 and
 * sets nowPriority and nowItem. It calls startDownloadTask only when this process is the ".reader"
 * process or when no ".reader" process is running. The DownloadLogicListener callbacks add to or
 * clear task_2 and wake the loop, and nowPriority, nowItem, childTask and task_2 are shared by all
 * of these threads, with nowPriority acting as the busy flag (-1 idle, 2 streaming work claimed).
 */
package com.cyvoria.eReader.business.logic;

import android.app.ActivityManager;
import android.content.Context;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.RequestType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HamiBookTaskLogic implements DownloadLogic.DownloadLogicListener {

    private final static String TAG = "HamiBookTaskLogic";
    /**
     * Shared by all instances and backed by one thread, so ChildTask runs execute one after
     * another, never at the same time.
     */
    private static ExecutorService executor;
    private static HamiBookTaskLogic taskLogic;
    /**
     * The single queue loop; startTask creates it on first use and afterwards only notifies it.
     */
    private static QueueTask task;
    
    private DownloadLogic downloadLogic;
    
    /**
     * Pending streaming work; every add first checks contains, so the shared DownloadLogic is not
     * queued twice. It is a synchronized list because the executor thread and listener callbacks
     * both touch it.
     */
    private List<DownloadLogic> task_2;
    
    /**
     * The ChildTask last submitted; while it is non-null the loop submits nothing, so it must be
     * reset to null before a notify can schedule new work.
     */
    private ChildTask childTask;
    
    private Context cxt;
    /**
     * True when the constructor found this process named after the package plus ".reader";
     * ChildTask then starts downloads without scanning the process list.
     */
    private boolean isInReader;
    
    /**
     * -1 means idle; ChildTask sets 2 while it holds streaming work; checkRequestType acts only on
     * 3.
     */
    private int nowPriority = -1;
    /**
     * The ChildTask path creates this with the empty constructor, so its requestType stays null
     * there.
     */
    private TaskItem nowItem = null;

    /**
     * Lazily creates the one instance from the application context; synchronized so two threads
     * cannot both build it.
     */
    public synchronized static HamiBookTaskLogic getInstance() {     
        if (taskLogic == null )
            taskLogic = new HamiBookTaskLogic(HBApplication.getAppContext());       
        return taskLogic;
    }
    
    private HamiBookTaskLogic(Context cxt) {
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        
        task_2 = Collections.synchronizedList(new LinkedList<DownloadLogic>());
        downloadLogic = DownloadLogic.getInstance();     
        // Registers this object, so download events arrive at the DownloadLogicListener methods
        // below.
        this.downloadLogic.setDownloadLogicListener(this);  
        this.cxt = cxt;
        
        // Detect whether this instance lives in the ".reader" process
        isInReader = false;        
        // Finds this process by pid and compares its name with the package name plus ".reader";
        // e.g. package "a.b" gives "a.b.reader".
        ActivityManager activityManager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();        
        for (ActivityManager.RunningAppProcessInfo appProcess : procList) {
            if (appProcess.pid == android.os.Process.myPid()) {
                String readerProcessName = cxt.getPackageName()+".reader";
                if (readerProcessName.equals(appProcess.processName)) {
                    isInReader = true;
                    break;                       
                } 
            }
        }  
    }
  
    /**
     * The first call starts the loop thread; later calls only notify it, which schedules work only
     * if childTask was already cleared, otherwise the loop just waits again.
     */
    synchronized public void startTask() {
        if(task == null) {
            task = new QueueTask();
            new Thread(task).start();
        } else {
            task.startNotify();
        }
    }
    
    /**
     * Delegates to CommunicationLogic; task_2 and the queue loop are left untouched.
     */
    synchronized public void stopAllTask(){
        CommunicationLogic.getInstance().stopAllRequests();
    }  
    
    /**
     * 新增任務 
     * @param requestType : 通訊服務行為
     * @param params : 每執行不同通訊服務行為時需要的參數        
     */
    synchronized public long addRequestTask(RequestType requestType,Object... params){
    	return CommunicationLogic.getInstance().addRequestToPriorityQueue(requestType,params);
    }
    
    /**
     * Runs the scheduling loop and also listens to CommunicationsManager, so finished or stopped
     * requests can reset state and wake the loop.
     */
    private class QueueTask implements Runnable,CommunicationsManager.RequestListener{
        private Object syncObj = new Object();
        private boolean isRunning = true;

        @Override
        public void run() {
            if (SystemManager.DBG_MSG)SystemManager.dbgLog(TAG,"Task QueueTask Start");
            CommunicationsManager.getInstance().setListener(this);
            while(isRunning){
                synchronized(syncObj) {
                    try{         	
                    	
                    	// Submits a fresh ChildTask only when the previous one was released; a
                    	// wake-up while childTask is still set schedules nothing.
                    	if(childTask == null){
                    		try {
								childTask = new ChildTask();
								executor.execute(childTask);
							} catch (Exception e) {
								e.printStackTrace();
							}
                    	}
                    	
                        // Blocks until startNotify; wait needs the syncObj monitor, which the
                        // enclosing synchronized block holds.
                        syncObj.wait();                    	
                    	
                    }catch(Exception e){
                    	e.printStackTrace();
                    	task = null;
                    }
                }
            }
            if (SystemManager.DBG_MSG)SystemManager.dbgLog(TAG,"Task QueueTask End");
        }

        @Override
        public void onStop(RequestType requestType) {
            if (SystemManager.DBG_MSG)SystemManager.dbgLog(TAG,"onStop nowPriority="+nowPriority+", nowItem="+nowItem);
            checkRequestType();
            if(nowItem != null){
                // Only the request type recorded in nowItem releases the slot; callbacks for other
                // requests leave the current work in place.
                if (nowItem != null && nowItem.requestType == requestType) {
                    if (SystemManager.DBG_MSG)SystemManager.dbgLog(TAG,"onStop startTask nowPriority="+nowPriority+", requestType="+requestType+", nowItem.requestType="+(nowItem!=null?nowItem.requestType:""));
                    startTask();
                }
            }
        }
        
        /**
         * Starts the download task after a GET_ALL_BOOK_LIST or GET_PKG_BOOK_LIST_ONLY request,
         * but only while nowPriority is 3.
         */
        private void checkRequestType(){
            if(nowPriority == 3){
                if(nowItem != null
                        && (nowItem.requestType == RequestType.GET_ALL_BOOK_LIST
                                || nowItem.requestType == RequestType.GET_PKG_BOOK_LIST_ONLY)){                              
                    downloadLogic.startDownloadTask();  
                }                
            }            
        }

        @Override
        public void onFinish(RequestType requestType) {
            SystemManager.dbgLog(TAG,"onFinish nowPriority="+nowPriority+", requestType="+requestType);
            checkRequestType();
            if (nowItem != null && nowItem.requestType == requestType) {
                if (SystemManager.DBG_MSG)SystemManager.dbgLog(TAG,"onFinish nowPriority="+nowPriority+", requestType="+requestType+", nowItem.requestType="+nowItem.requestType);
                startTask();
            }
        }
        
        public void startNotify() {
            synchronized(syncObj) {
                syncObj.notify();                
            }
        }   
        
        /**
         * Used by the outer listener methods to drop the current work and wake the loop, which
         * then submits a new ChildTask.
         */
        public void stopCmd() {
            nowItem = null;            
            nowPriority = -1;            
            childTask = null;
            startNotify();
        }

        /**
         * Same reset as stopCmd, used by the request callbacks; clearing childTask is what lets
         * the loop submit the next ChildTask.
         */
        private void startTask() {
                               
            nowItem = null;            
            nowPriority = -1;            
            childTask = null;                          
            startNotify();
        }       
    }
        
    private class ChildTask implements Runnable {
    	
		@Override
		public void run() {
		    try {
	            // With work queued, this step claims priority 2 and keeps it. The claim lasts
	            // until stopCmd or a callback resets it, so addStreamingTask ignores new requests
	            // meanwhile.
	            if (task_2.size() > 0) {
	                nowPriority = 2;
	                nowItem = new TaskItem();
	                task_2.remove(0);
	                if (SystemManager.DBG_MSG)SystemManager.dbgLog(TAG,"execute nowPriority="+nowPriority);
	                
	                boolean isProcessExist = true;
	                // Outside the reader process, downloads start only if no ".reader" process is
	                // running; with the reader process alive, nothing is started here.
	                if (!isInReader) {
	                    ActivityManager activityManager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);                  
	                    List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
	                    isProcessExist = false;
	                    for (ActivityManager.RunningAppProcessInfo appProcess : procList) {
	                        String readerProcessName = cxt.getPackageName()+".reader";
	                        if (readerProcessName.equals(appProcess.processName)) {
	                            isProcessExist = true;
	                            SystemManager.dbgLog(TAG,"task_2 not execute startDownloadTask");
	                            break;  
	                        }
	                    }
	                    
	                    if (!isProcessExist) {
	                        downloadLogic.startDownloadTask();
	                    }                    
	                } else
	                    downloadLogic.startDownloadTask();
	                SystemManager.dbgLog(TAG,"task_2 isInReader="+isInReader+", isProcessExist="+isProcessExist);
	            } else {
	                
	            	boolean isProcessExist = true;
	                if (!isInReader) {
	                    ActivityManager activityManager = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);                    
	                    List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
	                    isProcessExist = false;
	                    for (ActivityManager.RunningAppProcessInfo appProcess : procList) {
	                        String readerProcessName = cxt.getPackageName()+".reader";
	                        if (readerProcessName.equals(appProcess.processName)) {
	                            isProcessExist = true;
	                            SystemManager.dbgLog(TAG,"task_2 not execute startDownloadTask");
	                            break;  
	                        }
	                    }
	                    
	                    if (!isProcessExist) {
	                        downloadLogic.startDownloadTask();
	                    }                    
	                } else
	                    downloadLogic.startDownloadTask();
	                SystemManager.dbgLog(TAG,"task_4 isInReader="+isInReader+", isProcessExist="+isProcessExist);
	                
	                // Releases the slot at once, since no work was claimed in this branch.
	                nowPriority = -1;
	                nowItem = null;	                
	                childTask = null;                
	                if (SystemManager.DBG_MSG)SystemManager.dbgLog(TAG,"execute nowPriority="+nowPriority);
	                // Work may have been added while this step ran; outer startTask wakes the
	                // loop, which schedules another step because childTask is now null.
	                if (task_2.size() > 0) {
	                    HamiBookTaskLogic.this.startTask();
	                }
	            }
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            // On failure this only wakes the loop; if childTask is still set, the loop waits
	            // again without submitting.
	            HamiBookTaskLogic.this.startTask();
	        }
		}
    	
    }

    private class TaskItem {
        private RequestType requestType;
        private long ticketId;
        private Object[] params;
        public TaskItem(RequestType requestType, Object... params) {
            this.requestType = requestType;
            // Stamps the request with the current time in milliseconds as its ticket id.
            this.ticketId = System.currentTimeMillis();
            this.params = params;
        }
        public TaskItem() {}
        public long getTicketId() {
            return ticketId;
        }
        public RequestType getRequestType() {
            return requestType;
        }       
        public Object[] getParams() {
            return params;
        }
    }

    /***** begin of DownloadLogicListener *****/
    
    @Override
    public void startStreaming() {
        SystemManager.dbgLog(TAG,"startStreaming");
        this.addStreamingTask();
    }
    
    @Override
    public void pauseStreaming() {
        SystemManager.dbgLog(TAG,"pauseStreaming");
        // Queues the download logic; if streaming work is claimed, the queue, including this
        // entry, is then cleared and the slot reset, or the loop started when absent.
        if (!task_2.contains(downloadLogic)) {
            task_2.add(downloadLogic);
        }
        if (nowPriority == 2) {
            task_2.clear();
            if (task != null) {
                task.stopCmd();
            } else {
                startTask();
            }
        }
    }
    
    @Override
    public void stopStreaming() {
        // Acts only when streaming work is claimed: it empties the queue and releases the slot.
        if (nowPriority == 2) {
            task_2.clear();
            if (task != null) {
                task.stopCmd();
            } else {
                startTask();
            }
        }
    }
    
    @Override
    public void startDownload() {
        SystemManager.dbgLog(TAG,"startDownload");
        
        try {
           // While a book-list request is current, a download that starts is paused at once.
           if (nowItem != null) {
               if (downloadLogic != null) {
                   if (nowItem.requestType == RequestType.GET_ALL_BOOK_LIST
                       || nowItem.requestType == RequestType.GET_PKG_BOOK_LIST_ONLY) {
                       
                       downloadLogic.pauseDownloadTask();                       
                   }
               }
           }
        } catch (Exception e) {
            SystemManager.dbgLog(TAG, e.toString());
        }
    }
    
    @Override
    public void pauseDownload() {
        SystemManager.dbgLog(TAG,"pauseDownload");
    }
    
    @Override
    public void stopDownload() {
        SystemManager.dbgLog(TAG,"stopDownload");
        // Drops pending streaming work; a step that already claimed priority 2 keeps its slot.
        task_2.clear();
    }

    private void addStreamingTask() {
        // Ignored while streaming work is claimed, so nothing is queued until the slot is
        // released.
        if (nowPriority == 2) { 
            return;
        }
        if (!task_2.contains(downloadLogic)) {
            task_2.add(downloadLogic);
        }
        // Only an idle scheduler is started; any other priority leaves the queued entry for a
        // later step.
        if (nowPriority == -1) {
            SystemManager.dbgLog(TAG,"addStreamingTask startTask nowPriority:-1 ");
            this.startTask();
        }
    }
    
    /***** end of DownloadLogicListener *****/
        
}
