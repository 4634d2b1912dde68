/*
 * Draws a pie chart of up to four book categories by reading time, with a name and percentage row
 * for each slice. onCreateView builds an empty chart and hides the four rows. onViewCreated then
 * calls refresh, which restarts the loader with the last report period. onLoadFinished fills the
 * series, renderers and rows from the cursor, then repaints. The series, renderer and chart view
 * are shared by these callbacks, so init must run before the chart view is built.
 */
package com.cyvoria.eReader.fragment.personal;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.SystemManager;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

import java.util.Locale;

public class FavoriteTypeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String TAG = "FavoriteTypeFragment";
	/**
	 * Bundle keys under which refresh hands its query arguments to onCreateLoader.
	 */
	private static final String ID_PERIOD = "id_period";	
	private static final String ID_NUMBER = "id_number";
	private static final int LOADER_ID = 1;

	public static Fragment newInstance()
	{
		FavoriteTypeFragment fragment = new FavoriteTypeFragment();
		return fragment;
	}

	private CategorySeries mSeries;  //顯示圓餅圖的資料
	private DefaultRenderer mRenderer; //設定圓餅圖細節
	private GraphicalView mChartView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView;
		// Both layouts must provide pie_chart, the four pie_layout rows and their pie_title and
		// pie_number views, since later code looks them up by these ids.
		if (!SystemManager.getInstance().isASUS_CZ1000()) {
			rootView = inflater.inflate(R.layout.fragment_favorite_type, container, false);
		}else{
			rootView = inflater.inflate(R.layout.fragment_favorite_type_cz1000, container, false);
		}
		LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.pie_chart);
		// Must run first: the chart view is built from these two objects, and every later load
		// updates them in place and only repaints.
		init();
		mChartView = ChartFactory.getPieChartView(rootView.getContext(), mSeries, mRenderer);
		layout.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		initVisiable(rootView);
		return rootView;
	}


	private void init(){
		mRenderer = new DefaultRenderer();
		mSeries = new CategorySeries("");

		// Zoom, pan, legend and slice labels are all off, so the chart is a static picture and
		// names and percentages appear only in the rows.
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setInScroll(true);
		mRenderer.setExternalZoomEnabled(false);
		mRenderer.setPanEnabled(false);
		mRenderer.setShowLegend(false);
		mRenderer.setStartAngle(270);
		mRenderer.setShowLabels(false);
		
		// Title size is given in dp and converted to pixels: 18 dp on a pad, 20 dp otherwise.
		if (BookShelfLogic.getInstance().isPad()) {
			mRenderer.setChartTitleTextSize(dpToPx(18));
		}
		else{
			mRenderer.setChartTitleTextSize(dpToPx(20));
		}
		
		mRenderer.setChartTitle("書籍類型");
	}
	
	/**
	 * Scales by the display density, e.g. 20 dp at density 2.0 gives 40 px; needs an attached
	 * activity.
	 */
	private float dpToPx(int dp){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,                  
				 dp, getActivity().getResources().getDisplayMetrics());
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		refresh();
	}

	/**
	 * Restarting rather than initializing drops the previous query, so each call runs a new one
	 * with the latest report period. Any exception from the loader manager is printed and ignored,
	 * leaving the chart as it was.
	 */
	public void refresh()
	{
		Bundle args=new Bundle();
		String id_Period =PersonalLogic.getInstance().getLastReportPeriod();
		String id_Number = "4";
		args.putString(ID_NUMBER, id_Number);
		args.putString(ID_PERIOD, id_Period);

		Log.v(TAG,"number:" + id_Number + ",period:" + id_Period);
		try {
			LoaderManager.getInstance(this).restartLoader(LOADER_ID,args,this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String id_Period=args.getString(ID_PERIOD);	
		String id_Number=args.getString(ID_NUMBER);
		return BookShelfLogic.getInstance().getFavoriteTypeLoader(id_Period, id_Number);
	}
	
	/**
	 * Called again before each redraw so rows left from a longer earlier result don't stay
	 * visible.
	 */
	private void initVisiable(View view){
		view.findViewById(R.id.pie_layout1).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.pie_layout2).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.pie_layout3).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.pie_layout4).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (cursor!=null && !cursor.isClosed())
		{
			initVisiable(getView());
			Log.v(TAG,"onLoadFinished");
			// Series values and renderers are paired by index, so both are cleared together and
			// refilled in the same order below.
			mSeries.clear();
			mRenderer.removeAllRenderers();
			if (cursor!=null && !cursor.isClosed())
			{
				Log.v(TAG,"onLoadFinished count:"+cursor.getCount());				
				int nIndexReadTime=cursor.getColumnIndex("readTimeSec");
				int nIndexName=cursor.getColumnIndex("name");

				// First pass sums read time over the first four rows only, the same rows that are
				// drawn. The percentages are therefore shares of the shown categories, not of
				// every row the cursor holds.
				long total = 0;
				// moveToNext runs before the position check, so the loop covers rows 0 to 3 and
				// ends early when the cursor runs out.
				for (;cursor.moveToNext() && !cursor.isClosed() && cursor.getPosition()<4;)
				{
					long readTime = 0;
					try
					{
						// A NumberFormatException while reading leaves this row's time at 0.
						readTime=cursor.getLong(nIndexReadTime);
					}
					catch (NumberFormatException ex)
					{
					
					}
					total += readTime;
				}
				// Rounded percentages of rows 0 to 2. The last shown row takes 100 minus these, so
				// the texts add up to 100.
				float total1 = 0;
				float total2 = 0;
				float total3 = 0;
				// Rewinds so the second pass starts again at row 0.
				cursor.moveToPosition(-1); 
				for (;cursor.moveToNext() && !cursor.isClosed() && cursor.getPosition()<4;)
				{
					SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();
					View layout = null;
					TextView textView = null;
					//  說明跟%
					TextView descView = null;
					                          
					String name =cursor.getString(nIndexName);
                    long readTime=0;
                    try
                    {
                            readTime=cursor.getLong(nIndexReadTime);
                    }
                    catch (NumberFormatException ex)
                    {
                           
                    }
                    Log.v(TAG, "name:" + name + " ,readTime:" + readTime +" ,total " +total);
                    String t;
                    // With a total of 0, when every read time is 0, only the first row gets 100 and
                    // the rest 0, which avoids dividing 0 by 0.
                    if(readTime == total && (total != 0 || cursor.getPosition() == 0)) {
                            t = "100";
                    } else if(total == 0) {
                            t = "0";
                    } else {
                            // A US locale guarantees a dot decimal that Float.parseFloat below can
                            // read; e.g. 1 of 3 seconds gives "33.3".
                            t = String.format(Locale.US, "%.1f", readTime*100f/ (total));  
                    }
                   
                    // Each position has its own slice colour and row. The last row shown takes the
                    // remainder: times 1, 1 and 1 read 33.3, 33.3 and 33.4, not 33.3 three times.
                    switch(cursor.getPosition()){
                            case 0:
                                    layout = getView().findViewById(R.id.pie_layout1);
                                    renderer.setColor(Color.argb(255, 94, 193, 216));
                                    textView = (TextView)getView().findViewById(R.id.pie_title1);
                                    descView = (TextView)getView().findViewById(R.id.pie_number1);
                                    layout.setVisibility(View.VISIBLE);
                                    total1 = Float.parseFloat(t);
                                    break;
                            case 1:
                                    layout = getView().findViewById(R.id.pie_layout2);
                                    renderer.setColor(Color.argb(255, 255, 125, 151));
                                    textView = (TextView)getView().findViewById(R.id.pie_title2);
                                    descView = (TextView)getView().findViewById(R.id.pie_number2);
                                    layout.setVisibility(View.VISIBLE);
                                    total2 = Float.parseFloat(t);
                                    //如果只有兩個type
                                    if(cursor.getCount()==2){
                                            t = String.format(Locale.US, "%.1f", 100-total1);
                                    }
                                    break;
                            case 2:
                                    layout = getView().findViewById(R.id.pie_layout3);
                                    renderer.setColor(Color.argb(255, 251, 187, 89));
                                    textView = (TextView)getView().findViewById(R.id.pie_title3);
                                    descView = (TextView)getView().findViewById(R.id.pie_number3);
                                    layout.setVisibility(View.VISIBLE);
                                    total3=Float.parseFloat(t);
                                    //如果只有三個type
                                    if(cursor.getCount()==3){
                                            t = String.format(Locale.US, "%.1f", 100-total1-total2);
                                    }
                                    break;
                            case 3:
                                    layout = getView().findViewById(R.id.pie_layout4);
                                    renderer.setColor(Color.argb(255, 123, 190, 85));
                                    textView = (TextView)getView().findViewById(R.id.pie_title4);
                                    descView = (TextView)getView().findViewById(R.id.pie_number4);
                                    layout.setVisibility(View.VISIBLE);
                                    t = String.format(Locale.US, "%.1f", 100-total1-total2-total3);
                                    break;
                    }
                   
                    if(textView!=null){
                            textView.setText(name);
                    }
                    if(descView!=null){
                            descView.setText(t);
                    }
					// The slice gets the raw read time, so the drawing is exact while the texts
					// are rounded.
					mSeries.add("Series " + (mSeries.getItemCount() + 1), readTime);
					mRenderer.addSeriesRenderer(renderer);
					//比例趨近於0時忽略其餘項目 => %數 = 100-其它
					if(Float.parseFloat(t) == 0) {
						switch(cursor.getPosition()) {
							case 1:
								t = String.format(Locale.US, "%.1f", 100-total1);
								break;
							case 2:
								t = String.format(Locale.US, "%.1f", 100-total1-total2);
								break;
							case 3:
								t = String.format(Locale.US, "%.1f", 100-total1-total2-total3);
								break;
						}
						
						if(descView!=null){
							descView.setText(t);
						}
						// Leaves the row loop once a share rounds to 0. With times 3000, 2000, 1
						// and 1, the rows show 60.0, 40.0 and 0.0, and the fourth row stays
						// hidden.
						break;
					}
				}
			}
			mChartView.repaint();
		}
	}

	/**
	 * Empties the chart when the loader's data is dropped; the rows keep their last texts.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		mSeries.clear();
		mRenderer.removeAllRenderers();
		mChartView.repaint();
	}
}
