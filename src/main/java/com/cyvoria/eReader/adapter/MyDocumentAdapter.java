/*
 * Turns a cursor of personal documents into list rows. refreshList has PersonalLogic convert the
 * cursor into MyDocumentData items and, on pads, groups them into rows before handing them to
 * remakeList from ListAdapter. setView then wraps each row's item in a pad or phone view.
 * TotalCount holds the number of documents before grouping, so on pads it can be larger than the
 * number of rows.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;

import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.book.data.MyDocumentData;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.personal.MyDocumentFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.view.MyDListViewByPad;
import com.cyvoria.eReader.view.MyDOnePictureView;
import com.cyvoria.eReader.view.MyDocumentListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyDocumentAdapter extends ListAdapter<MyDocumentData> {
	private final static String LOGTAG = "MyDocumentAdapter";
	/**
	 * Document type names exposed for other classes to match document data against.
	 */
	public final static String myDocument_TYPE_Paint = "Paint";
	public final static String myDocument_TYPE_Memo = "Memo";
	public final static String myDocument_TYPE_BookMark = "BookMark";
	public final static String myDocument_TYPE_Cut = "Cut";
	public final static String myDocument_TYPE_ArticleDrawLineNote = "ArticleDrawLineNote";
	public final static String myDocument_TYPE_DrawLineNote = "DrawLineNote";

	public final static int myDocument_SORT_LastModifyTime = 0;
	public final static int myDocument_SORT_System_Category = 1;
	/**
	 * Number of documents found by the last getMyDocumentList call, grouped or not.
	 */
	int TotalCount;
	int mReCount;
	Context mContext;

	MyDocumentFragment.MyDocNoteClickListener mClickListener;

	public int getTotalCount() {
		return TotalCount;
	}

	public MyDocumentAdapter(Context context, Cursor cursor,
			MyDocumentFragment.MyDocNoteClickListener listener) {
		super(context);
		mContext = context;
		mClickListener = listener;
	}

	@Override
	protected MyDocumentListView createView(int p1) {

		return new MyDocumentListView(getContext());
	}

	@Override
	protected void setView(View v, int position) {
		MyDocumentListView v1 = (MyDocumentListView) v;
		LogUtil.i(LOGTAG,"setView : " + position);
		MyDocumentData doc = getItem(position);
		// Uses the same pad test as getMyDocumentList, so the row view agrees with how the items
		// were grouped.
		if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad())
			v1.init(new MyDListViewByPad(mContext, doc, mClickListener));
		else
			v1.init(new MyDOnePictureView(mContext, doc, mClickListener));
		return;
	}

	public void refreshList(Cursor cursor){
		remakeList(getMyDocumentList(cursor));
	}
	
	protected List<MyDocumentData> getMyDocumentList(Cursor cursor) {
		LinkedList<MyDocumentData> FinaList = new LinkedList<MyDocumentData>();
		List<MyDocumentData> doc;
		
		List<MyDocumentData> allList = new ArrayList<MyDocumentData>();
		doc = PersonalLogic.getInstance().getMyDocDataByCursor(cursor);
		allList.addAll(doc);
		
		Log.d(LOGTAG,"AllList.." + allList.size());
		// With no documents the count is reset to 0 and null goes on to remakeList.
		if (allList.size() <= 0) {
			TotalCount = 0;
			return null;
		}
		TotalCount = allList.size();
		
		// Each row head takes up to two more documents in subData and subData2 before a new head
		// starts. Seven documents become three rows, (1,2,3), (4,5,6) and (7), while TotalCount is
		// 7. The grouping changes the MyDocumentData objects themselves.
		if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
			// On pads each row holds up to three documents
			for (MyDocumentData data : allList) {
				LinkedList<MyDocumentData> list = FinaList;

				if (list.size() > 0) {
					if (list.getLast().getSubData() == null)
						list.getLast().setSubData(data);
					else if (list.getLast().getSubData2() == null)
						list.getLast().setSubData2(data);
					else {
						list.add(data);
					}
				} else
					list.add(data);
			}
		} else {
			for (MyDocumentData data : allList) {
				LinkedList<MyDocumentData> list = FinaList;
				list.add(data);
			}
		}
		Log.d(LOGTAG,"FinalList.." + FinaList.size());
		// The rows are copied into an ArrayList so that positional getItem lookups do not walk a
		// linked list.
		List<MyDocumentData> result = new ArrayList<MyDocumentData>();
		result.addAll(FinaList);
		return result;

	}
	
}
