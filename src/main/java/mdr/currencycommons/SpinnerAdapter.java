/*
 * Binds each currency to a row showing its flag, code and name, and uses the same row for the
 * spinner's drop-down.
 */
package mdr.currencycommons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mdr.stocks.commons.tab.R;

/**
 * Currency rows (flag, code, name) in the given layout, for the spinner and its drop-down.
 */
public class SpinnerAdapter extends ArrayAdapter<CurrencyUnit> {

	/**
	 * Kept because getView inflates the layout itself instead of using the superclass's text-only
	 * binding.
	 */
	private final int layout;

	public SpinnerAdapter(Context context, int layout, ArrayList<CurrencyUnit> units) {
		super(context, layout, units);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		// A code without a flag gives a null drawable, which clears any image left on a reused
		// row.
		CurrencyUnit unit = getItem(position);
		((ImageView) v.findViewById(R.id.cu_flag)).setImageDrawable(ImageUtil.getDrawable(
				getContext().getResources(), unit.getSymbol()));
		((TextView) v.findViewById(R.id.cu_code)).setText(unit.getSymbol());
		((TextView) v.findViewById(R.id.cu_name)).setText(unit.getName());
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
