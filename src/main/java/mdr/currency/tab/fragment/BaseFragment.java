/*
 * Base class for the currency tab fragments. At activity creation it decides whether a visible
 * details pane exists (dual pane) and restores the checked list position, which
 * onSaveInstanceState writes back under the same key. showDetails(int) clamps a row index against
 * the list in lv and passes the row's quote to the host CurrencyTabActivity. It also keeps one
 * progress dialog, replaced on each show, and offers a toast helper. Its refresh, inverse, add,
 * remove and rearrange hooks do nothing here, so subclasses override them.
 */
package mdr.currency.tab.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import mdr.commons.ad.StaticData;
import mdr.currency.tab.CurrencyTabActivity;
import mdr.currencycommons.CurrencyQuote;
import mdr.stocks.commons.tab.R;

public class BaseFragment extends Fragment {

	private static final String TAG = "BaseFragment";
	protected int mCurCheckPosition;
    protected boolean mDualPane;
    protected ListView lv = null;
    protected EasyTracker tracker;
    private Dialog m_ProgressDialog = null;
	
	public BaseFragment(){
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Dual pane is true only when the layout has a details view and it is visible; a hidden
		// frame counts as single pane.
		View mDetailsFrame = getActivity().findViewById(R.id.details);
        mDualPane = mDetailsFrame != null
                && mDetailsFrame.getVisibility() == View.VISIBLE;
		
		// With no saved state the field keeps its current value, which is 0 on a new instance.
		if (savedInstanceState != null) {
            // Restore last state for checked position.
            mCurCheckPosition = savedInstanceState.getInt("mCurCheckPosition", 0);
        }
		
		// tracker stays null when isEEA returns true, so every use of it must check for null.
		if(getActivity()!=null && !StaticData.isEEA()){
	    	tracker = EasyTracker.getInstance(getActivity());
		}
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Nothing happens while lv is null. An index inside the list becomes the checked position.
	 * Otherwise the previous position is kept unless it is also out of range, in which case it
	 * falls back to 0. For example, with 5 rows, index 7 and a previous position of 3, position 3
	 * is kept; with a previous position of 6 it becomes 0. A null item at that position is
	 * skipped.
	 */
	protected void showDetails(int index) {
		
		if(lv!=null){
			if(lv.getCount()>index){
				mCurCheckPosition = index;
			}else if(lv.getCount()<=mCurCheckPosition){
				mCurCheckPosition =0;
			}
			
			if (mDualPane) {
				lv.setItemChecked(mCurCheckPosition, true);
			}
			CurrencyQuote quote = (CurrencyQuote)lv.getItemAtPosition(mCurCheckPosition);
			
			if (quote != null) {
				showDetails(quote);
			}
		}
	}
	
	protected void showDetails(CurrencyQuote quote) {
		// The cast assumes the host is a CurrencyTabActivity; any other host throws
		// ClassCastException.
		CurrencyTabActivity cActivity = ((CurrencyTabActivity)getActivity());
		cActivity.showDetails(quote);
	}
	
	public void refresh(){}
	public void inverse(){}
	public void add(){}
	public void remove(){}
	public void rearrange(){}

	/**
	 * index is a string resource id. A non-null message is placed in front, so "Error" gives
	 * "Error : " followed by the resource text.
	 */
	public void displayToast(int index, String message){
		String msg;
		if(message!=null){
			msg = message+" : "+getResources().getString(index);
		}else{
			msg = getResources().getString(index);
		}
    	Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mCurCheckPosition", mCurCheckPosition);
	}
	
	protected void showProcessDialog() {
		// Any earlier dialog is dismissed first, because the field is overwritten and the old
		// dialog could not be reached afterwards.
		stopProcessDialog();
		String message = "Retrieving data ...";
		m_ProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
	}

	protected void stopProcessDialog() {
		// Exceptions from dismiss are swallowed, so stopping can be called at any point in the
		// lifecycle.
		try {
			if (m_ProgressDialog != null) {
				if (m_ProgressDialog.isShowing()) {
					m_ProgressDialog.dismiss();
				}
			}
		} 
		catch (Exception e) { 
			
		}
	}
	
}
