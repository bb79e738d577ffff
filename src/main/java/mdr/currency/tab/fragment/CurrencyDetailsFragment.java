/*
 * Details screen for one currency pair, built on DetailsFragment, whose fields stkString, symbl,
 * chart, chartTime, iv and fv it uses. loadDetails starts a CurrencyTask only when stkString is
 * non-blank and the device is online. The task fetches the quote (only for TYPE_FULL) and a chart
 * image, falling back to YChartService data when no image comes back. onPostExecute fills the
 * chart container and the quote fields. inverse swaps the pair in stkString and symbl and reloads,
 * and onDestroy cancels a running task.
 */
package mdr.currency.tab.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import mdr.commons.ad.StaticData;
import mdr.currencycommons.CurrencyJSONResponse;
import mdr.currencycommons.CurrencyQuote;
import mdr.stock.commons.Chart;
import mdr.stock.commons.Util;
import mdr.stock.commons.chart.YChartService;
import mdr.stock.commons.chart.model.YChartData;
import mdr.stocks.commons.tab.R;
import mdr.stocks.tab.DetailsFragment;
import mdr.util.HTTPUtil;

public class CurrencyDetailsFragment extends DetailsFragment {

	private static final String TAG = "CurrencyDetailsFragment";
	private boolean isDualPane;
	private String title = null;
	private CurrencyTask currencyTask;
	private EasyTracker tracker;
	private YChartData yChartData = null;
	
	public CurrencyDetailsFragment(){
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Dual pane comes from a boolean resource, not from view visibility; it decides whether
		// the action bar title is set.
		isDualPane = getResources().getBoolean(R.bool.has_two_panes);
		if(getActivity()!=null && !StaticData.isEEA()){
	    	tracker = EasyTracker.getInstance(getActivity());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void loadDetails(String type){
		// When the query is blank or the device is offline, nothing is loaded and no progress
		// dialog appears.
		if(stkString !=null && stkString.trim().length() > 0 && HTTPUtil.isOnline(getActivity())){
			currencyTask = new CurrencyTask();
			currencyTask.execute(type);
		}
	}

	public void refresh(){
		loadDetails(TYPE_FULL);
	}

	public void inverse(){
		if(stkString !=null && stkString.trim().length() > 0){
			stkString = Util.inverseCurrencies(stkString);
			// symbl is stkString without its first and last characters, so a value such as
			// 'EURUSD=X' gives EURUSD=X.
			symbl = stkString.substring(1,(stkString.length()-1));
			refresh();
		}
	}

	@Override
	public void news(View v){
		// The news key becomes "A/B" only when the symbol splits into exactly two parts; otherwise
		// news_key is left as it was.
		String[] divided = Util.divideSymbol(symbl);
		if(divided !=null && divided.length == 2){
			news_key = divided[0]+"/"+divided[1];
		}
		super.news(v);
	}

	@Override
	public void fullChart(View v){
		Intent intent = new Intent(getActivity(), Chart.class);
		intent.putExtra("stk_symbol", symbl);
		intent.putExtra("stk_name", stk_name);
		boolean isAdFree = StaticData.isAdFree(getActivity());
		intent.putExtra("isAdFree", isAdFree);
		intent.putExtra("allCharts", true);
		// CLEAR_TOP brings an existing Chart activity in the task to the front and finishes the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public String getTitle(){
		return this.title;
	}

	@Override
	public void onDestroy() {
		stopProcessDialog();
		try {
			// cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute
			// for this task.
			if ((currencyTask != null) && (!currencyTask.isCancelled())) {
				currencyTask.cancel(true);
			}
		}catch (Exception e) { 
			
		}
		super.onDestroy();
	}


	@Override
	public void onStart() {
		super.onStart();
		if(getActivity()!=null && !StaticData.isEEA()){
	    	tracker = EasyTracker.getInstance(getActivity());
	    	if (tracker != null) {
	    	tracker.set("&cd", "Currency Details");
	    		tracker.send(MapBuilder.createAppView().build());
	    	}
		}
	}

	private class CurrencyTask extends AsyncTask<String, Void, CurrencyJSONResponse> {

		@Override
		protected void onPreExecute() {
				showProcessDialog();
		}
		@Override
		protected CurrencyJSONResponse doInBackground(String... params) {
			CurrencyJSONResponse currencyResp = null;
			// When offline, an error response is returned at once and the chart step is skipped.
			// For types other than TYPE_FULL no quote is fetched, but the chart still loads and
			// the response is null.
			if (!isCancelled() && getActivity()!=null) {
				if(!Util.isOnline(getActivity())){
					currencyResp = new CurrencyJSONResponse(true);
					return currencyResp;
				}
				if(TYPE_FULL.equals(params[0])){
					currencyResp = mdr.currencycommons.Util.getCurrencyDataFromWeb(stkString, null);
				}
			}
			if (!isCancelled()) {
				// The chart image is tried first; chart data is fetched only when no image comes
				// back.
				chart = Util.loadCurrencyImageFromWeb(chartTime, symbl,null);
				if (chart == null) {
					yChartData = YChartService.getYChartData(symbl, chartTime);
				}
				return currencyResp;
			}
			return null;
		}

		@Override
		protected void onPostExecute(CurrencyJSONResponse result) {
			// If the task was cancelled or the fragment is detached, no views are touched.
			if (isCancelled() || getActivity() == null) {
				return;
			}
			try {
				if (chart != null) {
					iv.removeAllViews();
					ImageView view = new ImageView(getActivity());
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					view.setBackground(chart);
					iv.addView(view);
				} else {
					iv.removeAllViews();
					if (yChartData != null) {
						View view = YChartService.generateYChart(yChartData, getActivity());
						if (view != null) {
							iv.addView(view);
						}
					}
				}
				// An error response leaves the quote fields unchanged, though the chart area has
				// already been redrawn.
				if(result!=null && result.isError()){
				}else if (result != null && result.getQuotes() != null) {
					TextView tv = null;
					ArrayList<CurrencyQuote> quotes = result.getQuotes();
					if (quotes.size() > 0 && fv != null) {
						CurrencyQuote cQuote = quotes.get(0);
						symbl = cQuote.getSymbol();
						String[] divided = Util.divideSymbol(symbl);
						TextView stkName = (TextView) fv.findViewById(R.id.stkName);
						// The title is "A/B" when the symbol splits into at least two parts, and
						// the raw symbol otherwise.
						if(divided!=null && divided.length > 1){
							title = divided[0]+"/"+divided[1];
						}else{
							title = symbl;
						}
						stkName.setText(title);
						if(!isDualPane && getActivity()!=null){
							getActivity().getActionBar().setTitle(title);
						}
						tv = (TextView) fv.findViewById(R.id.stkValue);
						if(tv!=null){
							tv.setText(cQuote.getLastTradePriceOnly());
						}
						tv = (TextView) fv.findViewById(R.id.ask);
						tv.setText(cQuote.getAsk());
						// Ask and bid are shown green by default, and both turn red when the quote
						// reports a negative change.
						tv.setTextColor(Color.GREEN);
						tv = (TextView) fv.findViewById(R.id.bid);
						tv.setText(cQuote.getBid());
						tv.setTextColor(Color.GREEN);
						if(cQuote.isNegative()){
							tv.setTextColor(Color.RED);
							tv = (TextView) fv.findViewById(R.id.ask);
							tv.setTextColor(Color.RED);
						}
					}
				}
			} finally {
				stopProcessDialog();
			}
		}
	};
}
