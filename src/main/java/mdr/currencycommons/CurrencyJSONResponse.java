/*
 * Holds an error flag that is fixed at construction and a quote list that
 * Util.getCurrencyDataFromWeb fills in through the package-private field.
 */
package mdr.currencycommons;

import java.util.ArrayList;

public class CurrencyJSONResponse {

	private final boolean isError;
	ArrayList<CurrencyQuote> quotes;

	public CurrencyJSONResponse(boolean isError) {
		this.isError = isError;
	}

	public ArrayList<CurrencyQuote> getQuotes() {
		return quotes;
	}

	public boolean isError() {
		return isError;
	}
}
