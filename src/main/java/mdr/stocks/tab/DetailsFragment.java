/*
 * Shows one stock's quote details and a period-selectable chart inside a fragment. onCreateView
 * reads the symbol and source flags from the fragment arguments, or from the host activity's
 * intent, and picks the layout. onActivityCreated wires the period links, the chart area and the
 * navigation links, then starts a StockTask for full details. The task fetches the quote (full
 * loads only) and the chart off the UI thread, storing the chart in the chart and yChartData
 * fields that onPostExecute reads to fill the views. chartTime carries the selected period between
 * linkHandler and the task, and a progress bar is shown before each load and hidden after it.
 */
package mdr.stocks.tab;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashMap;

import mdr.commons.ad.StaticData;
import mdr.marketspro.GUtil;
import mdr.marketspro.gnew.GNewUtil;
import mdr.newscommons.NewsSearch;
import mdr.stock.commons.Chart;
import mdr.stock.commons.Constants;
import mdr.stock.commons.StockJSONResponse;
import mdr.stock.commons.StockQuote;
import mdr.stock.commons.Util;
import mdr.stock.commons.chart.YChartService;
import mdr.stock.commons.chart.model.YChartData;
import mdr.stocks.MoreDetails;
import mdr.stocks.commons.tab.R;
import mdr.util.HTTPUtil;

@SuppressWarnings("deprecation")
public class DetailsFragment extends Fragment implements View.OnClickListener{

	/**
	 * Root view inflated in onCreateView; it stays null when there was no container, and then
	 * onActivityCreated wires nothing and loads nothing.
	 */
	protected View fv;

	/**
	 * Latest task started by loadDetails; onDestroy cancels only this one, not earlier tasks still
	 * running.
	 */
	protected StockTask stkTask;

	//Upgrade pro
	private boolean isPro = false;

	/**
	 * Looked up in the host activity's view hierarchy, not in fv, so it may be null and every use
	 * checks for that.
	 */
	private ProgressBar det_proDialog = null;

	protected String stk_name = null;
	/**
	 * Symbol exactly as passed in, before Dow mapping or the ySymbl substitution change symbl.
	 */
	private String reqSymbl = null;
	protected String symbl = null;
	/**
	 * Selected chart period; it doubles as a key into links and must equal the text of the
	 * matching period link.
	 */
	protected String chartTime = "1d";
	/**
	 * Null or blank makes loadDetails do nothing; non-G symbols are wrapped in single quotes, e.g.
	 * IBM becomes 'IBM'.
	 */
	protected String stkString = null; //Symbol string used in requesting quotes

	/**
	 * Written by StockTask on its background thread and read in onPostExecute.
	 */
	protected Drawable chart = null;	
	protected LinearLayout iv = null;

	private boolean isDow = false;
	protected String news_key = null;

	private boolean isGSource = false;

	private String ySymbl = null;
	private YChartData yChartData = null;

	/**
	 * Period key to its link view; only links present in the inflated layout are added.
	 */
	private HashMap<String, TextView> links = new HashMap<String, TextView>();

	private EasyTracker tracker;

	public static final String TYPE_FULL = "typeFull";
	public static final String TYPE_CHART = "typeChart";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	

		if(container == null){
			return null;
		}

		Bundle extras = getArguments();
		// No arguments means the fragment was placed by an activity directly, so that activity's
		// intent extras are used instead.
		if(extras == null){ // started as Activity
			extras = getActivity().getIntent().getExtras();
		}

		int fragId = R.layout.details_f;

		if(extras != null){

			symbl = extras.getString("stk_symbol");
			reqSymbl = symbl;
			isDow = extras.getBoolean("stk_isdow", false);
			// When the extra is absent, the default is whether the stk_data_source string resource
			// equals "G", ignoring case.
			isGSource = extras.getBoolean("isSource_G", 
							("G".equalsIgnoreCase(getString(R.string.stk_data_source))));
			stk_name = extras.getString("stk_name");
			news_key = extras.getString("news_key");
			if(!isGSource){
				if(isDow ){
					// If dow_map has no entry for the symbol, symbl becomes null, stkString stays
					// null and no data is ever loaded.
					symbl = GUtil.dow_map.get(symbl);
				}

				if(symbl != null)
					stkString = "'"+symbl+"'";
			}else{
				// For the G source the quote request keeps the passed symbol in stkString, while
				// charts and the launched screens use ySymbl when one was given.
				ySymbl = extras.getString("stk_ysymbol");
				stkString = symbl;
				if(ySymbl != null){
					symbl = ySymbl;
				}
			}
		}

