/*
 * Builds the page shown at the end of an EPUB preview and handles its buttons. The listener's
 * getPageType picks one of four views: book finished, article finished, not logged in or not
 * rented. The book-finished view is used when there is no listener or the type is unknown. Button
 * presses go back to the listener, and back presses finish the host activity. A track action on
 * the article view sends an order or delete request through BookLogic and stores the returned
 * ticket. Receivers registered from onStart to onStop then show a toast when a broadcast with the
 * matching ticket reports success. refreshArticlePage lets the host update the article view
 * afterwards.
 */
package com.cyvoria.eReader.viewer.newepub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookNotifyTicketListener;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.data.OrderBookNotificationParam;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.UserPreferencesManager.MissionToken;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestEvent.DeleteOrderBookNotification;
import com.cyvoria.eReader.manager.communication.RequestEvent.OrderBookNotification;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5.ArticleReadFinishListenerV5;
import com.cyvoria.eReader.view.ArticleReadFinishViewV5.ArticleReadFinishStatusV5;
import com.cyvoria.eReader.view.BookReadFinishView;
import com.cyvoria.eReader.view.BookReadFinishView.BookReadFinishListener;
import com.cyvoria.eReader.view.UnLoginView;
import com.cyvoria.eReader.view.UnLoginView.UnLoginFinishListener;
import com.cyvoria.eReader.view.UnRentView;
import com.cyvoria.eReader.view.UnRentView.UnRentListener;

import java.lang.ref.WeakReference;

public class EPubPreviewLastPageFragmentV5 extends BaseFragment {

	/**
	 * These are the values the listener's getPageType may return; onCreateView maps each one to a
	 * view.
	 */
	public static final int LAST_PAGE_TYPE_READ_BOOK_FINISH = 0;
	public static final int LAST_PAGE_TYPE_READ_ARTICLE_FINISH = 1;
	public static final int LAST_PAGE_TYPE_UN_LOGIN = 2;
	public static final int LAST_PAGE_TYPE_UN_RENT = 3;

	private WeakReference<Context> contextRef;
	private EPubPreviewLastPageListenerV5 mListener;
	private String mBookId;
	private String mSubscribeName;

	// View
	private ViewGroup mRootView;
	private ArticleReadFinishViewV5 mArticleFinishView;
	/**
	 * Set in onViewCreated; until then refreshArticlePage posts work that returns at once.
	 */
	private boolean mIsViewCreated = false;
	/**
	 * Created in onCreateView on the main looper, so refreshArticlePage can only be called once
	 * the view has been created.
	 */
	private Handler mHandler;
	/**
	 * These hold the tickets handed back by buyOrJoinOrSubscribe, and each receiver reacts only to
	 * broadcasts carrying the ticket of its own request. Both are 0 until a request is made.
	 */
	private long deleteTicket;
	private long orderTicket;

	public static EPubPreviewLastPageFragmentV5 create(Context context,
			EPubPreviewLastPageListenerV5 listener, String bookId) {
		EPubPreviewLastPageFragmentV5 lastPageFragment = new EPubPreviewLastPageFragmentV5();
		lastPageFragment.setData(context, listener, bookId);
		return lastPageFragment;
	}

