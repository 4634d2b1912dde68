package com.cyvoria.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Java side of the native LogSystem library. The native setters take no arguments, so the values
 * they need are kept in the fields below.
 */
public class LogSystem {
	/** the Logger name */
	private static final String TAG = "LogSystem";
	
    private static final int MSG_CLOSE_SOCKET = 0;
    private static final int MSG_OPEN_SOCKET = 1;
    
	private Thread 	commThread;
	
	private static LogSystem instance = null;
	

	private OnLogListener	listener;

	/** the system server ip address */
	private String ipAddress;
	
	/** the system server port number */
	private int  portNumber;
	
	/** Device Info Variable. */
	private String uuid;
	private String vendor;
	private String model;
	private String osVer;
	private String appVer;
	private String account;
	
	/** Log Upload Info Variable. */
	private String logUploadIpAddress;
	private int logUploadPortNumber;
	private String[] logFilePaths;
	private String zipFilePath;
	
	static {
        // Runs once when the class is initialized. Every native method fails with
        // UnsatisfiedLinkError if the library is not loaded.
        System.loadLibrary("LogSystem");
    }
	
	private LogSystem() {
		
	}
	
	/**
     * Gets the singleton instance of LogSystem
     * 
     * @return the singleton
     */
    public static LogSystem getInstance() {
        // The lock makes sure only one instance is created when several threads call this at the
        // same time.
        synchronized (LogSystem.class) {
            if (instance == null) {
            	instance = new LogSystem();
            }
        }
        return instance;
    }
    
    /** Set listener method. */
    public void setOnLogListener( OnLogListener listener ) {
    	this.listener = listener;
    }
    
    /** Initialize with server address method. */
    
    public void initWithSystem( String ipAddress, int portNumber ) {
    	this.ipAddress = ipAddress;
    	this.portNumber = portNumber;
    }
    
    /** Set the server address and start tcp communication method. */
    
    public void startCommunication( String ipAddress, int portNumber ) {
    	initWithSystem(ipAddress, portNumber);
    	startCommunication();
    }
    
	/**
	 * Opening is posted to the main-looper handler, so the commThread check and assignment always
	 * run on the main thread.
	 */
	private synchronized void createThreadcomm() {
		Message msg = handler.obtainMessage();
		msg.what = MSG_OPEN_SOCKET;
		msg.sendToTarget();
    }
    
	
    /**
     * Stop the logging tcp communication.
     */
    public void stopCommunication() {
    	// Goes straight to native code. commThread is cleared only when the close message posted
    	// by the worker thread arrives.
    	stopJniCommunication();
    }

    /**
     * Start the logging Tcp communication.
     */
    public synchronized void startCommunication() {
    	createThreadcomm();
    }
    
    /**
     * Set the device info and pass it to the native layer.
     * @param uuid uuid.
     * @param vendor vendor.
     * @param model model.
     * @param osVer osVer.
     * @param appVer appVer.
     * @param account account.
     */
    public void setDeviceInfo( String uuid, String vendor, String model, String osVer, String appVer,
    		String account ) {
    	
    	// Fields are assigned before setJniDeviceinfo because that call takes no arguments.
    	this.uuid = uuid;
    	this.vendor = vendor;
    	this.model = model;
    	this.osVer = osVer;
    	this.appVer = appVer;
    	this.account = account;
    	
    	setJniDeviceinfo();
    }
    
    /**
     * Set the uploadFile info.
     * @param logUploadIpAddress logUploadIpAddress.
     * @param logUploadPortNumber logUploadPortNumber.
     * @param logFilePaths logFilePaths.
     * @param zipFilePath zipFilePath.
     */
    public void setLogFileUploadInfo( String logUploadIpAddress, int logUploadPortNumber, String[] logFilePaths, String zipFilePath ) {
    	
    	// Fields are assigned before setJniLogFileUploadInfo because that call takes no arguments.
    	this.logUploadIpAddress = logUploadIpAddress;
    	this.logUploadPortNumber = logUploadPortNumber;
    	this.logFilePaths = logFilePaths;
    	this.zipFilePath = zipFilePath;

    	setJniLogFileUploadInfo();
    }
    
    /** the upload file mehtod. */
    public native void startUploadFile();
    /** Stop tcp logging communication native method. */
    public native void stopJniCommunication();
    
    /** open socket runnable for tcp logging communiaction thread. */
	
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			// Posted by the worker thread once startJniCommunication returns. Clearing commThread
			// lets a later start create a new thread.
			if (msg.what == MSG_CLOSE_SOCKET) {
				closeSocket();	// close socket
				commThread = null;
	        }
			else if (msg.what == MSG_OPEN_SOCKET) {
				// Only one communication thread runs at a time. Repeated start calls while it is
				// running are ignored.
				if (commThread != null) {
	                return;
	            }
				commThread = new Thread(new Runnable() {
	                public synchronized void run() {
	                	// Runs on the worker thread until the native call returns, then reports
	                	// back through the handler.
	                	startJniCommunication();
	                	Log.i(TAG,"java communication thread completed!");
	                	
	                	Message msg = handler.obtainMessage();
	                	msg.what = MSG_CLOSE_SOCKET;
				        msg.sendToTarget();
	                }
				});
				commThread.start();
			}
        }
	};
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    /** Start tcp logging communiaction native method. */
    private native void startJniCommunication();
    private native void closeSocket();
    /** Set the device info native method. */
    private native void setJniDeviceinfo();
    /** Set the upload file info native method. */
    public native void setJniLogFileUploadInfo();
    
    /**
    * Enable (<I>true</I>) or disable (<I>false</I>) logging.
    */
    private void shouldEnableLogging( boolean enable ) {
    	// Dropped silently when no listener has been set.
    	if( listener != null )
    		instance.listener.shouldEnableLogging(enable);
    }
    
    /**
     * Notify log file upload (YES = <I>true</I>, NO = <I>false</i>).
     */
    private void didUploadLogFile( boolean isComplete ) {
    	if( listener != null )
    		instance.listener.didUploadLogFile(isComplete);
    }
    
    /**
     * Notify the register data.
     */
    private void onRegisterAck( String json ) {
    	if( instance.listener != null )
    		instance.listener.onRegisterAck(json);
    }
    
    /**
     *  operate on a series of callbacks from the native layer.
     */
    public interface OnLogListener {
        /**
        * Enable (<I>true</I>) or disable (<I>false</I>) logging.
        */
    	public void shouldEnableLogging( boolean enable );
    	/**
	     * Notify log file upload (YES = <I>true</I>, NO = <I>false</i>).
	     */
        public void didUploadLogFile( boolean isComplete );
        /**
         * Notify the register data.
         */
        public void onRegisterAck( String json );
    }


}
