package mdr.currencycommons;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import mdr.stock.commons.Constants;

/**
 * Currency helpers; the shared ones (inverseCurrencies, divideSymbol, isOnline, the YQL request
 * and parsing) come from the stock commons.
 */
public class Util extends mdr.stock.commons.Util {

	/**
	 * Quotes of a "'EURUSD=X','USDJPY=X'" list, in the list's order; a null query takes
	 * Constants.CURRENCY_QUERY. Null when the request fails.
	 */
	public static CurrencyJSONResponse getCurrencyDataFromWeb(String quotedSymbols, String query) {
		String json = getYQLResponse(quotedSymbols, query == null ? Constants.CURRENCY_QUERY : query);
		if (json == null)
			return null;
		CurrencyJSONResponse response = new CurrencyJSONResponse(false);
		response.quotes = parseYQLQuotes(json, CurrencyQuote.class);
		return response;
	}

	/**
	 * Display label of a pair: "EURUSD" gives "EUR/USD"; anything else stays as it is.
	 */
	public static String formatStr(String str) {
		String[] pair = divideSymbol(str);
		return pair == null ? str : pair[0] + "/" + pair[1];
	}

	/**
	 * A rate with four decimals, six below 0.1 ("1.0870", "0.006154"). Null gives "", text
	 * that is not a number stays as it is.
	 */
	public static String getFormattedCurrency(String rate) {
		if (rate == null)
			return "";
		try {
			return format(new BigDecimal(rate.trim()));
		} catch (NumberFormatException e) {
			return rate;
		}
	}

	/**
	 * The converted amount, unit x rate, formatted like a rate; "N/A" when either is not a number.
	 */
	public static String getCCResult(String unit, String rate) {
		try {
			return format(new BigDecimal(unit.trim()).multiply(new BigDecimal(rate.trim())));
		} catch (RuntimeException e) {
			return "N/A";
		}
	}

	public static String getHCResult(String unit, String rate) {
		return getCCResult(unit, rate);
	}

	/**
	 * The two symbol lists of the home currency against codes, in the order of codes: direct
	 * "'EURUSD=X','EURGBP=X'" (home first) and inverse "'USDEUR=X','GBPEUR=X'". The direct list
	 * comes first unless isInverse.
	 */
	public static String[] formHomeCurrStringArray(String home, String[] codes, boolean isInverse) {
		if (home == null || codes == null || codes.length == 0)
			return null;
		StringBuilder direct = new StringBuilder();
		StringBuilder inverse = new StringBuilder();
		for (String code : codes) {
			if (direct.length() > 0) {
				direct.append(',');
				inverse.append(',');
			}
			direct.append('\'').append(home).append(code).append("=X'");
			inverse.append('\'').append(code).append(home).append("=X'");
		}
		return isInverse ? new String[] { inverse.toString(), direct.toString() }
				: new String[] { direct.toString(), inverse.toString() };
	}

	private static final BigDecimal SMALL = new BigDecimal("0.1");

	private static String format(BigDecimal value) {
		String pattern = value.abs().compareTo(SMALL) < 0 ? "0.000000" : "0.0000";
		DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(value);
	}
}
