/*
 * Parses the quoted list into items and shows them through an adapter whose rows carry up and down
 * buttons. On Done it writes the items back in the same quoted form. Items without a label in the
 * name map show their raw value.
 */
package mdr.stock.commons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Reorders the quoted list of extra currString ("'A','B','C'") with up and down buttons per row,
 * labelled from the JSON map of extra nameString (stored value -> label) when given. Done returns
 * currString in the new order.
 */
public class ReArrange extends Activity {

	private final ArrayList<String> items = new ArrayList<String>();
	private HashMap<String, String> names = new HashMap<String, String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rearrange);
		String currString = getIntent().getStringExtra("currString");
		// The outer quotes are cut and the rest is split on "','": "'A','B','C'" gives A, B, C,
		// and "'A'" gives A. Two characters or fewer, such as "''", give an empty list.
		if (currString != null && currString.trim().length() > 2) {
			String trimmed = currString.trim();
			items.addAll(Arrays.asList(trimmed.substring(1, trimmed.length() - 1).split("','")));
		}
		String nameString = getIntent().getStringExtra("nameString");
		if (nameString != null && nameString.trim().length() > 0) {
			HashMap<String, String> map = new Gson().fromJson(nameString, new TypeToken<HashMap<String, String>>() {
			}.getType());
			// The parsed map replaces the empty default only when it is not null, so names is
			// never null in getView.
			if (map != null)
				names = map;
		}
		adapter = new ArrayAdapter<String>(this, R.layout.rearrange_row, R.id.rearrange_name, items) {
			@Override
			public View getView(final int pos, View convertView, ViewGroup parent) {
				View row = super.getView(pos, convertView, parent);
				// pos is captured when the row is bound. After a move, notifyDataSetChanged
				// rebinds the visible rows, so each button moves the item at its current position.
				String item = items.get(pos);
				((TextView) row.findViewById(R.id.rearrange_name)).setText(names.containsKey(item) ? names.get(item) : item);
				row.findViewById(R.id.rearrange_up).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						move(pos, pos - 1);
					}
				});
				row.findViewById(R.id.rearrange_down).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						move(pos, pos + 1);
					}
				});
				return row;
			}
		};
		((ListView) findViewById(R.id.rearrange_list)).setAdapter(adapter);
		findViewById(R.id.rearrange_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
	}

	private void move(int from, int to) {
		// Moving the first row up or the last row down does nothing.
		if (to < 0 || to >= items.size())
			return;
		// Removing and then inserting swaps neighbours: moving from 1 to 0 in [A, B, C] gives [B,
		// A, C].
		items.add(to, items.remove(from));
		adapter.notifyDataSetChanged();
	}

	private void done() {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (sb.length() > 0)
				sb.append(',');
			// Each item is quoted again and joined by commas, the same form that onCreate parses.
			sb.append('\'').append(item).append('\'');
		}
		Intent data = new Intent();
		data.putExtra("currString", sb.toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
