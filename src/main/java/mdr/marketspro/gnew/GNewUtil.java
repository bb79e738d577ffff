package mdr.marketspro.gnew;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

import mdr.marketspro.GUtil;
import mdr.stock.commons.Constants;
import mdr.stock.commons.StockJSONResponse;
import mdr.stock.commons.StockQuote;
import mdr.stock.commons.Util;

/**
 * Quotes of list symbols through the G codes that GNewCodeStore holds for them.
 */
public class GNewUtil {

	/**
	 * Quotes for a list, in list order. A symbol is asked under its stored G code, else as it is;
	 * with hybrid data, symbols that have no stored code and are not G codes themselves come from
	 * the Y source instead.
	 */
	public static StockJSONResponse getIndividualDataFromG(String list, boolean hybrid) {
		ArrayList<String> items = GUtil.split(list);
		GNewCodeStore store = GNewCodeStore.getInstance();
		ArrayList<String> gCodes = new ArrayList<String>();
		HashMap<String, String> itemOfCode = new HashMap<String, String>();
		StringBuilder yList = new StringBuilder();
		for (String item : items) {
			String code = store.getGNewIndividualValue(item);
			if (Util.isNullOrEmpty(code)) {
				if (hybrid && !item.contains(":") && !item.startsWith(".")) {
					yList.append(yList.length() > 0 ? "," : "").append('\'').append(item).append('\'');
					continue;
				}
				code = item;
			}
			gCodes.add(code);
			itemOfCode.put(code, item);
		}

		HashMap<String, StockQuote> found = new HashMap<String, StockQuote>();
		StockJSONResponse gResp = GUtil.getGQuotes(gCodes);
		if (gResp.getQuotes() != null)
			for (StockQuote q : gResp.getQuotes()) {
				String item = itemOfCode.get(q.getSymbol());
				if (item != null)
					q.setSymbol(item);
				found.put(q.getSymbol(), q);
			}
		if (yList.length() > 0) {
			StockJSONResponse yResp = Util.getYQuoteDataForGString(yList.toString(), Constants.STK_QUERY);
			if (yResp != null && yResp.getQuotes() != null)
				for (StockQuote q : yResp.getQuotes())
					found.put(q.getSymbol(), q);
		}

		ArrayList<StockQuote> quotes = new ArrayList<StockQuote>();
		for (String item : items)
			if (found.containsKey(item))
				quotes.add(found.get(item));
		if (quotes.isEmpty() && gResp.isError())
			return gResp;
		return new StockJSONResponse(quotes);
	}

	/**
	 * The G code ("EXCHANGE:TICKER") for a Y symbol from the suggestion entries of the G search
	 * service: each entry is an array holding an object with the ticker "t" and exchange "x". The
	 * ticker must equal the symbol without its Y suffix or index mark. Null if none matches.
	 */
	public static String parseSingleGCodeJSon(String symbol, JsonArray codeArr) {
		if (symbol == null || codeArr == null)
			return null;
		String ticker = symbol.replace("^", "");
		if (ticker.indexOf('.') > 0)
			ticker = ticker.substring(0, ticker.indexOf('.'));
		for (JsonElement entry : codeArr) {
			if (!entry.isJsonArray())
				continue;
			for (JsonElement part : entry.getAsJsonArray()) {
				if (!part.isJsonObject())
					continue;
				JsonObject o = part.getAsJsonObject();
				if (o.has("t") && o.has("x") && ticker.equalsIgnoreCase(o.get("t").getAsString()))
					return o.get("x").getAsString() + ":" + o.get("t").getAsString();
			}
		}
		return null;
	}
}
