package mdr.currencycommons;

/**
 * One YQL currency quote, mapped by Gson: the public fields carry the YQL column names.
 */
public class CurrencyQuote {

	public String Symbol;
	public String Name;
	public String LastTradePriceOnly;
	public String Ask;
	public String Bid;
	public String Change_PercentChange;

	public String getSymbol() {
		return Symbol;
	}

	public String getLastTradePriceOnly() {
		return LastTradePriceOnly;
	}

	public String getAsk() {
		return Ask;
	}

	public String getBid() {
		return Bid;
	}

	/**
	 * True when the change ("-0.0012 - -0.11%") is below zero.
	 */
	public boolean isNegative() {
		return Change_PercentChange != null && Change_PercentChange.trim().startsWith("-");
	}

	/**
	 * "EURUSD=X" gives {"EUR","USD"}; null when the symbol is not a pair.
	 */
	public String[] getSymbolPairs() {
		return Util.divideSymbol(Symbol);
	}
}
