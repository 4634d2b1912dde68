package com.cyvoria.eReader.viewer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;

/**
 * Content of the popup shown while the reader's seek bar is dragged: the chapter title at the
 * target position and the position as a percentage.
 */
public class ReaderSeekBarActionView extends LinearLayout {
	private TextView chapterView;
	private TextView pageView;

	public ReaderSeekBarActionView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		chapterView = new TextView(context);
		chapterView.setId(R.id.reader_seekbar_action_view_chapter);
		chapterView.setGravity(Gravity.CENTER);
		chapterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addView(chapterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		pageView = new TextView(context);
		pageView.setId(R.id.reader_seekbar_action_view_page);
		pageView.setGravity(Gravity.CENTER);
		pageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setChapter(String chapter) {
		chapterView.setText(chapter);
	}

	public void setPage(String page) {
		pageView.setText(page);
	}
}
