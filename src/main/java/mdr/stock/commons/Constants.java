/*
 * Shared constants for the stock apps: request templates for quote, chart, symbol-suggest and bond
 * sources, plus dialog identifiers, screen modes, package names and instrument type codes. It
 * extends mdr.util.Constants, so implementers see both sets. Most URL strings end with an open
 * query parameter, so a symbol or query is appended. The query templates carry a #C# token inside
 * their in-clause in place of symbols.
 */
package mdr.stock.commons;

public interface Constants extends mdr.util.Constants {

	String IMAGE_URL = "http://www.xe.com/xebranding/gen/flags/small/";

	/**
	 * Already URL-encoded, with %20 for spaces and %2C for commas, unlike STKLIST_DETQUERY,
	 * STK_QUERY and CURRENCY_QUERY, which are plain text.
	 */
	String STKLIST_MAINQUERY = "select%20Symbol%2CName%2CLastTradePriceOnly%2CChange_PercentChange%2CErrorIndicationreturnedforsymbolchangedinvalid%20from%20yahoo.finance.quotes%20where%20symbol%20in%20(#C#)";
	/**
	 * The chart prefixes differ only in their t value and each ends with s=, so the symbol is
	 * appended.
	 */
	String CHART_URL_1D = "https://chart.finance.yahoo.com/z?t=1d&s=";
	String CHART_URL_5D = "https://chart.finance.yahoo.com/z?t=5d&s=";
	String CHART_URL_1M = "https://chart.finance.yahoo.com/z?t=1m&s=";
	String CHART_URL_3M = "https://chart.finance.yahoo.com/z?t=3m&s=";
	String CHART_URL_1Y = "https://chart.finance.yahoo.com/z?t=1y&s=";
	String CHART_URL_MY = "https://chart.finance.yahoo.com/z?t=my&s=";
	String CHART_URL_5Y = "https://chart.finance.yahoo.com/z?t=5y&s=";

	String STKLIST_DETQUERY = "select Ask,Bid,Symbol,Name,LastTradePriceOnly,Change_PercentChange,LastTradeDate,LastTradeTime,ErrorIndicationreturnedforsymbolchangedinvalid,DaysRange,DaysRangeRealtime,Open,PreviousClose,YearRange,StockExchange from yahoo.finance.quotes where symbol in (#C#)";
	/**
	 * Requests JSON and ends with q=, so an encoded query is appended.
	 */
	String URL_PART = "http://query.yahooapis.com/v1/public/yql?format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&q=";
	String COMMLIST_MAINQUERY = "commlist_mainQuery";

	/**
	 * Chart passes DIALOG_PROEXIT to Util.displayUpgradeDialog when a locked chart tab is chosen.
	 */
	int DIALOG_PROEXIT = 1;
	int DIALOG_EXIT = 2;
	int DIALOG_LINK = 3;

	/**
	 * The mode values are distinct and run from 0 to 5, with MODE_STK as 0.
	 */
	int MODE_MKT = 1;
	int MODE_COMM = 2;
	int MODE_STK = 0;
	int MODE_WM = 3;
	int MODE_BOND = 4;
	int MODE_MF = 5;

	String PKG_MKTPRO = "mdr.marketspro";
	String PKG_MKT = "mdr.markets";

	String CHARTURL_PREFIX = "https://chart.finance.yahoo.com/z";

	String STATIC_APPENGINE_URL = "http://static-host.example/mkt_static.jsp";

	String CURRENCY_QUERY = "select Symbol,Name,LastTradePriceOnly,Ask,Bid from yahoo.finance.quotes where symbol in (#C#)";

	String STKTYPE_E = "I";
	String STKTYPE_NE = "NINDX";

	String STKTYPE_CM = "CM";
	String STKTYPE_BOND = "BOND";
	String STKTYPE_WM = "WM";
	String STKTYPE_MF="M";

	String STK_QUERY = "select Ask,Bid,Symbol,Name,LastTradePriceOnly,Change_PercentChange,LastTradeDate,LastTradeTime,ErrorIndicationreturnedforsymbolchangedinvalid,DaysRange,DaysRangeRealtime,Open,PreviousClose,YearRange,StockExchange from yahoo.finance.quotes where symbol in (#C#)";

	/**
	 * Matches the callback name in YAHOO_SUGGEST_URL, so such a response starts with this prefix
	 * ahead of the JSON result set; G suggest responses start with the plain matches object
	 * instead.
	 */
	String YAHOO_SUGGEST_START_PART = "YAHOO.Finance.SymbolSuggest.ssCallback({\"ResultSet\":";
	String G_SUGGEST_START_PART = "{\"matches\":";

	String YAHOO_SUGGEST_ALL_URL= "http://finance.yahoo.com/lookup?s=";
	String YAHOO_SUGGEST_URL = "http://d.yimg.com/autoc.finance.yahoo.com/autoc?callback=YAHOO.Finance.SymbolSuggest.ssCallback&region=US&lang=en-US&query=";
	String G_SUGGEST_URL = "http://finance.google.com/finance/match?matchtype=matchall&q=";
	String G_SUGGEST_URL_HK = "http://finance.google.com.hk/finance/match?matchtype=matchall&q=";
	String G_SUGGEST_URL_CA = "http://finance.google.ca/finance/match?matchtype=matchall&q=";

	String G_CHART_URL = "https://finance.google.com/finance/getchart?q=";
	String GGL_VALIDATE_URL = "https://finance.google.com/finance/validate?basetkr=NASDAQ%3AAAPL&auto=1&hl=null&gl=null&q=";
	String GGL_CID_SEARCH_URL = "https://finance.google.com/finance?output=json&noIL=0&q=";

	int GGL_CID_LIMIT = 14;

	String ALT_BOND_URL = "https://www.bexdata.com/Dotnet/YieldCenter/CompositeRatesWidget.aspx?GridID=GMS&BondCode=";

	/**
	 * Field codes for stock details requested via CSV
	 */
	String STK_CSV_F_DETAIL = "snl1cd1t1mwoxp";
	String STK_CSV_F_MAIN = "snl1c";
	String STK_CSV_URL = "http://download.finance.yahoo.com/d?f=";

	String BOND_URL = "http://finance.yahoo.com/bonds/composite_bond_rates?bypass=true";

	/**
	 * The details URL asks for the same first six fields plus ranges, volumes, market cap,
	 * dividend and ratio fields; both end with symbols= for a symbol list.
	 */
	String STK_YQT_URL = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent&symbols=";
	String STK_YQT_URL_DETAILS = "https://query1.finance.yahoo.com/v7/finance/quote?lang=en-US&formatted=true&fields=symbol,shortName,longName,regularMarketPrice,regularMarketChange,regularMarketChangePercent,fiftyTwoWeekRange,fiftyTwoWeekLow,fiftyTwoWeekHigh,regularMarketDayLow,regularMarketDayHigh,regularMarketTime,regularMarketOpen,regularMarketPreviousClose,regularMarketVolume,averageDailyVolume3Month,marketCap,trailingAnnualDividendRate,trailingAnnualDividendYield,epsTrailingTwelveMonths,trailingPE,beta&symbols=";
}
