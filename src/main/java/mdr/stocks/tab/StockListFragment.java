/*
 * Shows a watch list of stock or market symbols in a ListView and switches between two modes, each
 * with its own comma-separated symbol string kept in the activity's private preferences. On
 * activity creation it restores the mode and selected row, reads the stored strings and a JSON
 * name map, then preloads per-symbol codes into GNewCodeStore with Volley requests. Once every
 * request has settled, checkForCalling either loads quotes or changes the action bar navigation
 * item. Quotes come from StockListTask off the UI thread and are relabelled by the display
 * settings before they go into the adapter. Add, remove, rearrange and settings flows edit
 * currString, persist it through storeState and reload, while row clicks open details in a side
 * fragment or a separate activity.
 */
package mdr.stocks.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mdr.commons.ad.StaticData;
import mdr.marketspro.GUtil;
import mdr.marketspro.gnew.GNewCodeStore;
import mdr.marketspro.gnew.GNewUtil;
import mdr.stock.commons.Constants;
import mdr.stock.commons.ReArrange;
import mdr.stock.commons.Settings;
import mdr.stock.commons.StockJSONResponse;
import mdr.stock.commons.StockListAdapter;
import mdr.stock.commons.StockNotiObject;
import mdr.stock.commons.StockQuote;
import mdr.stocks.AddStock;
import mdr.stocks.Details;
import mdr.stocks.commons.tab.R;
import mdr.util.HTTPUtil;
import mdr.util.Util;

/**
 * Implements Constants so that MODE_STK and STKLIST_MAINQUERY can be used unqualified.
 */
public class StockListFragment extends Fragment implements Constants{

	/**
	 * Request codes tell onActivityResult which child activity is returning.
	 */
	protected static final int REQ_CODE_ADDSTK = 0;
	protected static final int REQ_CODE_REARRANGE = 1;
	protected static final int REQ_CODE_SETTINGS = 2;

	/**
	 * Replaced by the task's quote list after each successful load, and read by getDeleteDisplays
	 * to build the remove dialog.
	 */
	private ArrayList<StockQuote> stockList;
	/**
	 * Symbol strings are comma-separated, with each symbol wrapped in single quotes, as addStock
	 * builds them. currString belongs to the active mode, and storeState copies it back into
	 * stkString or indxString.
	 */
	protected String stkString = "";
	private String indxString = "";
	private String currString = "";
	
	/**
	 * Selects which string is current and is passed to the add-stock activity as "type".
	 */
	private int mode = MODE_STK;

	/**
	 * Index of the selected row, saved across recreation and reset to 0 whenever the mode changes.
	 */
	private int mCurCheckPosition;
	
	/**
	 * Maps a symbol to the name returned by the add-stock activity and is persisted as JSON.
	 * setNameMap replaces the whole map.
	 */
	private HashMap<String, String> nameMap = new HashMap<String, String>();

	private boolean isNameDisplay = false;
	private boolean isNameCodeDisplay = false;
	
	/**
	 * Stays null when StaticData.isEEA() is true, so every send is guarded by a null check.
	 */
	EasyTracker tracker;
	/**
	 * Set when the package name ends with "pro". When it is false, each successful load calls
	 * checkForStockAppDialog.
	 */
	private boolean isPro = false;

	/**
	 * True only when the details view exists in the activity layout and is visible.
	 */
	private boolean mDualPane = false;
	private boolean isCid = true;
	private boolean isHybrid = false;
	/**
	 * A display symbol whose last dot-suffix, dot included, appears in this list has that suffix
	 * stripped.
	 */
	private List<String> suffixList = null;

	private static final String PREF_MKT_STRING_KEY = "pref_key_mktString";
	private static final String PREF_STK_STRING_KEY = "pref_key_stockString";
	private static final String PREF_NAME_MAP_STRING_KEY = "pref_key_nameMap_String";

	private ProgressDialog m_ProgressDialog = null;
	private ProgressBar progressBar = null;
	private StockListTask stkListTask;
	private ListView stkListView;
	StockListAdapter m_adapter = null;

	static final String PREF_NAME = "pref_stocklist_tab";
	StockNotiObject notiObj;

