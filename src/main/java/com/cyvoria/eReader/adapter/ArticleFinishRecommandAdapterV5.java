/*
 * Turns ServerChapter items into ArticleFinishRecommandListViewV5 rows. createView builds a row
 * already bound to its item and to the click listener given at construction. setView rebinds a
 * reused row to the chapter now at its position and treats the final position differently.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.cyvoria.eReader.server.data.ServerChapter;
import com.cyvoria.eReader.viewer.view.ArticleFinishRecommandListViewV5;

public class ArticleFinishRecommandAdapterV5 extends ListAdapter<ServerChapter> {
	private static final String LOGTAG = ArticleFinishRecommandAdapterV5.class.getSimpleName();
	
	Context mContext;
	ArticleFinishRecommandListViewV5.RecommandListViewListener mClickListener;
	
	public int getTotalCount() {
		return getCount();
	}

	public ArticleFinishRecommandAdapterV5(Context context, Cursor cursor, ArticleFinishRecommandListViewV5.RecommandListViewListener clickListener) {
		super(context);
		mContext = context;
		mClickListener = clickListener;
	}

	@Override
	protected ArticleFinishRecommandListViewV5 createView(int position) {
		return new ArticleFinishRecommandListViewV5(getContext(), getItem(position), mClickListener);
	}
	
	@Override
	protected void setView(View v, int position) {
		ServerChapter chapter = getItem(position);
		// The cast holds only for views that createView produced.
		ArticleFinishRecommandListViewV5 sv = (ArticleFinishRecommandListViewV5) v;

		// the last item is initialised without its divider
		if(position == getCount() - 1) {
			sv.init(chapter, false);
		} else {
			sv.init(chapter, true);
		}
	}
}
