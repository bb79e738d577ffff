/*
 * Lets the user type a query, lists matching symbols from the suggest service, and returns the
 * chosen one to the calling activity. Each edit or button press runs search, which cancels any
 * pending SuggestTask and starts a new one. The task fetches and parses the callback-wrapped
 * answer off the main thread. On return it refills the results list and the adapter rows in the
 * same order, so a row position indexes its Suggestion. pick then builds the result intent and
 * finishes.
 */
package mdr.stocks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;

import mdr.stock.commons.Constants;
import mdr.stock.commons.R;
import mdr.stock.commons.Util;
import mdr.util.HTTPUtil;

/**
 * Symbol search through the suggest service. A pick returns addStk (symbol), addName (name) and,
 * when the pick belongs to the other list than extra "type" (the caller's mode), change_mode.
 */
public class AddStock extends Activity implements Constants {

	/** One row of the suggest answer's ResultSet.Result. */
	static class Suggestion {
		/**
		 * Field names match the JSON keys, since Gson maps by field name here.
		 */
		String symbol;
		String name;
		String type;
		String exchDisp;
	}

	static class ResultSet {
		/**
		 * Named Result to match the JSON key Gson reads.
		 */
		ArrayList<Suggestion> Result;
	}

	/**
	 * The caller's list mode, taken from the "type" extra; pick compares the chosen suggestion's
	 * kind against it.
	 */
	private int mode = MODE_STK;
	private EditText searchTxt;
	private TextView statusTxt;
	private ArrayAdapter<String> adapter;
	/**
	 * Kept parallel to the adapter's display strings: row i of the ListView is results.get(i).
	 */
	private final ArrayList<Suggestion> results = new ArrayList<Suggestion>();
	private SuggestTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_stock);
		mode = getIntent().getIntExtra("type", MODE_STK);
		searchTxt = (EditText) findViewById(R.id.add_stk_txt);
		statusTxt = (TextView) findViewById(R.id.add_stk_status);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = (ListView) findViewById(R.id.add_stk_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				pick(results.get(pos));
			}
		});
		findViewById(R.id.add_stk_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		searchTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search();
			}
		});
	}

	private void search() {
		String query = searchTxt.getText().toString().trim();
		// Cancelling the earlier task keeps a slower earlier answer from replacing the rows of a
		// newer query; onPostExecute also checks isCancelled.
		if (task != null)
			task.cancel(true);
		// An empty box clears both lists together, keeping positions aligned, and sends no
		// request.
		if (query.length() == 0) {
			results.clear();
			adapter.clear();
			return;
		}
		// When offline, no task starts and the rows of the last answer stay.
		if (!Util.isOnline(this)) {
			Util.showErrorDialog(getString(R.string.dialog_conn_error), this);
			return;
		}
		task = new SuggestTask();
		task.execute(query);
	}

	private void pick(Suggestion s) {
		Intent data = new Intent();
		data.putExtra("addStk", s.symbol);
		data.putExtra("addName", s.name);
		// A suggestion whose type equals STKTYPE_E, ignoring case, counts as an index. change_mode
		// is set only when that disagrees with the caller's mode; for example, an index picked in
		// MODE_STK asks for MODE_MKT.
		boolean isIndex = STKTYPE_E.equalsIgnoreCase(s.type);
		if (isIndex && mode == MODE_STK)
			data.putExtra("change_mode", MODE_MKT);
		else if (!isIndex && mode == MODE_MKT)
			data.putExtra("change_mode", MODE_STK);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Reads the callback form: YAHOO_SUGGEST_START_PART, the ResultSet object, then "})".
	 * Null when the body is not in that form.
	 */
	static ArrayList<Suggestion> parse(String body) {
		// The last '}' must lie past the prefix, so a body that is only the prefix, or has no
		// closing brace, is rejected before substring runs.
		if (body == null || !body.startsWith(YAHOO_SUGGEST_START_PART) || body.lastIndexOf('}') <= YAHOO_SUGGEST_START_PART.length())
			return null;
		// The JSON runs from the end of the prefix up to, but not including, the last '}'.
		String json = body.substring(YAHOO_SUGGEST_START_PART.length(), body.lastIndexOf('}'));
		try {
			ResultSet rs = new Gson().fromJson(json, ResultSet.class);
			// A missing Result array counts as malformed, so the screen shows the error status
			// rather than the "none" message.
			return rs == null || rs.Result == null ? null : rs.Result;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private class SuggestTask extends AsyncTask<String, Void, ArrayList<Suggestion>> {
		@Override
		protected ArrayList<Suggestion> doInBackground(String... args) {
			try {
				return parse(HTTPUtil.getText(YAHOO_SUGGEST_URL + URLEncoder.encode(args[0], "UTF-8")));
			} catch (java.io.UnsupportedEncodingException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Suggestion> found) {
			// Drops a stale answer, or one arriving after the activity began finishing.
			if (isCancelled() || isFinishing())
				return;
			results.clear();
			adapter.clear();
			if (found == null) {
				statusTxt.setText(R.string.add_stk_error);
				return;
			}
			for (Suggestion s : found) {
				results.add(s);
				adapter.add(s.symbol + "  " + s.name + (s.exchDisp != null ? " (" + s.exchDisp + ")" : ""));
			}
			// An empty match list shows the "none" message; any matches clear the status.
			statusTxt.setText(found.isEmpty() ? getString(R.string.add_stk_none) : "");
		}
	}
}