		fv = inflater.inflate(isDow ? R.layout.g_details_f : fragId, container, false);

		return fv; 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		det_proDialog = (ProgressBar)getActivity().findViewById(R.id.progressBar);

		//Upgrade pro
		String pack = getActivity().getPackageName();
		if(pack.endsWith("pro")){
			isPro = true;
		}


		if ( fv != null ) {

			// Each period link is optional in the layout; its key is the same text linkHandler
			// later reads back from the view.
			if(fv.findViewById(R.id.chartLink1d)!=null){
				TextView comp_details = (TextView) fv.findViewById(R.id.chartLink1d);
				comp_details.setOnClickListener(this);
				links.put("1d", comp_details);
			}
			if(fv.findViewById(R.id.chartLink5d)!=null){
				TextView comp_details = (TextView) fv.findViewById(R.id.chartLink5d);
				comp_details.setOnClickListener(this);
				links.put("5d", comp_details);
			}
			if(fv.findViewById(R.id.chartLink1m)!=null){
				TextView comp_details = (TextView) fv.findViewById(R.id.chartLink1m);
				comp_details.setOnClickListener(this);
				links.put("1m", comp_details);
			}
			if(fv.findViewById(R.id.chartLink3m)!=null){
				TextView comp_details = (TextView) fv.findViewById(R.id.chartLink3m);
				comp_details.setOnClickListener(this);
				links.put("3m", comp_details);
			}
			if(fv.findViewById(R.id.chartLink1y)!=null){
				TextView comp_details = (TextView) fv.findViewById(R.id.chartLink1y);
				comp_details.setOnClickListener(this);
				links.put("1y", comp_details);
			}
			if(fv.findViewById(R.id.chartLink5y)!=null){
				TextView comp_details = (TextView) fv.findViewById(R.id.chartLink5y);
				comp_details.setOnClickListener(this);
				links.put("5y", comp_details);
			}
			if(fv.findViewById(R.id.chartLinkMax)!=null){
				TextView comp_details = (TextView) fv.findViewById(R.id.chartLinkMax);
				// A G symbol with no ySymbl gets no "max" link, so that period can never be
				// selected.
				if(isGSource && ySymbl == null){
					comp_details.setVisibility(View.GONE);					
				}else{
					comp_details.setOnClickListener(this);
					links.put("max", comp_details);
				}
			}
			//    		setting up handlers

			iv = (LinearLayout) fv.findViewById(R.id.detChartImg);

			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fullChart(v);

				}
			});

			TextView lnkNews = (TextView)fv.findViewById(R.id.LinkNews);
			if(lnkNews != null)
				lnkNews.setOnClickListener(this);

			TextView fullChart = (TextView) fv.findViewById(R.id.linkFullChart);
			if(fullChart != null)
				fullChart.setOnClickListener(this);

			TextView moreDetails = (TextView) fv.findViewById(R.id.linkMoreDetails);			
			if(moreDetails != null)
				moreDetails.setOnClickListener(this);

			// The first load fetches both the quote and the chart for the default period.
			loadDetails(TYPE_FULL);
		}
	}

	@Override
	public void onClick(View view) {

		// Views without a tag are ignored; any tag beginning with "chartLink" counts as a period
		// link.
		final Object tag = view.getTag();
		if(tag == null)
			return;

		final String tagS = tag.toString();
		if(tagS.startsWith("chartLink")){
			linkHandler(view);
		}else if(tagS.equals("fullChart")){
			fullChart(view);
		}else if(tagS.equals("moreDetails")){
			moreDetails(view);
		}else if(tagS.equals("news")){
			news(view);
		}

	}

	public void linkHandler(View view){

		final TextView tv = (TextView)view;

		final String prevTS = chartTime;		
		// The tapped link's text becomes the new period; e.g. tapping "5d" while on "1d" clears
		// the "1d" highlight and highlights "5d", so the text must match a key in links.
		chartTime = tv.getText().toString();
		links.get(prevTS).setBackgroundColor(Color.TRANSPARENT);
		links.get(chartTime).setBackgroundColor(getResources().getColor(R.color.ics_bar));

		// A chart-only load skips the quote fetch, so the task returns a null response and the
		// quote views keep their values.
		loadDetails(TYPE_CHART);

	}


	/**
	 * Called when users clicks on the 'full chart' link
	 * @param view
	 */
	public void fullChart(View view){
		final Intent chart = new Intent(getActivity(), Chart.class);
		chart.putExtra("stk_symbol", symbl);
		chart.putExtra("stk_name", stk_name);
		chart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(chart);
	}

	public void moreDetails(View view){
		final Intent md = new Intent(getActivity(), MoreDetails.class);
		md.putExtra("stk_symbol", symbl);
		md.putExtra("stk_name", stk_name);
		md.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(md);
	}

	public void news(View view){

		final Intent news = new Intent(getActivity(), NewsSearch.class);
		news.putExtra("stk_symbol", symbl);

		// The news search receives news_key under the stk_name extra when one was given, and the
		// display name otherwise.
		if(news_key != null)
			news.putExtra("stk_name", news_key);
		else	
			news.putExtra("stk_name", stk_name);

		news.putExtra("source", "stock");
		news.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(news);
	}	

	public void loadDetails(String type){

		// Without a symbol or a connection nothing is started and the progress bar is never shown.
		if(stkString != null && stkString.trim().length() > 0 && HTTPUtil.isOnline(getActivity())){
			stkTask = new StockTask();
			stkTask.execute(new String[]{type});
		}

	}


	public void moreCharts(View view){

		//Show dialog 
		Util.displayUpgradeDialog(getActivity(), Constants.DIALOG_PROEXIT);
	}


	private class StockTask extends AsyncTask<String, Void, StockJSONResponse>{

		@Override
		protected void onPreExecute() {
			showProcessDialog();        	
		}

		@Override
		protected StockJSONResponse doInBackground(String... params) {

			StockJSONResponse sjson = null;
			if(!isCancelled()){

				// An offline device yields an error response with no chart load, and onPostExecute
				// turns it into an error dialog.
				if(!Util.isOnline(getActivity())){
					return new StockJSONResponse(true);
				}else{

					if(TYPE_FULL.equals(params[0])){ //Full details

						if(!isGSource)
							sjson = (!isDow ? Util.getStockDataFromWeb(stkString) : GUtil.getMarketDataFromWeb(stkString));
						else{
							// With isCID the first helper is tried, and GNewUtil is the fallback
							// when it returns nothing or no quotes.
							if(HTTPUtil.isCID())
								sjson = GUtil.getIndividualDetailsDataFromG(stkString);
							if(sjson == null || sjson.getQuotes() == null)
								sjson = GNewUtil.getIndividualDataFromG(stkString,
										getResources().getBoolean(R.bool.is_hybrid_data));
						}
					}
				}
			}

			if(!isCancelled()){
				//Load chart image
				if(isGSource && ySymbl == null){ //Only for G stocks
					if(HTTPUtil.isCID()){
						chart = Util.getGChartImage(chartTime, symbl, null);
					}else{
						final String ysym = Util.getYStringForGString(symbl);
						Log.d("Util", "Showing chart for G-"+symbl+"-Y sym:"+ysym);
						if(ysym != null)
							yChartData = YChartService.getYChartData(ysym, chartTime);
					}
				}else{
					chart = Util.loadImageFromWeb(chartTime, symbl, null);
					if(chart == null){
						yChartData = YChartService.getYChartData(symbl, chartTime);
					}
				}
				return sjson;
			}

			// A cancelled task returns null, which onPostExecute treats as nothing to show.
			return null;

		}

		@Override
		protected void onPostExecute(StockJSONResponse sjson) {

			// An earlier task that onDestroy did not cancel finds no activity and draws nothing.
			if(isCancelled() || getActivity() == null){
				stopProcessDialog();
				return;
			}

			try{
				//Image
				if(chart != null && getActivity() != null){
					// The chart area is emptied and refilled with one image view sized to fill it.
					iv.removeAllViews();
					ImageView chartImg = new ImageView(getActivity());
					chartImg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					try{
						// setBackground is tried first, and the older setBackgroundDrawable is
						// used if that call throws an Exception.
						chartImg.setBackground(chart);
					}catch (Exception e){
						chartImg.setBackgroundDrawable(chart);
					}
					iv.addView(chartImg);
				}else{
					iv.removeAllViews();
					if(yChartData != null){
						View yc = YChartService.generateYChart(yChartData, getActivity());
						if(yc != null)
							iv.addView(yc);
					}
				}

				if(sjson!=null && sjson.isError()){
					Util.showErrorDialog(null, getActivity());
				}else if(sjson !=null && sjson.getQuotes() != null){

					// Only the first quote of the response is shown.
					StockQuote stkQuote = sjson.getQuotes().get(0);
					// The quote's name fills in only when no name was passed, and it is then kept
					// for later screens launched from here.
					if(stk_name == null)
						stk_name = stkQuote.getName();
					final String lastTrade = stkQuote.getLastTradeDate()+" "+stkQuote.getLastTradeTime();
					if(fv != null){
						TextView det = (TextView) fv.findViewById(R.id.stkName);
						if(det != null)
							det.setText(stk_name);
						// stkValue and stkChange are used without null checks, so every layout
						// this fragment inflates must contain them.
						det = (TextView) fv.findViewById(R.id.stkValue);
						det.setText(stkQuote.getLastTradePriceOnly());
						det = (TextView) fv.findViewById(R.id.stkChange);

						// Red is set only for a negative change; the colour is left as it was
						// otherwise.
						if(stkQuote.isNegative())
							det.setTextColor(Color.RED);
						det.setText(stkQuote.getChange());

						det = (TextView) fv.findViewById(R.id.prevCloseVal);
						if(det != null)
							det.setText(stkQuote.getPreviousClose());

						det = (TextView) fv.findViewById(R.id.openVal);
						if(det != null){
							if(!mdr.util.Util.isNullOrEmpty(stkQuote.getOpen()))
								det.setText(stkQuote.getOpen());
							else{
								// An empty open value hides the open label, so no blank row is
								// left.
								fv.findViewById(R.id.openTxt).setVisibility(View.GONE);
							}
						}

						det = (TextView) fv.findViewById(R.id.dayRangeVal);
						if(det != null){
							det.setText(stkQuote.getDaysRange());
						}

						det = (TextView) fv.findViewById(R.id.yearRangeVal);
						if(det != null){
							det.setText(stkQuote.getYearRange());
						}

						det = (TextView) fv.findViewById(R.id.lastTrdTimeVal);
						if(det != null){
							det.setText(lastTrade);
						}

						det = (TextView) fv.findViewById(R.id.exchngVal);
						if(det != null)
							det.setText(stkQuote.getStockExchange());
						det = (TextView) fv.findViewById(R.id.dayHighVal);
						if(det != null)
							det.setText(stkQuote.getHi());
						det = (TextView) fv.findViewById(R.id.dayLowVal);
						if(det != null)
							det.setText(stkQuote.getLo());
					}
				}
			}finally{
				// Runs on every path, so the progress bar is hidden even when updating the views
				// throws.
				stopProcessDialog();	
			}
		}

	}

	public String getReqSymbl(){
		return reqSymbl;
	}

	protected void showProcessDialog(){
		// Hiding first keeps the show step the same whether or not an earlier load left the bar
		// visible.
		stopProcessDialog();
		if(det_proDialog != null){
			det_proDialog.setVisibility(View.VISIBLE);
		}
	}

	protected void stopProcessDialog(){
		try{
			if(det_proDialog != null){
				det_proDialog.setVisibility(View.GONE);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {

		stopProcessDialog();	

		// cancel(true) also interrupts the background thread if it is still running.
		if(stkTask != null &&  !stkTask.isCancelled())
			try{
				stkTask.cancel(true);        			
			}catch (Exception e) {
			}

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// No analytics hit is sent when StaticData.isEEA() is true or the fragment has no
		// activity.
		if(getActivity() == null || StaticData.isEEA())
			return;

		tracker = EasyTracker.getInstance(getActivity());
		if(tracker != null){
			// Sets the screen name parameter for this tracker, then sends an app view hit under
			// it.
			tracker.set("&cd", "Details Screen");			
			tracker.send(MapBuilder.createAppView().build());
		}
	}

}