	/**
	 * Time after which the next hint toast may show. It defaults to 0, so the first successful
	 * load always shows the toast.
	 */
	long lastNotiTime = 0;
	static final String PREF_KEY_LASTNOTI_DET = "prefKey_LastNotifDetails";

	static final String PREF_KEY_NOTI_OBJ = "pref_key_noti_stocklist_tab";

	/**
	 * Held so that onDestroy can dismiss a connection error dialog that is still showing.
	 */
	private AlertDialog dialog;
	/**
	 * Created lazily by the first preload that has requests to send, and emptied by onStop.
	 */
	RequestQueue queue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("**TAG***", "StockListFragment:onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("**TAG***", "StockListFragment:onCreateView");
		return inflater.inflate(R.layout.stocklist_main, container, false);
	}
	/**
	 * The views and adapter are set up before the preload, because the preload may finish
	 * synchronously and call loadStockData straight away.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("**TAG***", "StockListFragment:onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		final View detailsFrame = getActivity().findViewById(R.id.details);
		mDualPane = detailsFrame != null
				&& detailsFrame.getVisibility() == View.VISIBLE;
		
		// tempmode is the mode to end in. When it differs from mode, checkForCalling changes the
		// navigation item instead of loading.
		int tempmode = mode;
		if(savedInstanceState != null) {
			tempmode = savedInstanceState.getInt("mode");
			mCurCheckPosition = savedInstanceState.getInt("mCurCheckPosition", 0);
		}
		
		if(tracker == null && getActivity() != null && !StaticData.isEEA()) {
			tracker = EasyTracker.getInstance(getActivity());
		}
		String pkg = getActivity().getPackageName();
		if(pkg.endsWith("pro")){
			isPro = true;
		}
		
		lastNotiTime = getActivity().getPreferences(Context.MODE_PRIVATE).getLong(PREF_KEY_LASTNOTI_DET, lastNotiTime);

		progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
		
		stockList = new ArrayList<StockQuote>();
		
		m_adapter = new StockListAdapter(getActivity(), R.layout.stocklist_row, stockList);

		stkListView =  (ListView) getView().findViewById(R.id.stock_listview);
		stkListView.setAdapter(m_adapter);
		stkListView.setItemsCanFocus(false);
		// Each click records an event, asks a StockListTab host to show its interstitial, and then
		// opens details for the clicked row.
		stkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
				if(tracker != null)
					tracker.send(MapBuilder.createEvent("ui", "item_click", "stocklist_item_click", null).build());
				Activity act = getActivity();
				if(act != null && act instanceof StockListTab)
					((StockListTab)act).showInterstitialInside();
				
				showDetails(pos);
			}});
		
		if (mDualPane) {
			// In dual-pane mode, list view highlights selected item.
			stkListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// String resources supply the defaults when nothing has been stored for a key.
		SharedPreferences pref =  getActivity().getPreferences(Context.MODE_PRIVATE);
		stkString = pref.getString(PREF_STK_STRING_KEY, getString(R.string.base_stk_string));
		indxString = pref.getString(PREF_MKT_STRING_KEY, getString(R.string.base_indx_string));
		String nameMapString = pref.getString(PREF_NAME_MAP_STRING_KEY, getString(R.string.base_name_map_string));

		setDisplayPreference();
		
		isHybrid = getResources().getBoolean(R.bool.is_hybrid_data);
		
		suffixList = Arrays.asList(getResources().getStringArray(R.array.y_search_suffix));
		
		if(getResources().getBoolean(R.bool.is_option_promo)){
			
			getView().findViewById(R.id.option_promo).setVisibility(View.VISIBLE);
			
			TextView optText = (TextView) getView().findViewById(R.id.option_txt);
			optText.setClickable(true);
			optText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(tracker != null)
						tracker.send(MapBuilder.createEvent("ui", "link_click", "link_option_promo", null).build());
					Util.displayPlayStoreDialog(getActivity(), getString(R.string.option_promo_dialog_title), 
							getString(R.string.option_promo_dialog_text),"Cancel", "Go to App!!", "mdr.options");
				}
			});
		}

		// A blank stored name string leaves nameMap as the empty map created at its declaration.
		if(nameMapString != null && nameMapString.trim().length() > 0){
			setNameMap(nameMapString);
		}

		// currString follows the current mode field, not tempmode.
		if(mode == MODE_STK){
			currString = stkString;
		}else
			currString = indxString;
		preLoadGNewCodesVolley(tempmode);
	}
	
	/**
	 * Joins both symbol strings, strips the quotes and splits on commas, so "'ABC','XYZ'" and
	 * "'IDX'" give ABC, XYZ and IDX. One GET request is built for each symbol that GNewCodeStore
	 * does not yet report as found. If none are needed, checkForCalling runs at once.
	 */
	private void preLoadGNewCodesVolley(final int tempmode){
		 // A list that already has rows skips the preload and goes straight to checkForCalling.
		 if(stockList != null && stockList.size() != 0){
			 checkForCalling(tempmode);
		 }else{
			 Log.d("Volley", "Volley Preloading Starts");
			 showProcessDialog();
			 final long startTime = System.currentTimeMillis();
			 
			 String stockString = stkString + "," + indxString;
			 stockString = stockString.replace("'", "");
			 
			 final String[] allSymbols = stockString.split(",");
			 
			 // Counts outstanding requests. Every request is counted before any is queued, so an
			 // early response cannot bring the count to zero too soon.
			 final AtomicInteger countCall = new AtomicInteger(0);
			 
			 final GNewCodeStore gCodeStore = GNewCodeStore.getInstance();
			 StringRequest strReq;
			 Response.Listener<String> listener;
			 Response.ErrorListener errListener;
			 
			 ArrayList<StringRequest> requestList = new ArrayList<StringRequest>(); 
			 
			 for(final String symbol : allSymbols){
				 if(!gCodeStore.isGNewIndividualFound(symbol)){

					 countCall.incrementAndGet();
	
					listener = new Response.Listener<String>() {
						 
						    @Override
						    public void onResponse(String response) {
						    	// The response is parsed as a JSON array, and its second element
						    	// goes to GNewUtil.parseSingleGCodeJSon. Parse errors are logged
						    	// and treated as finding no code.
						    	String codeStr = null;
						    	
						    	if(!mdr.stock.commons.Util.isNullOrEmpty(response)){
									JsonArray codeArr = null;
									
									try {
										JsonArray arr =  new Gson().fromJson(response, JsonArray.class);
										if(arr != null && arr.size() >= 2){
											codeArr = (JsonArray)arr.get(1);
											codeStr = GNewUtil.parseSingleGCodeJSon(symbol, codeArr);
										}
										
									} catch (Exception e) {
										Log.d("Volley", "Exception in getGnewSearchJson", e);
									}
								}
						    	// When no code is found, an empty value is recorded for the symbol
						    	// instead of leaving it unset.
						    	if(!Util.isNullOrEmpty(codeStr)){
						    		gCodeStore.setGNewIndividualValue(symbol, codeStr);
								}else{
									gCodeStore.setGNewIndividualValue(symbol, "");
								}
						        
						        // Success and error both decrement the counter, and whichever
						        // callback brings it to zero continues to checkForCalling.
						        int count = countCall.decrementAndGet();
						        if(count == 0){
						        	long endTime =  System.currentTimeMillis();
						        	Log.d("Volley", "Volley Preloading ends-Time" + (endTime - startTime));
									checkForCalling(tempmode);
						        }
						    }
	
							
						};
						
						// Errors write nothing to the store; they only release their share of the
						// counter.
						errListener = new Response.ErrorListener(){

							@Override
							public void onErrorResponse(VolleyError error) {
								int count = countCall.decrementAndGet();
						        if(count == 0){
						        	long endTime =  System.currentTimeMillis();
						        	Log.d("Volley", "Volley Preloading ends-Time" + (endTime - startTime));
									checkForCalling(tempmode);
						        }
							}
							
						};
						
					 // The symbol is URL-encoded and followed by an encoded space in the query.
					 strReq = new StringRequest(Request.Method.GET,
		                            "https://www.google.com/complete/search?client=finance-immersive&hl=en&gs_rn=64&gs_ri=finance-immersive&pq=finance&cp=8&gs_id=4&xhr=t&q="+ URLEncoder.encode(symbol)+"%20", listener, errListener);
						 
					requestList.add(strReq);
					
				 }
			 }
			 
			 if(requestList.size() > 0){
				 if(queue == null)
					 queue = Volley.newRequestQueue(getActivity());
					
			      for(StringRequest req : requestList) {
			          queue.add(req);
			      }
			 }else{
				 checkForCalling(tempmode);
			 }
		 }
	}

