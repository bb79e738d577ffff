package mdr.stock.commons;

import java.util.ArrayList;

/**
 * The outcome of a quote request: an error (offline, or no answer from the service) or the
 * quotes found, in the order asked. Quotes stay null when the service knew none of the symbols.
 */
public class StockJSONResponse {

	private boolean isError;
	private ArrayList<StockQuote> quotes;

	public StockJSONResponse(boolean isError) {
		this.isError = isError;
	}

	public StockJSONResponse(ArrayList<StockQuote> quotes) {
		this.isError = false;
		this.quotes = quotes == null || quotes.isEmpty() ? null : quotes;
	}

	public ArrayList<StockQuote> getQuotes() {
		return quotes;
	}

	public boolean isError() {
		return isError;
	}
}
