package com.cyvoria.eReader.viewer.blog;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * JavaScript bridge of the blog article reader: fetches the article's body text from the page
 * (for text-to-speech) and hands it to the listener on the main thread.
 */
public class BlogJSClient {
	private static final String JS_TAG = "BlogJSClient";

	public interface BlogJSClientListener {
		void onGetBodyText(String bodyStr);
	}

	private WebView mWebView;
	private BlogJSClientListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public BlogJSClient(WebView webView, BlogJSClientListener listener) {
		mWebView = webView;
		mListener = listener;
		mWebView.addJavascriptInterface(this, JS_TAG);
	}

	/** Asks the page for the text of its body; the answer arrives through onBodyText. */
	public void getBodyText() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mWebView.loadUrl("javascript: " + JS_TAG + ".onBodyText(document.body ? document.body.innerText : '');");
				}
			}
		});
	}

	@JavascriptInterface
	public void onBodyText(final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetBodyText(text);
				}
			}
		});
	}
}