	/**
	 * Loads quotes when the target mode is already active. Otherwise it selects the target
	 * navigation item and loads nothing here.
	 */
	private void checkForCalling(int tempmode){
		if(tempmode == mode){
			loadStockData(currString);
		}else{
			getActivity().getActionBar().setSelectedNavigationItem(tempmode);
		}
	}

	/**
	 * A blank string clears the adapter and list. Online, a fresh StockListTask is started, and
	 * its doInBackground reads currString. Offline, an error dialog offers Retry, which calls this
	 * method again with the same string.
	 */
	private void loadStockData(final String searchString){
		Log.d("**TAG***", "StockListFragment:loadStockData:mode:" + mode);
		if(searchString == null || searchString.trim().length() == 0){
			if(m_adapter != null){
				m_adapter.clear();
				stockList.clear();
			}
		} else{
			if(HTTPUtil.isOnline(getActivity())){
				stkListTask = new StockListTask();
				stkListTask.execute(searchString);
			} else{
				dialog = mdr.stock.commons.Util.getErrorDialog(getString(R.string.dialog_conn_error), getActivity());
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadStockData(searchString);
					}
				});
				dialog.show();
			}
		}
	}
	
	private void storeStkDlgPrefs(){
	}

	/**
	 * Clamps the row before use. For example, with 5 rows and index 7 the index is ignored, and
	 * the previous position is kept if it is under 5 or reset to 0 otherwise.
	 */
	protected void showDetails(int index) {
		if(stkListView != null){
			if(stkListView.getCount() > index)
				mCurCheckPosition = index;
			else if(stkListView.getCount() <= mCurCheckPosition)
				mCurCheckPosition = 0;

			StockQuote sq = (StockQuote) stkListView.getItemAtPosition(mCurCheckPosition);
			if(sq != null){
				Bundle args = new Bundle();
				args.putString("stk_symbol", sq.getSymbol());
				// A name is passed only when name display is on and the symbol has a stored name.
				if(isNameDisplay && nameMap.containsKey(sq.getSymbol())){
					args.putString("stk_name", nameMap.get(sq.getSymbol()));
				}
				// isGcode is passed as "stk_isdow", and quotes from isFromNewY also set
				// "isSource_G" to false.
				args.putBoolean("stk_isdow",sq.isGcode);
				if(sq.isFromNewY()){
					args.putBoolean("isSource_G", false);
				}

				if (mDualPane) {
					stkListView.setItemChecked(mCurCheckPosition, true);

					DetailsFragment details = (DetailsFragment) getFragmentManager()
							.findFragmentById(R.id.details);
					if (details != null && !details.isDetached() && details.getReqSymbl().equals(sq.getSymbol())) {
						// If we are currently displaying the same stock, get details right here.
						details.loadDetails(DetailsFragment.TYPE_FULL);  
					} else {
						// Otherwise, we need to create a new frag and replace the frame.
						DetailsFragment newDetails = new DetailsFragment();
						newDetails.setArguments(args);

						FragmentTransaction ft = getActivity().getFragmentManager()
								.beginTransaction();
						ft.replace(R.id.details, newDetails);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					}
				} else {
					Intent intent = new Intent(getActivity(), Details.class);
					intent.putExtras(args);
					// CLEAR_TOP reuses an existing Details activity on the back stack instead of
					// stacking another copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * The add activity class is read from a string resource, with AddStock as the fallback when
	 * that class cannot be found. The current mode is passed along.
	 */
	public void searchStock() {
		if(tracker != null)
			tracker.send(MapBuilder.createEvent("ui", "menu_click", "menu_stock_list_add", null).build());
		Class addClass = null;
		try {
			addClass = Class.forName(getString(R.string.activity_class_add_stock));
		} catch (ClassNotFoundException e) {
		 e.printStackTrace();
		 addClass = AddStock.class;
		}
		Intent intent = new Intent(getActivity(), addClass);
		intent.putExtra("type", mode);
		startActivityForResult(intent, REQ_CODE_ADDSTK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("**TAG***", "StockListFragment:onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQ_CODE_ADDSTK) {
			if (resultCode == Activity.RESULT_OK) {
				// When change_mode is present, the mode switches without loading, so that addStock
				// performs the only load, against the new mode's string.
				String text = data.getStringExtra("addStk");
				String name = data.getStringExtra("addName");
				int changeMode = data.getIntExtra("change_mode", -1);
				if(changeMode >= 0){
					changeMode(changeMode, false);
					getActivity().getActionBar().setSelectedNavigationItem(changeMode);
				}
				addStock(text, name);
			}
		} else if(requestCode == REQ_CODE_REARRANGE){
			if (resultCode == Activity.RESULT_OK) {
				String stockSymbols = data.getStringExtra("currString");
				if(stockSymbols != null && stockSymbols.trim().length() > 0){
					currString = stockSymbols.trim();
					loadStockData(currString);
					storeState();
				}
			}
		} else if(requestCode == REQ_CODE_SETTINGS){
			// The display preference is read again before reloading, so the new labels apply to
			// the fresh rows.
			if (resultCode == Activity.RESULT_OK){
				setDisplayPreference();
				loadStockData(currString);
			}
		}
	}

	/**
	 * Duplicates are detected on the quoted form, so adding AB to "'ABC'" is not a duplicate,
	 * because "'AB'" is not a substring. A duplicate only triggers a toast, a reload and a store.
	 */
	private void addStock(String stockSymbol, String name){
		if(stockSymbol != null && stockSymbol.trim().length() > 0){
			if(name != null){
				// The name is recorded even when the symbol turns out to be a duplicate.
				nameMap.put(stockSymbol, name);
			}
			
			String quotedSymbol = "'" + stockSymbol + "'"; 

			if(currString != null && currString.contains(quotedSymbol)){
				displayToast(R.string.toast_stk_exist, stockSymbol);
				loadStockData(currString);
				storeState();
				return;
			}

			// Appends with a leading comma, or starts a new string when currString is blank.
			if(currString != null && currString.trim().length() > 0){
				currString = currString + "," + quotedSymbol;
			}else
				currString = quotedSymbol;

			storeState();
			if(mode == MODE_STK)
				displayToast(R.string.toast_stk_added, stockSymbol);
			else
				displayToast(R.string.toast_mkt_added, stockSymbol);
			loadStockData(currString);
		}
	}

	/**
	 * Builds a multi-choice dialog from the parallel code and name arrays. Checking a row adds its
	 * code and unchecking removes one matching entry, and nothing is removed unless at least one
	 * code is checked.
	 */
	public void remove(){
		if(tracker != null)
			tracker.send(MapBuilder.createEvent("ui", "menu_click", "menu_stock_list_remove", null).build());
		String[][] allowedRem = getDeleteDisplays();

		if(allowedRem != null && allowedRem.length > 1){  
			final String[] codes = allowedRem[0];
			final String[] names = allowedRem[1];

			final ArrayList<String> tobeRemList = new ArrayList<String>();

			new AlertDialog.Builder(getActivity())
			.setTitle("Remove")
			.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int item, boolean isSelected) {
					if(isSelected) {
						tobeRemList.add(codes[item]);
					}else{
						tobeRemList.remove(codes[item]);
					}
				}
			})
			.setPositiveButton("Remove Selected",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(!tobeRemList.isEmpty())
						processRemove(tobeRemList);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			}).create().show();
		}
	}

	/**
	 * Returns null for an empty list, or else [codes, names] indexed like stockList. Symbols of
	 * isGcode quotes are swapped for their GUtil.dow_map value when one exists.
	 */
	private String[][] getDeleteDisplays(){
		String[][] allowedRem = null;
		if(stockList != null && stockList.size() > 0){
			allowedRem = new String[2][];
			final String[] names = new String[stockList.size()]; 
			final String[] codes = new String[stockList.size()];

			int index = 0;
			for(StockQuote sq : stockList){
				String stkSymbol = sq.getSymbol();
				if(sq.isGcode){
					if(GUtil.dow_map.get(stkSymbol) != null)
						stkSymbol = GUtil.dow_map.get(stkSymbol);
				}

				codes[index] = stkSymbol;
				names[index]= sq.getName();
				index++;
			}
			allowedRem[0] = codes;
			allowedRem[1] = names;
		}
		return allowedRem;
	}

	/**
	 * A code whose quoted form is absent from currString is first mapped through getGcodeforYcode,
	 * which is kept only if not null. After every removal, the state is stored once, the list
	 * reloads and a toast with no symbol prefix is shown.
	 */
	private void processRemove(ArrayList<String> tobeRemList){
		for(String stkCode : tobeRemList){
			if(!currString.contains("'" + stkCode + "'")){
				String gCode = mdr.stock.commons.Util.getGcodeforYcode(currString,stkCode);
				if(gCode != null) stkCode = gCode;
			}
			currString = mdr.stock.commons.Util.removeStockFromStr(currString, stkCode);

			if(nameMap.containsKey(stkCode))
				nameMap.remove(stkCode);
		}
		storeState();
		loadStockData(currString);
		if(mode == MODE_STK)
			displayToast(R.string.toast_stk_removed, null);
		else
			displayToast(R.string.toast_mkt_removed, null);
	}

	public void refresh(){
		if(tracker != null)
			tracker.send(MapBuilder.createEvent("ui", "menu_click", "menu_stock_list_refresh", null).build());
		loadStockData(currString);
	}

	public void exit(){
		mdr.stock.commons.Util.handleBack(getActivity());
	}

	public void goPro(){
		mdr.stock.commons.Util.displayUpgradeDialog(getActivity(), 0);
	}

	private void share(){
		mdr.stock.commons.Util.share(getResources().getString(R.string.stk_share_txt), getResources().getString(R.string.stk_share_email_subj), getActivity());
	}

	/**
	 * Passes the current string and, when names are displayed, the JSON name map to the rearrange
	 * activity.
	 */
	public void reArrange(){
		if(tracker != null)
			tracker.send(MapBuilder.createEvent("ui", "menu_click", "menu_stock_list_rearrange", null).build());
		Intent intent = new Intent(getActivity(), ReArrange.class);
		intent.putExtra("currString", currString);
		if(isNameDisplay)
			intent.putExtra("nameString", getNameString());
		startActivityForResult(intent, REQ_CODE_REARRANGE);
	}
	
	public void settings(){
		Intent intent = new Intent(getActivity(), Settings.class);
		startActivityForResult(intent, REQ_CODE_SETTINGS);
	}

	/**
	 * doInBackground runs off the UI thread, while onPreExecute, onPostExecute and onCancelled run
	 * on it and touch the views.
	 */
	private class StockListTask extends AsyncTask<String, Void, StockJSONResponse> {

		@Override
		protected void onCancelled() {
			Log.d("**TAG***", "StockListTask:onCancelled");
			stopProcessDialog();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			Log.d("**TAG***", "StockListTask:onPreExecute");
			if(!isCancelled())
				showProcessDialog();
		}

		@Override
		protected StockJSONResponse doInBackground(String... args) {
			Log.d("**TAG***", "StockListTask:doInBackground");
			StockJSONResponse sqList = null;
			if(!isCancelled()){
				// The data source comes from a string resource. On the "G" path, an empty or null
				// result falls back to getYQuoteDataForGString on the same string.
				if("G".equalsIgnoreCase(getString(R.string.stk_data_source))){
					long drawStartTime = System.currentTimeMillis();

					sqList = GNewUtil.getIndividualDataFromG(currString, getResources().getBoolean(R.bool.is_hybrid_data));
					long drawITTime = System.currentTimeMillis();
					Log.d("perfTime", "total time" + (drawITTime - drawStartTime));
					if(sqList== null || sqList.getQuotes() == null || sqList.getQuotes().size() == 0){
						sqList = mdr.stock.commons.Util.getYQuoteDataForGString(currString, null);
					}
				} else{
					// MODE_STK fetches stock quotes. Any other mode fetches market data.
					sqList = mode == MODE_STK?mdr.stock.commons.Util.getStockDataFromWeb(currString, STKLIST_MAINQUERY):GUtil.getMarketDataFromWeb(currString);
				}
			} else{
				stopProcessDialog();
			}
			return sqList;
		}

		@Override
		protected void onPostExecute(StockJSONResponse sqList) {
			Log.d("**TAG***", "StockListTask:onPostExecute");
			// The progress bar is hidden before any check, so it also hides when the result is
			// discarded.
			stopProcessDialog();
			if(!isCancelled()){
				if(getActivity() != null){
					
					// A null or empty result leaves the rows already on screen untouched.
					if(sqList != null && sqList.getQuotes() != null && sqList.getQuotes().size() > 0) {
						stockList = sqList.getQuotes();
						
						if(getResources().getBoolean(R.bool.is_list_sorting)) {
							Collections.sort(stockList);
						}
						
						m_adapter.clear();
						m_adapter.notifyDataSetChanged();

						String nameDisplay = null;
				    	String displaySymbol = null;
				    	// Labels are built from the original name before setName overwrites it.
				    	// For example, "ABC.XX" with ".XX" in suffixList shows "ABC", or
				    	// "ABC-Name" in code-and-name mode. A symbol containing ":" uses the
				    	// quote's name as its display symbol.
				    	for (StockQuote stock : stockList) {
				    		nameDisplay = "";
				    		if(nameMap.containsKey(stock.getSymbol())) {
				    			nameDisplay = nameMap.get(stock.getSymbol());
				    		} else {
				    			nameDisplay = stock.getName();
				    		}
				    	
				    		
				    		displaySymbol = stock.getSymbol();
				    		
				    		if(displaySymbol.contains(":")) {
				    			displaySymbol = stock.getName();
				    		}
				    			
				    		
				    		if(displaySymbol != null && displaySymbol.contains(".") && suffixList != null && suffixList.contains(displaySymbol.substring(displaySymbol.lastIndexOf(".")))) {
				    			displaySymbol = displaySymbol.substring(0, displaySymbol.lastIndexOf("."));
				    			
				    		}
				    		
				    		if(isNameDisplay) {
				    			if(!isNameCodeDisplay) {
				    				stock.setName(nameDisplay);
				    			} else {
				    				stock.setName(displaySymbol + "-" + nameDisplay);
				    			}
				    			
				    		} else {
				    			stock.setName(displaySymbol);
				    		}
				    		
				    		m_adapter.add(stock);
				    		
						}
						
						// In dual pane, the details pane is refreshed for the kept selection.
						if(mDualPane) {
							showDetails(mCurCheckPosition);
						}

						// Shows the hint at most once a day: 24*60*60*1000 is 86,400,000 ms, which
						// fits in an int, and is added to the current time.
						if(System.currentTimeMillis() > lastNotiTime){
							mdr.stock.commons.Util.displayToast(getActivity(), R.string.toast_notify_stockdet, null);
							lastNotiTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000;
							mdr.stock.commons.Util.storeLongSharedPref(getActivity(), PREF_KEY_LASTNOTI_DET, lastNotiTime);
						}
						if(!isPro){
							checkForStockAppDialog();
						}
					}
				}
			}
		}

	}

	/**
	 * Stores the trimmed current string under the key of the active mode and assigns it to
	 * stkString or indxString. commit writes synchronously.
	 */
	private void storeState(){
		if(currString != null){
			SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor  prefEditor = pref.edit();
			if(mode == MODE_STK)
				prefEditor.putString(PREF_STK_STRING_KEY, (stkString = currString).trim());
			else
				prefEditor.putString(PREF_MKT_STRING_KEY, (indxString = currString).trim());
			if(nameMap != null)
				prefEditor.putString(PREF_NAME_MAP_STRING_KEY, getNameString());
			prefEditor.commit();
		}
	}

	/**
	 * The TypeToken keeps the generic HashMap type for Gson, and the parsed map replaces nameMap
	 * outright.
	 */
	private void setNameMap(String toConvert){
		Gson gson = new Gson();
		Type type = new TypeToken<HashMap<String, String>>(){}.getType();
		nameMap = gson.fromJson(toConvert, type);
	}

	private String getNameString(){
		Gson gson = new Gson();
		Type type = new TypeToken<HashMap<String, String>>(){}.getType();
		return gson.toJson(nameMap, type);
	}
	
	/**
	 * Acts only when the mode actually changes, resetting the selection and picking that mode's
	 * string. It loads only when isload is true, and returns the mode now in effect.
	 */
	public int changeMode(int pmode, boolean isload){
		if(this.mode != pmode){
			mCurCheckPosition = 0;
			this.mode = pmode;
			if(mode == MODE_STK){
				currString = stkString;
			}else
				currString = indxString;
			if(isload)
				loadStockData(currString);
		}
		return this.mode;
	}

	/**
	 * Shows the inline progress bar rather than a dialog.
	 */
	private void showProcessDialog(){
		if(progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}

	private void stopProcessDialog(){
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * A non-null name is prefixed, so "ABC" and a resource text of "added" give "ABC : added".
	 */
	private void displayToast(int strId, String name){
		String toastString = "";
		String stk = "";
		if(name != null){
			stk = name + " : ";
		}
		toastString = stk + getResources().getString(strId);
		Toast.makeText(getActivity(), toastString, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * These keys match the ones read back in onActivityCreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstance){
		Log.d("**TAG***", "StockListFragment:onSaveInstanceState");
		super.onSaveInstanceState(saveInstance);
		saveInstance.putInt("mode", mode);
		saveInstance.putInt("mCurCheckPosition", mCurCheckPosition);
	}

	/**
	 * Dismisses any open error dialog and cancels a running task with interruption. Exceptions
	 * from cancel are ignored.
	 */
	@Override
	public void onDestroy() {
		stopProcessDialog();
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		try{
			if(stkListTask != null && !stkListTask.isCancelled())
				stkListTask.cancel(true);
		}catch(Exception e){

		}
		super.onDestroy();
	}

	/**
	 * The tracker is fetched again on each start, and the screen name is set before the view is
	 * sent.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(getActivity() != null && !StaticData.isEEA()){
			tracker = EasyTracker.getInstance(getActivity());
			if(tracker != null) {
				tracker.set("&cd", "List Screen");
				tracker.send(MapBuilder.createAppView().build());
			}
		}
	}
	
	/**
	 * Cancels every queued Volley request. Cancelled requests do not call their listeners, so an
	 * unfinished preload does not go on to call checkForCalling.
	 */
	@Override
	public void onStop() {
		stopProcessDialog();
		
		if(queue != null){
			queue.cancelAll(new RequestQueue.RequestFilter(){

				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
				
			});
		}
		
		super.onStop();
	}
	
	public String getCurrString() {
		return currString;
	}
	
	public ListView getStkListView() {
		return stkListView;
	}

	/**
	 * Both flags reset first. A value containing "N" turns on name display, and only a value equal
	 * to "CN", ignoring case, adds the code-and-name form.
	 */
	private void setDisplayPreference(){
		if(getActivity() != null){
			String pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_key_stklist_settings", getString(R.string.stocklist_stock_display));
			if(pref != null) {
				isNameDisplay = false;
				isNameCodeDisplay = false;
				
				if(pref.contains("N"))
					isNameDisplay = true;
				
				if("CN".equalsIgnoreCase(pref))
					isNameCodeDisplay = true;
			}
		}
	}

	/**
	 * The first call only creates the StockNotiObject, and later calls run
	 * checkForNotification(true) on it.
	 */
	protected void checkForStockAppDialog(){
		if(notiObj != null){
			notiObj.checkForNotification(true);
		}else if(getActivity() != null){
			notiObj = new StockNotiObject(getActivity(), PREF_KEY_NOTI_OBJ);
		}
	}
	
	protected void showStockDialog(){
	}
}
