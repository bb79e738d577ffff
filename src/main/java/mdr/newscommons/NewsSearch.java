/*
 * Takes the query from the intent, shows it as the title, and fetches the RSS search result on a
 * background task; the parsed stories are added to an adapter that starts empty. Without a query
 * nothing is fetched, and when offline only the connection error dialog is shown. parse reads item
 * elements with a pull parser and keeps those that have both a title and a link.
 */
package mdr.newscommons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import mdr.stock.commons.R;
import mdr.stock.commons.Util;
import mdr.util.HTTPUtil;

/**
 * News stories for a stock or a currency pair, from the news search (RSS) for the extra stk_name,
 * or stk_symbol when there is no name. A row opens its story.
 */
public class NewsSearch extends Activity {

	public static final String NEWS_URL = "https://news.google.com/rss/search?hl=en-US&gl=US&ceid=US:en&q=";

	private ListView list;
	private String query;

	/** One story: title, date and link. */
	static class Story {
		String title;
		String date;
		String link;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_search);
		// A null or empty name falls back to the symbol.
		query = getIntent().getStringExtra("stk_name");
		if (Util.isNullOrEmpty(query))
			query = getIntent().getStringExtra("stk_symbol");
		getActionBar().setTitle(query);

		list = (ListView) findViewById(R.id.news_list);
		list.setAdapter(new StoryAdapter(this, new ArrayList<Story>()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// parse drops items without a link, and the adapter only receives parsed stories,
				// so story.link is never null here.
				Story story = (Story) parent.getItemAtPosition(pos);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(story.link)));
			}
		});

		if (Util.isNullOrEmpty(query))
			return;
		if (!Util.isOnline(this)) {
			Util.showErrorDialog(getString(R.string.dialog_conn_error), this);
			return;
		}
		new NewsTask().execute(query);
	}

	/** The stories of an RSS answer, or null when it cannot be read. */
	static ArrayList<Story> parse(String rss) {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(rss));
			ArrayList<Story> stories = new ArrayList<Story>();
			Story story = null;
			// story is null outside item elements, so the channel's own title and link are skipped
			// and only children of items are read.
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG) {
					String tag = p.getName();
					if (tag.equals("item"))
						story = new Story();
					else if (story != null && tag.equals("title"))
						story.title = p.nextText();
					else if (story != null && tag.equals("link"))
						story.link = p.nextText();
					else if (story != null && tag.equals("pubDate"))
						story.date = p.nextText();
				} else if (ev == XmlPullParser.END_TAG && p.getName().equals("item") && story != null) {
					// An item missing its title or link is dropped; a missing date is allowed.
					if (story.title != null && story.link != null)
						stories.add(story);
					story = null;
				}
			}
			return stories;
		} catch (Exception e) {
			// Any parse failure gives null, which onPostExecute turns into the error dialog
			// instead of an empty list.
			Log.d("NewsSearch", "Not an RSS answer", e);
			return null;
		}
	}

	private class NewsTask extends AsyncTask<String, Void, ArrayList<Story>> {

		@Override
		protected void onPreExecute() {
			findViewById(R.id.news_progress).setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Story> doInBackground(String... q) {
			try {
				String rss = HTTPUtil.getText(NEWS_URL + URLEncoder.encode(q[0], "UTF-8"));
				// A failed download and a failed parse both reach onPostExecute as null.
				return rss == null ? null : parse(rss);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Story> stories) {
			// The task can finish after the user has left, and returning here avoids touching the
			// views and dialogs of a closing screen.
			if (isFinishing())
				return;
			findViewById(R.id.news_progress).setVisibility(View.GONE);
			if (stories == null) {
				Util.showErrorDialog(null, NewsSearch.this);
				return;
			}
			StoryAdapter adapter = (StoryAdapter) list.getAdapter();
			adapter.addAll(stories);
			// An answer with no stories shows the empty message instead of a blank list.
			findViewById(R.id.news_empty).setVisibility(stories.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private static class StoryAdapter extends ArrayAdapter<Story> {

		StoryAdapter(Context ctx, ArrayList<Story> stories) {
			super(ctx, R.layout.news_row, stories);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Rows are reused when possible. Only the title and date are shown; the link is used
			// when a row is tapped.
			View v = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.news_row, parent, false);
			Story story = getItem(pos);
			((TextView) v.findViewById(R.id.news_title)).setText(story.title);
			((TextView) v.findViewById(R.id.news_date)).setText(story.date);
			return v;
		}
	}
}
