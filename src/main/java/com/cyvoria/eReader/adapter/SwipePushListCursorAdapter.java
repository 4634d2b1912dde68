/*
 * Shows push messages from a database cursor as rows that expand to reveal their content, each
 * with a delete button and a tap action chosen by the row's type column. swapCursor looks up the
 * column indices that bindView then reads, so a non-null cursor must pass through swapCursor
 * before rows are bound; until then every index is 0. bindView fills the row from a recycled
 * ViewHolder and wires three listeners: delete, expand/collapse on the front view, and a
 * type-specific action on the content panel. All content-panel actions share the openTime field as
 * a 500 ms debounce. Expanded state lives in isExpand_list, keyed by push id, so a recycled view
 * reopens in the right state.
 */
package com.cyvoria.eReader.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.MainActivityV5;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.GetOMIAEventArticleRequestParam;
import com.cyvoria.eReader.fragment.blog.BlogArticleFragment;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventOpenBlogReader;
import com.cyvoria.eReader.view.CustomAlertDialogBuilder;

import java.util.HashMap;

public class SwipePushListCursorAdapter extends CursorAdapter {
	private OnAdapterAction onAdapterAction;
	/**
	 * Overwritten by every bindView call with the receive_time of the row just bound, so it holds
	 * only the last bound row's value.
	 */
	private long RcvdTime;
	private PushListClickCallback pushListClickCallback;

	private LinearLayout touchView;
	private Activity acticity;
	/**
	 * Column positions in the current cursor, assigned only in swapCursor.
	 */
	int pushIdIndex;
	int pushTypeIndex;
	int titleIndex;
	int isReadIndex;
	int dataIndex;
	int contentIndex;
	int receiveTimeIndex;
	int pushTimeIndex;
	/**
	 * Built in the constructor as two string resources joined by an underscore and sent as the
	 * category of every click log event.
	 */
	String ga_category = "";
	String ga_action = "";

	private String appScheme;

	public interface PushListClickCallback{
	  void	onClickPushRentBook(String pushBookTitle, String type);
	  void	onClickPushBuyBook(String pushBookTitle);	
	}
	
	/**
	 * Expanded flag per push id; a missing key means collapsed. Flipped in onAnimationEnd and read
	 * in bindView to restore the state of recycled rows.
	 */
	private HashMap<String, Boolean> isExpand_list = new HashMap<>();


	/**
	 * Bound to the main looper, so the delayed re-enable of a url row runs on the UI thread.
	 */
	private Handler mHandler;

	public SwipePushListCursorAdapter(Activity acticity, Cursor c, int flags) {
		super(acticity, c, flags);
		this.acticity = acticity;
		mHandler = new Handler(Looper.getMainLooper());
		// Lets url-type rows also accept links in the app's own scheme, not only http and https.
		appScheme = acticity.getString(R.string.app_scheme_txt);
		ga_category = acticity.getString(R.string.category_setting) + "_" + acticity.getString(R.string.category_message);
		ga_action =  acticity.getString(R.string.action_click);
	}

	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		
		View row = LayoutInflater.from(context).inflate(R.layout.push_list_item, parent, false);
		holder.push_frontView = (LinearLayout) row.findViewById(R.id.push_frontView);
		holder.pushImg = (ImageView) row.findViewById(R.id.push_img);
		holder.pushTitleTV = (TextView) row.findViewById(R.id.push_list_title_tv);
		holder.pushTimeTV = (TextView) row.findViewById(R.id.push_list_time_tv);
		holder.pushContentImg = (ImageView) row.findViewById(R.id.push_list_expend_content);
		holder.pushContentTV = (TextView) row.findViewById(R.id.push_list_content);
		holder.contentli = (LinearLayout) row.findViewById(R.id.push_list_content_li);
		holder.ivDelete = (ImageView) row.findViewById(R.id.ivDelete);

		// The holder travels with the view, so bindView gets its child views without calling
		// findViewById again.
		row.setTag(holder);
		
		return row;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		final String pushId = cursor.getString(pushIdIndex);
		final String title = cursor.getString(titleIndex);
		final int isRead = cursor.getInt(isReadIndex);
		final String type = cursor.getString(pushTypeIndex);
		final String push_time = cursor.getString(pushTimeIndex);
		final String data = cursor.getString(dataIndex);
		final String content = cursor.getString(contentIndex);
		RcvdTime = cursor.getLong(receiveTimeIndex);
		// Only these three values are cached in the holder; everything else is read from the
		// cursor on each bind.
		holder.pushId = pushId;
		holder.title = title;
		holder.isRead = isRead;
		
