/*
 * Binds each StockQuote of the adapter's list to a row inflated from the layout passed in, filling
 * the name, last price and change views and colouring the change by StockQuote.isNegative.
 */
package mdr.stock.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of a quote list: name, price and change, the change red when negative.
 */
public class StockListAdapter extends ArrayAdapter<StockQuote> {

	/**
	 * Kept so getView can inflate the same resource the superclass was given.
	 */
	private final int layout;

	public StockListAdapter(Context ctx, int layout, ArrayList<StockQuote> quotes) {
		super(ctx, layout, quotes);
		this.layout = layout;
	}

	@Override
	public View getView(int pos, View row, ViewGroup parent) {
		// A recycled row is reused as is. That works only because every value is set again below:
		// name, price, change text and change colour. No value from the row's previous quote
		// survives.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		StockQuote q = getItem(pos);
		((TextView) row.findViewById(R.id.stk_name)).setText(q.getName());
		((TextView) row.findViewById(R.id.stk_price)).setText(q.getLastTradePriceOnly());
		TextView change = (TextView) row.findViewById(R.id.stk_change);
		change.setText(q.getChange());
		change.setTextColor(q.isNegative() ? Color.rgb(0xB3, 0x26, 0x1E) : Color.rgb(0x1B, 0x7F, 0x2A));
		return row;
	}
}