	/**
	 * create calls this before the fragment is attached. It also looks up the book for the current
	 * user to get the name used in the tracking toasts: the ISBN name, or the book name when that
	 * is null or empty.
	 */
	public void setData(Context context,
			EPubPreviewLastPageListenerV5 listener, String bookId) {
		this.contextRef = new WeakReference<Context>(context);
		this.mListener = listener;
		this.mBookId = bookId;
		BookInfo bookInfo = BookLogic.getInstance().getBookInfo(
				SystemManager.getInstance().getCurrentUser(), mBookId);
		mSubscribeName = bookInfo.getBook_ISBNName();
		if (mSubscribeName == null || mSubscribeName.equals("")) {
			mSubscribeName = bookInfo.getBook_name();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Both receivers are registered here and removed in onStop, so results that arrive while
		// the fragment is stopped produce no toast.
		IntentFilter filter = new IntentFilter(
				RequestType.DELETE_ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(deleteReceiver,
				filter);
		IntentFilter filterOrder = new IntentFilter(
				RequestType.ORDER_BOOK_NOTIFICATION.toString());
		CommunicationsManager.getInstance().registerReceiver(orderReceiver,
				filterOrder);
	}

	@Override
	public void onStop() {
		super.onStop();
		CommunicationsManager.getInstance().unRegisterReceiver(deleteReceiver);
		CommunicationsManager.getInstance().unRegisterReceiver(orderReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mHandler = new Handler(Looper.getMainLooper());
		// The FrameLayout root holds exactly one child chosen by page type, which lets
		// refreshArticlePage swap it out with removeAllViews.
		mRootView = new FrameLayout(getActivity());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		switch (getPageType()) {
		case LAST_PAGE_TYPE_READ_BOOK_FINISH:
			mRootView.addView(getReadBookFinishPage(), params);
			break;
		case LAST_PAGE_TYPE_READ_ARTICLE_FINISH:
			mRootView.addView(getReadArticleFinishPage(mBookId), params);
			break;
		case LAST_PAGE_TYPE_UN_LOGIN:
			mRootView.addView(getUnLoginPage(), params);
			break;
		case LAST_PAGE_TYPE_UN_RENT:
			mRootView.addView(getUnRentPage(), params);
			break;
		default:
			mRootView.addView(getReadBookFinishPage(), params);
			break;
		}

		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mIsViewCreated = true;
	}

	/**
	 * Returns 0, the book-finished type, when there is no listener.
	 */
	private int getPageType() {
		if (mListener != null) {
			return mListener.getPageType();
		}
		return 0;
	}

	private BookReadFinishView getReadBookFinishPage() {
		BookReadFinishView readFinishView = new BookReadFinishView(
				contextRef.get());
		readFinishView
				.setBookReadFinishListener(new BookReadFinishListener() {
					@Override
					public void onBackButtonPress() {
						getActivity().finish();
					}

					@Override
					public void onClickButton(View v) {
						if (mListener != null) {
							mListener.onClickReadBookFinishButton(v);
						}
					}

					@Override
					public void onTouch(View view) {
					}
				});
		return readFinishView;
	}

	/**
	 * Keeps the view in mArticleFinishView so refreshArticlePage can update it later. Its status
	 * comes from the listener, or is DOWNLOAD when there is none.
	 */
	private ArticleReadFinishViewV5 getReadArticleFinishPage(String eReaderId) {
	mArticleFinishView = new ArticleReadFinishViewV5(getActivity(),
			eReaderId);
	ArticleReadFinishStatusV5 status;
	if (mListener != null) {
		status = mListener.getArticleReadFinishStatus();
	} else {
		status = ArticleReadFinishStatusV5.DOWNLOAD;
	}
	mArticleFinishView.setMessageStatus(status);
	mArticleFinishView
			.setArticleReadFinishListener(new ArticleReadFinishListenerV5() {

				@Override
				public void onClickButton(View v,
						ArticleReadFinishStatusV5 status) {
					if (mListener != null) {
						mListener.onClickReadArticleFinishButton(v, status);
					}
				}

				@Override
				public void onTouch(View view) {
				}

				@Override
				public void onTrack(String bookId) {
					// Nothing happens without network. For a book with order type 1, an
					// order-notification parameter is built from the current user's mission tokens
					// and the book's ISBN, id, package id and name. Any other order type opens the
					// book store instead.
					BookInfo book = null;
					if (SystemManager.checkNetWorkState(getActivity())) {
						book = BookLogic.getInstance().getBookInfo(SystemManager
								.getInstance().getCurrentUser(), bookId);
						if (book.getOrderType() == 1) {
							MissionToken token = UserPreferencesManager
									.getInstance().getMissionAuthToken(
											SystemManager.getInstance()
													.getCurrentUser());
							final String account = SystemManager
									.getInstance().getCurrentUser();
							OrderBookNotificationParam param = new OrderBookNotificationParam(
									token.getX_CSRF_TOKEN(), token
											.getX_AUTH_TOKEN(), "0", book
											.getBook_ISBN(), bookId, book
											.getBookPackageId(), account,
									book.getBook_name());
							// The checkBooOrder result on the ISBN decides which receiver will
							// react. When it is true, the request is sent with the flag set and
							// its ticket is kept as deleteTicket. Otherwise the flag is clear and
							// the ticket is kept as orderTicket.
							if (BookLogic.getInstance().checkBooOrder(
									book.getBook_ISBN())) {
								BookLogic.getInstance().buyOrJoinOrSubscribe(
										getActivity(), param, false, true,
										book.getOrderType(),
										new BookNotifyTicketListener() {
											@Override
											public void onReceivedTicket(
													long ticket) {
												deleteTicket = ticket;
											}
										});
							} else {
								BookLogic.getInstance().buyOrJoinOrSubscribe(
										getActivity(), param, false, false,
										book.getOrderType(),
										new BookNotifyTicketListener() {
											@Override
											public void onReceivedTicket(
													long ticket) {
												orderTicket = ticket;
											}
										});
							}
						} else {
							SystemManager.getInstance()
									.gotoBookStore(getActivity());
						}
					}
					
				}

				@Override
				public void onClickList(String bookId,
						String listOfPackage) {
				}

				@Override
				public void onClickPackage(String activeId) {
					// Trial users get the join-rent dialog, which casts the context to an
					// Activity; every other user is sent to the book store.
					boolean bIsTrialUser = PersonalLogic.getInstance()
							.isTrialUser();
					if (bIsTrialUser) {
						BookLogic.getInstance().showJoinRentDlg(
								(Activity) contextRef.get(), activeId);
					} else {
						SystemManager.getInstance().gotoBookStore(
								contextRef.get());
					}
				}

				@Override
				public void onClickDownloadThisBook() {

				}

				@Override
				public void onClickGoNextChapter() {
				}
			});
	return mArticleFinishView;
}
	
	private UnLoginView getUnLoginPage() {
		UnLoginView unLoginView = new UnLoginView(contextRef.get());
		unLoginView.setUnLoginFinishListener(new UnLoginFinishListener() {
			@Override
			public void onBackButtonPress() {
				getActivity().finish();
			}

			@Override
			public void onClickButton(View v) {
				if (mListener != null) {
					mListener.onClickUnLoginButton(v);
				}
			}

			@Override
			public void onTouch(View view) {
			}
		});
		return unLoginView;
	}

	private UnRentView getUnRentPage() {
		UnRentView unRentView = new UnRentView(contextRef.get());
		unRentView.setUnRentListener(new UnRentListener() {
			@Override
			public void onBackButtonPress() {
				getActivity().finish();
			}

			@Override
			public void onClickButton(View v) {
				if (mListener != null) {
					mListener.onClickUnRentButton(v);
				}
			}

			@Override
			public void onTouch(View view) {
			}
		});
		return unRentView;
	}

	public void refreshArticlePage(final String bookId) {
		// The work runs on the main thread and only applies when the current page type is
		// article-finished. An existing article view just receives the listener's status, or
		// DOWNLOAD. Otherwise the root is emptied and a new article view for bookId is added, for
		// example when the page was first built as another type.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mIsViewCreated) {
					return;
				}
				if (getPageType() == LAST_PAGE_TYPE_READ_ARTICLE_FINISH) {
					if (mArticleFinishView != null) {
						ArticleReadFinishStatusV5 status;
						if (mListener != null) {
							status = mListener.getArticleReadFinishStatus();
						} else {
							status = ArticleReadFinishStatusV5.DOWNLOAD;
						}
						mArticleFinishView.setMessageStatus(status);
					} else {
						mRootView.removeAllViews();
						LayoutParams params = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						mRootView.addView(getReadArticleFinishPage(bookId),
								params);
					}
				}
			}
		});
	}

	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the event and ticket from the intent extras. A toast naming mSubscribeName
			// appears only when the ticket equals deleteTicket and the event is SUCCEED.
			DeleteOrderBookNotification event = (DeleteOrderBookNotification) intent
					.getExtras().getSerializable("event");
			long ticket = intent.getExtras().getLong("ticket");
			if (deleteTicket == ticket) {
				switch (event) {
				case SUCCEED:
					String message = "已將\"" + mSubscribeName + "\"取消追蹤";
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
			}
		}
	};

	private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Works like deleteReceiver but matches against orderTicket, with its own SUCCEED
			// message for the order request.
			OrderBookNotification event = (RequestEvent.OrderBookNotification) intent
					.getExtras().getSerializable("event");
			long timeStamp = intent.getExtras().getLong("ticket");
			if (orderTicket == timeStamp) {
				switch (event) {
				case SUCCEED:
					String message = "已將\"" + mSubscribeName + "\"加入追蹤";
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
							.show();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * The host implements this interface to choose the page type, supply the article status and
	 * handle each view's main button.
	 */
	public interface EPubPreviewLastPageListenerV5 {
		void onClickReadBookFinishButton(View v);

		void onClickReadArticleFinishButton(View v,
				ArticleReadFinishStatusV5 status);

		void onClickUnLoginButton(View v);

		void onClickUnRentButton(View v);

		ArticleReadFinishStatusV5 getArticleReadFinishStatus();

		int getPageType();
	}
}
