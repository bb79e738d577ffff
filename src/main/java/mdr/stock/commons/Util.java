package mdr.stock.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import mdr.marketspro.GUtil;
import mdr.util.HTTPUtil;

/**
 * Stock helpers: quote requests (YQL), chart images, symbol-list strings and the shared dialogs.
 * Symbol lists are strings like "'AAPL','MSFT'".
 */
public class Util extends mdr.util.Util {

	private static final String TAG = "Util";
	private static final String ERROR_FIELD = "ErrorIndicationreturnedforsymbolchangedinvalid";

	public static AlertDialog getErrorDialog(String msg, Activity act) {
		AlertDialog dialog = new AlertDialog.Builder(act).create();
		dialog.setTitle(act.getString(R.string.dialog_error_title));
		dialog.setMessage(msg != null ? msg : act.getString(R.string.dialog_data_error));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, act.getString(R.string.dialog_close),
				(DialogInterface.OnClickListener) null);
		return dialog;
	}

	public static void showErrorDialog(String msg, Activity act) {
		if (act != null && !act.isFinishing())
			getErrorDialog(msg, act).show();
	}

	/**
	 * The pro upgrade prompt: dialogId Constants.DIALOG_PROEXIT asks for the locked chart periods,
	 * any other id for the pro version in general.
	 */
	public static void displayUpgradeDialog(Activity act, int dialogId) {
		String text = act.getString(dialogId == Constants.DIALOG_PROEXIT ? R.string.upgrade_charts_text
				: R.string.upgrade_text);
		displayPlayStoreDialog(act, act.getString(R.string.upgrade_title), text,
				act.getString(R.string.dialog_later), act.getString(R.string.upgrade_button), Constants.PKG_MKTPRO);
	}

	public static void share(String text, String subject, Activity act) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		act.startActivity(Intent.createChooser(intent, act.getString(R.string.share_title)));
	}

	/** Asks before leaving; Yes finishes the activity. */
	public static void handleBack(final Activity act) {
		new AlertDialog.Builder(act).setMessage(act.getString(R.string.dialog_exit_text))
				.setPositiveButton(act.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.finish();
					}
				}).setNegativeButton(act.getString(R.string.dialog_no), null).create().show();
	}

	public static void displayToast(Activity act, int strId, String name) {
		if (act == null)
			return;
		String text = act.getString(strId);
		if (name != null)
			text = name + " : " + text;
		Toast.makeText(act, text, Toast.LENGTH_SHORT).show();
	}

	public static void storeLongSharedPref(Activity act, String key, long value) {
		act.getPreferences(Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}

	public static boolean isOnline(Context ctx) {
		return HTTPUtil.isOnline(ctx);
	}

	// ---- YQL quotes

	/**
	 * Runs a YQL query (encoded or raw) with #C# replaced by the symbols; unquoted symbols are
	 * quoted, since the query takes a list of strings. Null on failure.
	 */
	public static String getYQLResponse(String quotedSymbols, String query) {
		if (isNullOrEmpty(quotedSymbols) || query == null)
			return null;
		try {
			String q = URLDecoder.decode(query, "UTF-8").replace("#C#", quoteList(quotedSymbols));
			return HTTPUtil.getText(Constants.URL_PART + URLEncoder.encode(q, "UTF-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** "AAPL, 'MSFT'" -> "'AAPL','MSFT'". */
	private static String quoteList(String list) {
		StringBuilder b = new StringBuilder();
		for (String item : list.split(",")) {
			String s = unquote(item);
			if (s.length() == 0)
				continue;
			if (b.length() > 0)
				b.append(',');
			b.append('\'').append(s).append('\'');
		}
		return b.toString();
	}

	private static String unquote(String item) {
		return item.trim().replace("'", "").replace("\"", "").trim();
	}

	/**
	 * The quotes of query.results.quote (one object or an array) in response order, without those
	 * the service marks as unknown. Null when json is null or not a YQL answer.
	 */
	public static <T> ArrayList<T> parseYQLQuotes(String json, Class<T> type) {
		if (json == null)
			return null;
		try {
			JsonObject query = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("query");
			if (query == null)
				return null;
			ArrayList<T> list = new ArrayList<T>();
			JsonElement results = query.get("results");
			if (results == null || !results.isJsonObject())
				return list;
			JsonElement quote = results.getAsJsonObject().get("quote");
			JsonArray arr = new JsonArray();
			if (quote != null && quote.isJsonArray())
				arr = quote.getAsJsonArray();
			else if (quote != null && quote.isJsonObject())
				arr.add(quote);
			Gson gson = new Gson();
			for (JsonElement el : arr) {
				JsonElement err = el.getAsJsonObject().get(ERROR_FIELD);
				if (err != null && !err.isJsonNull())
					continue;
				list.add(gson.fromJson(el, type));
			}
			return list;
		} catch (RuntimeException e) {
			Log.d(TAG, "Not a YQL answer", e);
			return null;
		}
	}

	public static StockJSONResponse getStockDataFromWeb(String quotedSymbols) {
		return getStockDataFromWeb(quotedSymbols, Constants.STK_QUERY);
	}

	/** An error response when the service does not answer. */
	public static StockJSONResponse getStockDataFromWeb(String quotedSymbols, String query) {
		ArrayList<StockQuote> quotes = parseYQLQuotes(getYQLResponse(quotedSymbols, query), StockQuote.class);
		if (quotes == null)
			return new StockJSONResponse(true);
		return new StockJSONResponse(quotes);
	}

	/** Y quotes for a list of G codes; the quotes are marked as coming from the Y source. */
	public static StockJSONResponse getYQuoteDataForGString(String gList, String query) {
		String yList = getYStringForGString(gList);
		if (yList == null)
			return null;
		StockJSONResponse resp = getStockDataFromWeb(yList, query != null ? query : Constants.STK_QUERY);
		if (resp.getQuotes() != null)
			for (StockQuote q : resp.getQuotes())
				q.fromNewY = true;
		return resp;
	}

	// ---- symbol lists

	/** The Y symbol of one G code: an index through GUtil.dow_map, else the code without its exchange. */
	private static String yCodeOf(String gCode) {
		String y = GUtil.dow_map.get(gCode);
		if (y != null)
			return y;
		int colon = gCode.indexOf(':');
		return colon >= 0 ? gCode.substring(colon + 1) : gCode;
	}

	/**
	 * "'.DJI','NASDAQ:AAPL'" -> "'^DJI','AAPL'"; an unquoted list stays unquoted. Null for a
	 * null or blank list.
	 */
	public static String getYStringForGString(String gString) {
		if (isNullOrEmpty(gString))
			return null;
		StringBuilder b = new StringBuilder();
		for (String item : gString.split(",")) {
			String code = unquote(item);
			if (code.length() == 0)
				continue;
			if (b.length() > 0)
				b.append(',');
			b.append(item.trim().startsWith("'") ? "'" + yCodeOf(code) + "'" : yCodeOf(code));
		}
		return b.toString();
	}

	/** The G code in list whose Y symbol is ycode, or null. */
	public static String getGcodeforYcode(String list, String ycode) {
		if (list == null || ycode == null)
			return null;
		for (String item : list.split(",")) {
			String code = unquote(item);
			if (code.length() > 0 && yCodeOf(code).equals(ycode))
				return code;
		}
		return null;
	}

	/** "'A','B','C'" less B -> "'A','C'". */
	public static String removeStockFromStr(String list, String symbol) {
		if (list == null)
			return null;
		StringBuilder b = new StringBuilder();
		for (String item : list.split(",")) {
			String code = unquote(item);
			if (code.length() == 0 || code.equals(symbol))
				continue;
			if (b.length() > 0)
				b.append(',');
			b.append(item.trim());
		}
		return b.toString();
	}

	/** "'EURUSD=X','USDJPY=X'" -> "'USDEUR=X','JPYUSD=X'". */
	public static String inverseCurrencies(String list) {
		if (list == null)
			return null;
		StringBuilder b = new StringBuilder();
		for (String item : list.split(",")) {
			String[] pair = divideSymbol(unquote(item));
			if (pair == null)
				continue;
			if (b.length() > 0)
				b.append(',');
			b.append('\'').append(pair[1]).append(pair[0]).append("=X'");
		}
		return b.toString();
	}

	/** "EURUSD=X" or "EURUSD" -> {"EUR","USD"}; null if the symbol is not a pair. */
	public static String[] divideSymbol(String symbol) {
		if (symbol == null)
			return null;
		String s = unquote(symbol);
		if (s.endsWith("=X"))
			s = s.substring(0, s.length() - 2);
		if (!s.matches("[A-Za-z]{6}"))
			return null;
		return new String[] { s.substring(0, 3), s.substring(3) };
	}

	// ---- charts

	private static String chartUrl(String time) {
		if ("1d".equals(time))
			return Constants.CHART_URL_1D;
		if ("5d".equals(time))
			return Constants.CHART_URL_5D;
		if ("1m".equals(time))
			return Constants.CHART_URL_1M;
		if ("3m".equals(time))
			return Constants.CHART_URL_3M;
		if ("1y".equals(time))
			return Constants.CHART_URL_1Y;
		if ("5y".equals(time))
			return Constants.CHART_URL_5Y;
		if ("max".equals(time) || "my".equals(time))
			return Constants.CHART_URL_MY;
		return Constants.CHARTURL_PREFIX + "?t=" + time + "&s=";
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static Drawable drawableFrom(String url) {
		byte[] bytes = HTTPUtil.getBytes(url);
		if (bytes == null)
			return null;
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bmp == null ? null : new BitmapDrawable(Resources.getSystem(), bmp);
	}

	/** The chart image of a symbol for a period ("1d", "5d", "1m"...); size "high" is the large one. */
	public static Drawable loadImageFromWeb(String time, String symbol, String size) {
		if (symbol == null)
			return null;
		return drawableFrom(chartUrl(time) + encode(symbol) + ("high".equals(size) ? "&z=l" : ""));
	}

	/** As loadImageFromWeb, for a currency pair ("EURUSD" or "EURUSD=X"). */
	public static Drawable loadCurrencyImageFromWeb(String time, String symbol, String size) {
		String[] pair = divideSymbol(symbol);
		return loadImageFromWeb(time, pair != null ? pair[0] + pair[1] + "=X" : symbol, size);
	}

	/** The chart image of a G code from the G chart service. */
	public static Drawable getGChartImage(String time, String symbol, String size) {
		if (symbol == null)
			return null;
		String p = time == null ? "1d" : time.toUpperCase().replace("MAX", "40Y").replace("D", "d");
		return drawableFrom(Constants.G_CHART_URL + encode(symbol) + "&p=" + p + ("high".equals(size) ? "&chs=l" : ""));
	}
}
