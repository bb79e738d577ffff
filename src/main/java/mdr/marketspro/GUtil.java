package mdr.marketspro;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mdr.stock.commons.StockJSONResponse;
import mdr.stock.commons.StockQuote;
import mdr.util.HTTPUtil;

/**
 * Quotes from the G info service, which answers "// [ {...}, ... ]" for a list of codes such as
 * ".DJI" or "NASDAQ:AAPL".
 */
public class GUtil {

	public static final String G_INFO_URL = "http://finance.google.com/finance/info?client=ig&infotype=infoquoteall&q=";

	/** G index code -> Y symbol. */
	public static HashMap<String, String> dow_map = new HashMap<String, String>();

	static {
		dow_map.put(".DJI", "^DJI");
		dow_map.put(".IXIC", "^IXIC");
		dow_map.put(".INX", "^GSPC");
	}

	/**
	 * Index quotes for a Y list ("'^DJI','^IXIC'"): each Y symbol is asked under its G code (others
	 * as they are); the quotes carry the G code as symbol and isGcode.
	 */
	public static StockJSONResponse getMarketDataFromWeb(String quotedYList) {
		ArrayList<String> codes = new ArrayList<String>();
		for (String y : split(quotedYList)) {
			String code = y;
			for (Map.Entry<String, String> e : dow_map.entrySet())
				if (e.getValue().equals(y))
					code = e.getKey();
			codes.add(code);
		}
		StockJSONResponse resp = getGQuotes(codes);
		if (resp.getQuotes() != null)
			for (StockQuote q : resp.getQuotes())
				q.isGcode = true;
		return resp;
	}

	/** The full quotes (open, ranges, volume, ratios...) of a list of G codes. */
	public static StockJSONResponse getIndividualDetailsDataFromG(String list) {
		return getGQuotes(split(list));
	}

	/** "'A', 'B'" or "A,B" -> [A, B]. */
	public static ArrayList<String> split(String list) {
		ArrayList<String> items = new ArrayList<String>();
		if (list != null)
			for (String item : list.split(",")) {
				String s = item.replace("'", "").trim();
				if (s.length() > 0)
					items.add(s);
			}
		return items;
	}

	/**
	 * Quotes of the given codes in the service's order; each takes the code it was asked under as
	 * symbol. An error response when the service does not answer.
	 */
	public static StockJSONResponse getGQuotes(ArrayList<String> codes) {
		if (codes.isEmpty())
			return new StockJSONResponse(new ArrayList<StockQuote>());
		StringBuilder q = new StringBuilder();
		for (String code : codes)
			q.append(q.length() > 0 ? "," : "").append(code);
		String text;
		try {
			text = HTTPUtil.getText(G_INFO_URL + URLEncoder.encode(q.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			text = null;
		}
		if (text == null)
			return new StockJSONResponse(true);
		try {
			text = text.trim();
			if (text.startsWith("//"))
				text = text.substring(2);
			JsonArray arr = JsonParser.parseString(text).getAsJsonArray();
			Gson gson = new Gson();
			ArrayList<StockQuote> quotes = new ArrayList<StockQuote>();
			for (JsonElement el : arr) {
				StockQuote quote = gson.fromJson(el, StockQuote.class);
				String t = quote.getSymbol();
				for (String code : codes)
					if (code.equalsIgnoreCase(t) || code.substring(code.indexOf(':') + 1).equalsIgnoreCase(t)) {
						quote.setSymbol(code);
						break;
					}
				quotes.add(quote);
			}
			return new StockJSONResponse(quotes);
		} catch (RuntimeException e) {
			Log.d("GUtil", "Not a G info answer", e);
			return new StockJSONResponse(true);
		}
	}
}
