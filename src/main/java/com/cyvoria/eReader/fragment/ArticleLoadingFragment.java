/*
 * Shows a full-screen article loading state: a frame animation while loading, and a failure panel
 * with back and reload buttons, switched by setLoadingStatus. Button taps go to an
 * ArticleLoadingListener set by the host. The animation is started in onViewCreated, after
 * onCreateView has set it as the image background, and stopped in onDetach. onBackPressed uses the
 * fragment's arguments to remove a collected article and cancel its download.
 */
package com.cyvoria.eReader.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;

public class ArticleLoadingFragment extends BaseFragment {

	private View mRootView;
	/**
	 * Receives button taps; while it is null, taps are ignored.
	 */
	private ArticleLoadingListener mListener;
	private ImageView mIvLoadingView;
	private LinearLayout mLoadingFailView;
	private ImageView mIvBackBtn;
	private Button mBtnReload;
	
	public interface ArticleLoadingListener{
		void onClickBackBtn();
		void onClickReloadBtn();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mRootView = inflater.inflate(R.layout.article_loading_layout, null);
		
		mIvLoadingView = (ImageView) mRootView.findViewById(R.id.iv_article_loading_animation);
		// The animation is set as the background so onViewCreated and onDetach can fetch it with
		// getBackground and cast it to AnimationDrawable.
		mIvLoadingView.setBackgroundResource(R.drawable.article_loading_animation_v5);
		mLoadingFailView = (LinearLayout) mRootView.findViewById(R.id.ll_article_loading_fail);
		mIvBackBtn = (ImageView) mRootView.findViewById(R.id.iv_article_loading_back_btn);
		mIvBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onClickBackBtn();
				}
			}
		});
		
		mBtnReload = (Button) mRootView.findViewById(R.id.btn_article_reload);
		mBtnReload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onClickReloadBtn();
				}
			}
		});

		// consume touches so they don't reach views underneath
		mRootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		return mRootView;
	}

	@Override	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AnimationDrawable drawable;
		drawable = (AnimationDrawable) mIvLoadingView.getBackground();
		drawable.start();
	}
	public void setListener(ArticleLoadingListener listener){
		mListener = listener;
	}
	
	/**
	 * true shows the failure panel and hides the animation; false does the reverse.
	 */
	public void setLoadingStatus(boolean b){
		if(b){
			mIvLoadingView.setVisibility(View.GONE);
			mLoadingFailView.setVisibility(View.VISIBLE);
		}else{
			mIvLoadingView.setVisibility(View.VISIBLE);
			mLoadingFailView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDetach() {
		try{
			AnimationDrawable drawable;
			drawable = (AnimationDrawable) mIvLoadingView.getBackground();
			drawable.stop();
			// Clearing the callback unhooks the drawable from the image view; any failure is only
			// logged so super.onDetach still runs.
			mIvLoadingView.getBackground().setCallback(null);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		super.onDetach();
	}

	public void onBackPressed() {
		// The arguments bundle must be set. Removal and cancel run only when the article ID and
		// user ID are both non-empty; the cancel uses BOOK_ID from the same bundle.
		Bundle bundle = getArguments();
		String articleID = bundle.getString("ARTICLE_ID");
		String owner = bundle.getString("USER_ID");
		String userId = bundle.getString("USER_ID");
		if(owner!=null && owner.length()>0
		 && articleID!=null && articleID.length()>0
		 && userId!=null && userId.length()>0){
			CollectArticleLogic.getInstance().removeCollerctArticle(owner, articleID, 1, null, null);
			DownloadLogic.getInstance().cancelDownload(owner, bundle.getString("BOOK_ID"));
		}
	}
}
