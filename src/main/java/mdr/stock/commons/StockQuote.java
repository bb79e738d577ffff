package mdr.stock.commons;

/**
 * One quote. The capitalised fields are those of the YQL quotes table; the lower-case ones are
 * the fields of the Google-style info service (infotype=infoquoteall adds name, op, hi, lo...).
 * Getters read the YQL field first and fall back on the Google one.
 */
public class StockQuote implements Comparable<StockQuote> {

	// YQL
	private String Symbol;
	private String Name;
	private String LastTradePriceOnly;
	private String Change_PercentChange;
	private String Change;
	private String LastTradeDate;
	private String LastTradeTime;
	private String DaysRange;
	private String Open;
	private String PreviousClose;
	private String YearRange;
	private String StockExchange;
	// Google
	private String t;
	private String e;
	private String l;
	private String c;
	private String cp;
	private String ltt;
	private String lt_dts;
	private String pcls_fix;
	private String name;
	private String op;
	private String hi;
	private String lo;
	private String vo;
	private String avvo;
	private String hi52;
	private String lo52;
	private String mc;
	private String pe;
	private String eps;
	private String beta;
	private String shares;
	private String inst_own;
	private String div;
	private String yld;

	/** True when the symbol is a Google code (an index of the market list). */
	public transient boolean isGcode = false;
	/** True when the quote came from the Y source while G is the default source. */
	transient boolean fromNewY = false;
	/** The symbol as the list holds it, when it differs from the one the service answers. */
	private transient String listSymbol;

	public String getSymbol() {
		if (listSymbol != null)
			return listSymbol;
		return Symbol != null ? Symbol : t;
	}

	/** Sets the symbol the list holds for this quote (a G code of the list, say). */
	public void setSymbol(String symbol) {
		this.listSymbol = symbol;
	}

	public String getName() {
		if (Name != null)
			return Name;
		return name != null ? name : getSymbol();
	}

	public void setName(String name) {
		this.Name = name;
	}

	public boolean isFromNewY() {
		return fromNewY;
	}

	public String getLastTradePriceOnly() {
		return LastTradePriceOnly != null ? LastTradePriceOnly : l;
	}

	/**
	 * "+1.20 (+0.62%)", from YQL's "+1.20 - +0.62%" or from Google's c and cp.
	 */
	public String getChange() {
		if (Change_PercentChange != null) {
			String[] parts = Change_PercentChange.split(" - ");
			return parts.length == 2 ? parts[0] + " (" + parts[1] + ")" : Change_PercentChange;
		}
		if (Change != null)
			return Change;
		if (c != null)
			return cp != null ? c + " (" + cp + "%)" : c;
		return null;
	}

	public boolean isNegative() {
		String change = getChange();
		return change != null && change.trim().startsWith("-");
	}

	public String getPreviousClose() {
		return PreviousClose != null ? PreviousClose : pcls_fix;
	}

	public String getOpen() {
		return Open != null ? Open : op;
	}

	public String getDaysRange() {
		if (DaysRange != null)
			return DaysRange;
		return lo != null && hi != null ? lo + " - " + hi : null;
	}

	public String getYearRange() {
		if (YearRange != null)
			return YearRange;
		return lo52 != null && hi52 != null ? lo52 + " - " + hi52 : null;
	}

	public String getHi() {
		return hi != null ? hi : rangePart(DaysRange, 1);
	}

	public String getLo() {
		return lo != null ? lo : rangePart(DaysRange, 0);
	}

	public String getHi52() {
		return hi52 != null ? hi52 : rangePart(YearRange, 1);
	}

	public String getLo52() {
		return lo52 != null ? lo52 : rangePart(YearRange, 0);
	}

	/** Part of a "low - high" range, or null. */
	private static String rangePart(String range, int index) {
		if (range == null)
			return null;
		String[] parts = range.split(" - ");
		return parts.length == 2 ? parts[index].trim() : null;
	}

	public String getLastTradeDate() {
		if (LastTradeDate != null)
			return LastTradeDate;
		return lt_dts != null && lt_dts.length() >= 10 ? lt_dts.substring(0, 10) : "";
	}

	public String getLastTradeTime() {
		if (LastTradeTime != null)
			return LastTradeTime;
		return ltt != null ? ltt : "";
	}

	public String getStockExchange() {
		return StockExchange != null ? StockExchange : e;
	}

	public String getVo() {
		return vo;
	}

	public String getAvvo() {
		return avvo;
	}

	public String getMc() {
		return mc;
	}

	public String getPe() {
		return pe;
	}

	public String getEps() {
		return eps;
	}

	public String getBeta() {
		return beta;
	}

	public String getShares() {
		return shares;
	}

	public String getInst_own() {
		return inst_own;
	}

	public String getDiv() {
		return div;
	}

	public String getYld() {
		return yld;
	}

	/** Orders by symbol, ignoring case (the list's sorting option). */
	@Override
	public int compareTo(StockQuote other) {
		String a = getSymbol() == null ? "" : getSymbol();
		String b = other.getSymbol() == null ? "" : other.getSymbol();
		return a.compareToIgnoreCase(b);
	}
}
