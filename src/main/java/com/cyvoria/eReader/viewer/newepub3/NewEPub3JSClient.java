/*
 * Connects the chapter page's script to the reader's listener in both directions. The constructor
 * registers this object as window.ePubReader. getHtmlHead builds head markup that loads the touch
 * scripts and calls back onPageFinished when the page loads. The @JavascriptInterface methods
 * forward page events to the listener, while the send and stop methods queue script on the handler
 * for the WebView to run. The audio-playing flag reaches the page only when getHtmlHead runs.
 */
package com.cyvoria.eReader.viewer.newepub3;

import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvoria.eReader.manager.SystemManager;

public class NewEPub3JSClient {
	
	private static final String JS_TAG = "ePubReader";
	
	private WebView mWebView;
	private Handler mHandler;
	private NewEPub3WebView.EPub3WebViewListener mListener;
	
	private boolean isPlaying = false;
	
	public NewEPub3JSClient(WebView webview, Handler han, NewEPub3WebView.EPub3WebViewListener l) {
		mWebView = webview;
		mHandler = han;
		mListener = l;
		
		// The name must match window.ePubReader in the head script, and script can reach only the
		// methods annotated with @JavascriptInterface.
		mWebView.addJavascriptInterface(this, JS_TAG);
	}
	
	/* use for ePub3 */
	public String getHtmlHead(String url) {
		String result = "<head>";
		result += "<script>function getVideoContent() { ";
		result += "\t   var metas = document.getElementsByTagName('meta'); ";
		result += "\t   for (i=0; i<metas.length; i++) { ";
		result += "if (metas[i].getAttribute(\"name\") == \"viewport\") {";
		result += "\t     return metas[i].getAttribute(\"content\"); ";
		result += "\t   }}";
		result += "\t    return \"\";";
		result += "\t} ";
		
		// escape the path for use inside a single-quoted JS string
		String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'");
		// The page passes only the last path segment to onPageFinished, so 'OEBPS/Text/ch1.xhtml'
		// reports 'ch1.xhtml'; a null url becomes the text null.
		result += "var pathname = '" + safeUrl + "';";
		result += "window.onload = function () {";
		result += "window.ePubReader.onPageFinished(pathname.split(\"/\").pop(), getVideoContent());";
		result += "};";
		result += "</script>";
		
		result += "<script type=\"text/javascript\" src=\"file:///android_asset/epub3jquery.jss\"></script>";
		result += "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.mobile_events.min.js\"></script>";
		result += "<script type=\"text/javascript\" src=\"file:///android_asset/touch_control.js\"></script>";
		
		result += "<script type=\"text/javascript\" src=\"file:///android_asset/epub_touch_controller.js\"></script>";
		result += "<script>";
		// Both values are baked in when the head is built, so setAudioPlaying affects only heads
		// generated afterwards.
		result += "setIsPlaying(" + this.isPlaying + ");";
		result += "setIsPad(" + SystemManager.getInstance().isPad() + ");";
		result += "</script>";
		
		
		result += getHtmlCss();
		return result;
	}
	
	private String getHtmlCss() {
		String result = "<style type=\"text/css\">";
		result += "video {background: rgba(60,60,60,0.5);";
		result += "-webkit-transition:all 0.5s linear;";
		result += "-webkit-border-radius:7px 7px 7px 7px ;";
		result += "min-width: 250px !important;";
		result += "}";
		result += "audio {";
		result += "background: #000000;";
		result += "-webkit-transition:all 0.5s linear;";
		result += "min-width: 250px !important;";
		result += "min-height: 30px !important;";
		result += "max-height: 30px !important;";
		result += "}";
		result += "* {-webkit-tap-highlight-color:rgba(0,0,0,0);}";
		result += "* {-webkit-user-select: none;}";
		result += "</style>";
		return result;
	}
	
	private void sendJSCode(final String code) {
		// Posting moves loadUrl onto the handler's thread, so callers on other threads, including
		// the script bridge, can queue code.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.loadUrl("javascript: " + code );
				}
			}
		});
	}
	
	@JavascriptInterface
	public void onPageFinished(final String path, final String content) {
		// Bridge calls arrive on a WebView background thread. This one waits 400 ms and then runs
		// the listener call on the handler's thread, unlike the playback and link methods below,
		// which call the listener directly on the bridge thread.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListener.onPageFinished(path, content);	
			}
		}, 400);
		
	}
	
	@JavascriptInterface
	public void playAudio(String id, String path, boolean isRefresh) {
		mListener.playAudio(id, path, isRefresh);
	}
	
	@JavascriptInterface
	public void playAudio(String id, String path, boolean isRefresh, String extra) {
		mListener.playAudio(id, path, isRefresh, extra);
	}
	
	@JavascriptInterface
	public void playVideo(String id, String path) {
		mListener.playVideo(id, path);
	}
	
	public void stopAllVideo() {
		// Calling play and then pause on each element leaves every video paused whatever its prior
		// state, using the jQuery the head loads.
		String code = "$(\"video\").each(function () { this.play(); this.pause(); });";
		sendJSCode(code);
	}
	
	public void stopAllAudio() {
		String code = "$(\"audio\").each(function () { this.play(); this.pause(); });";
		sendJSCode(code);
	}
	
	/*
	 * js code
	 */
	@JavascriptInterface
	public void onClickLink(String path) {
		mListener.onClickLink(path);
	}
	
	@JavascriptInterface
	public void jsLog(String log) {
		Log.d("Epub3JSClient", "Log: " + log);
	}
	
	public void sendOnTouchUp(float x, float y) {
		// Coordinates arrive already shifted by the view's top offset, producing for example
		// onTouchUp(120.0, 250.0);
		String code = "onTouchUp(" + x + ", " + y + ");";
		sendJSCode(code);
	}
	
	public void sendResetAudioImg(String status) {
		String code = "resetAudioImg();";
		sendJSCode(code);
	}
	
	
	
	@JavascriptInterface
	public void elementTouchControl(String id, String s_param, String i_param, String f_param, String extra){
		mListener.elementTouchControl(id, s_param, i_param, f_param, extra);
	}
	
	public boolean isAudioPlaying() {
		return isPlaying;
	}

	public void setAudioPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	
}