		holder.ivDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				deletePush(pushId);
			}
		});
	
		holder.pushContentImg.setVisibility(View.GONE);
        long push_time2 = 0;
		try {
			// push_time is stored in seconds and converted to milliseconds, e.g. "1000" becomes
			// 1000000. A null or non-numeric value throws NumberFormatException, leaves 0, and
			// blanks the time text.
			push_time2 = Long.parseLong(push_time) * 1000;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		holder.pushTitleTV.setText(title);

		if(push_time2 != 0)
			holder.pushTimeTV.setText(StringUtil.getStrTime2(push_time2, "yyyy-MM-dd ahh:mm"));
		else
			holder.pushTimeTV.setText("");
		// A recycled row may still carry the previous row's listener; clearing it means a type
		// with missing or invalid data gets no action.
		holder.contentli.setOnClickListener(null);
		
		if ("book".equals(type)) {
		
			if(data != null && !"".equals(data)) {
				holder.contentli.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// openTime is one field shared by all rows, so a second tap on any row
						// within 500 ms of the last accepted one is ignored.
						if(System.currentTimeMillis() - openTime < 500) {
							return;
						}
						
						openTime = System.currentTimeMillis();
						
						if (SystemManager.checkNetWorkState(acticity)) {
						
							HBApplication.setFirebaseLogEvent(ga_category, ga_action, data, "");
							if (acticity instanceof OnFragmentAction) {
								// The callback runs only when the hosting activity implements
								// OnFragmentAction; otherwise a toast is shown. The row's data is
								// passed as the book title.
								pushListClickCallback.onClickPushBuyBook(data);
							} else {
								Toast.makeText(acticity.getBaseContext(), "Activity Cast OnFragmentAction Error!",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}

		} else if ("url".equals(type)) {

			// contains rather than startsWith is used, so the scheme may appear anywhere in data.
			// Any other data leaves the panel without a listener.
			if(data != null && (data.contains("http://") || data.contains("https://") || data.contains(appScheme + "://"))) {
				holder.contentli.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(System.currentTimeMillis()- openTime < 500){
							return;
						}
						openTime = System.currentTimeMillis();

						if(SystemManager.checkNetWorkState(context)) {
							HBApplication.setFirebaseLogEvent(ga_category, ga_action, data, "");
							Intent data1 = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
							acticity.startActivity(data1);
							// After launching the view intent the panel stays disabled for 1500
							// ms; any exception when re-enabling is swallowed.
							holder.contentli.setEnabled(false);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									try {
										holder.contentli.setEnabled(true);
									} catch (Exception e) {
									}
								}
							}, 1500);
						}
					}
				});
			}

		} else if ("blog".equals(type)) {

			if(data != null && !"".equals(data)) {
				holder.contentli.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(System.currentTimeMillis()- openTime < 500){
							return;
						}
						openTime = System.currentTimeMillis();

						if(SystemManager.checkNetWorkState(context)) {
							HBApplication.setFirebaseLogEvent(ga_category, ga_action, data, "");
							// data is parsed with Integer.valueOf only on click. Tablets post an
							// event on the bus; other devices cast the activity to MainActivityV5
							// and open the reader directly.
							if (SystemManager.getInstance().isPad()) {
								BusProvider.getInstance().post(new RequestEventOpenBlogReader(Integer.valueOf(data)));
							}
							else {
								((MainActivityV5)acticity).openBlogReader(Integer.valueOf(data));
							}
						}
					}
				});
			}
		}
		else if ("omia".equals(type)) {
			if(data != null && !"".equals(data)) {
				// data must split on "/" into exactly two parts, book id then article id, e.g.
				// "12/34" gives book "12" and article "34". Any other count gets no listener.
				String[] datas = data.split("/");

				if(datas != null && datas.length == 2) {
					final String bookid = datas[0];
					final String article_id = datas[1];

					holder.contentli.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (System.currentTimeMillis() - openTime < 500) {
								return;
							}
							openTime = System.currentTimeMillis();

							if (SystemManager.checkNetWorkState(context)) {
								HBApplication.setFirebaseLogEvent(ga_category, ga_action, data, "");

								String userId = SystemManager.getInstance().getCurrentUser();
								String url = BookShelfLogic.getInstance().getOMIAEventArticleURL(userId, bookid, article_id);
								String isOrder = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser()) ? "true" : "false";
								String sessionKey = UserPreferencesManager.getInstance().getSessionId();
								// Adds the session key and paid flag as query parameters, using
								// "&" when the URL already has a query, e.g. "x?a=1" becomes
								// "x?a=1&sessionKey=K&order=true".
								String share_url = url == null ? null : url + (url.contains("?") ? "&sessionKey=" : "?sessionKey=") + sessionKey + "&order=" + isOrder;
								// A non-empty URL opens the article in the reader. Otherwise the
								// article is requested through SyncDataLogic, with an extra
								// parameter carrying the book/article pair.
								if(url != null && url.length() > 0) {
									((MainActivityV5) acticity)._openBlogReader(article_id, bookid, share_url, BlogArticleFragment.ArticleIntent.OMIA);

								} else {
									boolean isOrder2 = PersonalLogic.getInstance().isPaidUser(SystemManager.getInstance().getCurrentUser());
									GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam extraParam = new GetOMIAEventArticleRequestParam.OMIAEventArticleExtraParam(1,
											new Pair<>(bookid, article_id));
									GetOMIAEventArticleRequestParam getOMIAEventArticleRequestParam = new GetOMIAEventArticleRequestParam(sessionKey, userId, isOrder2, extraParam);
									SyncDataLogic.getInstance().getOMIAEventArticle(getOMIAEventArticleRequestParam);
								}
							}
						}
					});
				}
			}

		} else {

			// Any type not matched above uses the rent callback, which receives both data and
			// type, again only when the activity implements OnFragmentAction.
			if(data != null && !"".equals(data)) {
				holder.contentli.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(System.currentTimeMillis() - openTime < 500) {
							return;
						}
						
						openTime = System.currentTimeMillis();
						
						if (SystemManager.checkNetWorkState(acticity)) {
							
							//GA log event 
							HBApplication.setFirebaseLogEvent(ga_category, ga_action, data, "");
							
							if (acticity instanceof OnFragmentAction) {
								pushListClickCallback.onClickPushRentBook(data, type);
							} else {
								Toast.makeText(acticity.getBaseContext(), "Activity Cast OnFragmentAction Error!",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}

		}				
							

		if(content != null && !content.equals("")) {
			holder.pushContentImg.setVisibility(View.VISIBLE);
			holder.pushContentTV.setText(content);
		}
		
		if (isRead == 1) {
			showReadState(holder);
		} else {
			showUnReadState(holder);
		}

		// Expanded rows are forced to WRAP_CONTENT height, because a collapse animation leaves a
		// fixed pixel height on the panel's layout params.
		if(isExpand_list.containsKey(pushId) && isExpand_list.get(pushId)) {
			holder.contentli.setVisibility(View.VISIBLE);
			holder.contentli.getLayoutParams().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.contentli.requestLayout();

			holder.pushContentImg.setBackgroundResource(R.drawable.icon_arrowup2);
		}
		else {
			holder.contentli.setVisibility(View.GONE);
			holder.pushContentImg.setBackgroundResource(R.drawable.icon_arrowdw2);
		}
		holder.pushContentImg.setVisibility(View.VISIBLE);
		
		holder.push_frontView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Duration 0 makes the change effectively immediate. Whether it expands or
				// collapses is decided inside ExpandAnimation from the panel's current visibility.
				ExpandAnimation expandAni = new ExpandAnimation(
						holder.contentli, holder.pushContentImg,0, true);

				expandAni.setAnimationListener(new AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// The read look and the click log are applied at the start of every
						// toggle, whether the row is opening or closing.
						showReadState(holder);
						SyncDataLogic.getInstance().setPushClickLogV5(pushId);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {

						// The map is flipped only when the animation ends, so it always matches
						// the panel's final visibility.
						if(isExpand_list.containsKey(pushId) && isExpand_list.get(pushId)) {
							isExpand_list.put(pushId, false);
						}else{
							isExpand_list.put(pushId, true);
						}
						
						// isRead was captured at bind time, so the read time is updated only for
						// rows that were unread when they were bound.
						if(isRead != 1) 
							PersonalLogic.getInstance().updataPushMessageReadTime(title, pushId);
					}
				});
				holder.contentli.startAnimation(expandAni);
			}
		});
		
	}

	private void showUnReadState(ViewHolder holder){
		holder.pushImg.setBackgroundResource(R.drawable.icon_unread);
		holder.push_frontView.setBackgroundColor(Color.parseColor("#ffffff"));
		holder.pushTitleTV.setTextColor(Color.parseColor("#484848"));
	}
	
	private void showReadState(ViewHolder holder){
		holder.pushImg.setBackgroundResource(R.drawable.icon_read);
		holder.push_frontView.setBackgroundColor(Color.parseColor("#f8f8f8"));
		holder.pushTitleTV.setTextColor(Color.parseColor("#666666"));
	}

	/**
	 * Caches the child views of one row plus the id, title and read flag of the message last bound
	 * to it.
	 */
	static class ViewHolder {
		LinearLayout  push_frontView;
		String pushId;
		String title;
		int isRead;
		ImageView pushImg;
		TextView pushTitleTV;
		TextView pushTimeTV;
        TextView pushContentTV;
        ImageView pushContentImg;
        LinearLayout contentli;
		ImageView ivDelete;
	}

	/**
	 * Timestamp of the last accepted content tap, shared across all rows for the 500 ms debounce.
	 */
	private long openTime;
	
	/**
	 * Animates a view's layout height between 0 and its full measured height, and switches the
	 * arrow icon on the second view when it finishes.
	 */
	private class ExpandAnimation extends Animation {
		
		private View mAnimatedView;
		private View mAnimatedView2;
		private int tagetHeight;
		private boolean isExpend;
		
		public ExpandAnimation(View view, View view2, int duration, boolean is) {
			setDuration(duration);
			
			mAnimatedView = view;
			mAnimatedView2 = view2;
			
			// A visible view collapses from its current measured height. A hidden view is first
			// measured at the parent's inner width with unbounded height to find its full height,
			// then set to height 0 and made visible so it can grow.
			if(mAnimatedView.getVisibility() == View.VISIBLE) {
				tagetHeight = mAnimatedView.getMeasuredHeight();
				isExpend = false;
			} else {
				View parentView = (View) mAnimatedView.getParent();
				int parentWidth = parentView.getWidth() - parentView.getPaddingLeft() - parentView.getPaddingRight();
				mAnimatedView.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				tagetHeight = mAnimatedView.getMeasuredHeight();	
				
				mAnimatedView.getLayoutParams().height = 0;
				mAnimatedView.setVisibility(View.VISIBLE);	
				isExpend = true;
			}
			
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			
			if(isExpend) {
				// Height grows linearly, e.g. target 200 at time 0.5 gives 100. At the end it
				// switches to WRAP_CONTENT so later content changes still fit.
				mAnimatedView.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT  : (int)(tagetHeight * interpolatedTime);
				mAnimatedView.requestLayout();
				
				if(interpolatedTime == 1) {
					mAnimatedView2.setBackgroundResource(R.drawable.icon_arrowup2);
				}
			} else {
				 // Collapsing shrinks the height as target minus target times time. At the end the
				 // view is hidden and keeps the last fixed height it was set to.
				 if(interpolatedTime == 1){
					mAnimatedView2.setBackgroundResource(R.drawable.icon_arrowdw2);
					mAnimatedView.setVisibility(View.GONE);
				 } else {			
					mAnimatedView.getLayoutParams().height = tagetHeight - (int)(tagetHeight * interpolatedTime);
					mAnimatedView.requestLayout();
				}
			}
		}

		@Override
		public boolean willChangeBounds() {
			// Tells the framework that this animation changes layout bounds, not just the drawn
			// content.
			return true;
		}
	}
	
	/**
	 * Shows a yes/no confirmation. The right button notifies onAdapterAction (if set) with an
	 * empty string and then deletes the message by id through PersonalLogic; the left button does
	 * nothing.
	 */
	public void deletePush(final String pushId) {
		CustomAlertDialogBuilder deleteCdm = new CustomAlertDialogBuilder(acticity, R.style.ShelfBookInfoDialog, 
				  	acticity.getString(R.string.kbook_alert) +"\n"+ "\n"+"是否刪除所選擇的訊息?", "否", "是", 
				  	new CustomAlertDialogBuilder.CustomAlertDialogListener(){
										
					@Override
					public void onRightBtnOnClick() {
						if(onAdapterAction != null) {
							onAdapterAction.swipeViewDeleteBook("");
						}
						
						PersonalLogic.getInstance().deletePushMessage(pushId);
					}
									
					@Override
					public void onLeftBtnOnClick() {
					}
				});
		deleteCdm.show();
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if(newCursor != null) {
			pushIdIndex = newCursor.getColumnIndexOrThrow("pushId");
			titleIndex = newCursor.getColumnIndexOrThrow("title");
			isReadIndex = newCursor.getColumnIndexOrThrow("isread");
			pushTimeIndex = newCursor.getColumnIndexOrThrow("push_time");
			dataIndex = newCursor.getColumnIndexOrThrow("data");
			contentIndex = newCursor.getColumnIndexOrThrow("content");
			receiveTimeIndex = newCursor.getColumnIndexOrThrow("receive_time");
			pushTypeIndex = newCursor.getColumnIndexOrThrow("type");
		}
		
		return super.swapCursor(newCursor);
	}

	public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
		this.onAdapterAction = onAdapterAction;
	}


	public void setPushListClickCallback(PushListClickCallback pushListClickCallback) {
		this.pushListClickCallback = pushListClickCallback;
	}
}
