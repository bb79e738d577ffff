// Stand-in for the outside quote, chart, index, suggestion and news services: it serves their
// public formats from one small data table, for tests and the start examples.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Small local HTTP server; dispatches on the request path only, so any host may be rewritten to it. */
public final class QuoteServer {

	/** Currencies: code|name|units per 1 USD. */
	private static final String[] CURRENCIES = {
		"USD|US Dollar|1", "EUR|Euro|0.92", "GBP|British Pound|0.79", "JPY|Japanese Yen|149.5",
		"CAD|Canadian Dollar|1.36", "HKD|Hong Kong Dollar|7.82", "CNY|Chinese Yuan|7.24", "AUD|Australian Dollar|1.52",
		"CHF|Swiss Franc|0.88", "INR|Indian Rupee|83.2", "SGD|Singapore Dollar|1.34", "NZD|New Zealand Dollar|1.64",
		"SEK|Swedish Krona|10.4", "KRW|South Korean Won|1310", "BRL|Brazilian Real|4.95", "MXN|Mexican Peso|17.1",
	};

	/**
	 * Stocks and indices: symbol|name|exchange|type|google code|google exchange|price|previous close|day low|day high|
	 * 52-week low|52-week high|volume|average volume|market cap|pe|eps|beta|shares|inst_own|div|yld.
	 */
	private static final String[] STOCKS = {
		"AAPL|Apple Inc.|NMS|S|AAPL|NASDAQ|195.10|193.90|193.50|196.00|164.08|199.62|52.34M|56.10M|3.03T|32.15|6.07|1.29|15.55B|61%|0.24|0.49",
		"MSFT|Microsoft Corporation|NMS|S|MSFT|NASDAQ|374.58|372.52|371.20|376.00|245.61|384.30|21.90M|25.40M|2.78T|36.30|10.32|0.89|7.43B|73%|0.75|0.80",
		"GOOG|Alphabet Inc.|NMS|S|GOOG|NASDAQ|136.73|137.30|135.90|138.10|88.86|142.68|23.50M|27.80M|1.71T|26.71|5.12|1.05|12.55B|62%||",
		"AMZN|Amazon.com Inc.|NMS|S|AMZN|NASDAQ|151.94|149.17|148.90|152.50|88.12|155.63|45.20M|51.30M|1.57T|78.30|1.94|1.16|10.33B|59%||",
		"IBM|International Business Machines|NYQ|S|IBM|NYSE|162.23|163.10|161.50|163.80|120.55|166.34|4.10M|4.60M|148.10B|20.15|8.05|0.71|913.00M|58%|1.66|4.09",
		"^DJI|Dow Jones Industrial Average|DJI|I|.DJI|INDEXDJX|37305.16|37248.35|37100.20|37420.30|31429.82|37424.04|389.50M|||||||||",
		"^IXIC|NASDAQ Composite|NIM|I|.IXIC|INDEXNASDAQ|14761.56|14813.92|14700.10|14850.40|10088.83|14875.06|5.21B|||||||||",
		"^GSPC|S&P 500|SNP|I|.INX|INDEXSP|4719.55|4707.09|4690.30|4738.60|3764.49|4738.60|2.95B|||||||||",
	};

	/** Every YQL quote column, in the order answered for {@code select *}. */
	private static final String[] COLUMNS = {
		"Symbol", "Name", "LastTradePriceOnly", "Change_PercentChange", "Change", "PercentChange", "LastTradeDate",
		"LastTradeTime", "DaysRange", "DaysRangeRealtime", "Open", "PreviousClose", "YearRange", "StockExchange", "Ask", "Bid",
		"ErrorIndicationreturnedforsymbolchangedinvalid",
	};

	/**
	 * Display names for the exchange codes in the stock table, read only by the suggestion
	 * endpoint's exchDisp field.
	 */
	private static final Map<String, String> EXCHANGES = Map.of("NMS", "NASDAQ", "NYQ", "NYSE", "DJI", "Dow Jones", "NIM", "NASDAQ", "SNP", "S&P");
	/**
	 * Default JSONP function name, used when the request's callback is missing or has characters
	 * other than word characters, dots and dollars.
	 */
	private static final String SUGGEST_CALLBACK = "YAHOO.Finance.SymbolSuggest.ssCallback";
	private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
	/**
	 * Minutes in a day; periods are counted in minutes, while the one-day default period is 390
	 * minutes rather than DAY.
	 */
	private static final int DAY = 24 * 60;

	/** One quotable instrument: a table row or a computed currency pair (info holds the google extras). */
	private record Quote(String symbol, String name, String exch, String type, String gCode, String gExch, double price, double prev,
			double low, double high, double low52, double high52, int dec, String currency, String[] info) {}

	/**
	 * A finished response: status, Content-Type and body bytes; handle sends an empty body with no
	 * length.
	 */
	private record Reply(int code, String type, byte[] body) {}

	/**
	 * Currency rows split on '|' and keyed by code in table order, so each value is [code, name,
	 * units per USD].
	 */
	private static final Map<String, String[]> CURRENCY = new LinkedHashMap<>();
	/**
	 * Table rows only; currency pairs are never stored here but built on each lookup by pair.
	 */
	private static final List<Quote> QUOTES = new ArrayList<>();

	static {
		// Set before any AWT use so chart images can be drawn with no display.
		System.setProperty("java.awt.headless", "true");
		for (String row : CURRENCIES) {
			String[] f = row.split("\\|");
			CURRENCY.put(f[0], f);
		}
		for (String row : STOCKS) {
			// The -1 limit keeps trailing empty fields, so index rows still split into 22 fields;
			// without it the copy below would pad info with nulls.
			String[] f = row.split("\\|", -1);
			// Fields 6 to 11 are price, previous close, day low, day high, 52-week low and 52-week
			// high.
			double[] d = Arrays.stream(f, 6, 12).mapToDouble(Double::parseDouble).toArray();
			// Every table row gets two decimals and USD; info holds fields 12 to 21 (volume
			// through yld), which googleQuote reads by position.
			QUOTES.add(new Quote(f[0], f[1], f[2], f[3], f[4], f[5], d[0], d[1], d[2], d[3], d[4], d[5], 2, "USD", Arrays.copyOfRange(f, 12, 22)));
		}
	}

	private final HttpServer server;
	private final ExecutorService pool;

	private QuoteServer(HttpServer server, ExecutorService pool) {
		this.server = server;
		this.pool = pool;
	}

	/** Binds 127.0.0.1 on the given port (0 picks a free one) and starts serving. */
	public static QuoteServer start(int port) {
		try {
			// A backlog of 0 lets the system pick its default queue length.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			ExecutorService pool = Executors.newCachedThreadPool();
			QuoteServer qs = new QuoteServer(server, pool);
			// One context at / receives every path; route picks the endpoint from it.
			server.createContext("/", qs::handle);
			// The cached pool gives each exchange a worker thread, so requests are handled
			// concurrently.
			server.setExecutor(pool);
			server.start();
			return qs;
		} catch (IOException e) {
			// Bind failures, such as a port in use, surface unchecked.
			throw new UncheckedIOException(e);
		}
	}

	public String baseUrl() {
		// Reads the bound port, so it reports the real one when start was given 0.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		// Stops without waiting for open exchanges, then interrupts any handler threads still
		// running.
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		// The optional first argument is the port, 8089 otherwise; the printed base URL is what
		// clients point at.
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).baseUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		// try-with-resources closes the exchange once the reply is written, also when writing
		// fails.
		try (ex) {
			Reply r;
			try {
				// The path is taken decoded but the query raw, because params decodes each key and
				// value itself; an encoded & or = inside a value stays part of that value.
				r = route(ex.getRequestURI().getPath(), params(ex.getRequestURI().getRawQuery()));
			} catch (RuntimeException | IOException e) {
				r = text(500, "text/plain; charset=utf-8", "Internal Error\n");
			}
			ex.getResponseHeaders().set("Content-Type", r.type);
			boolean head = ex.getRequestMethod().equals("HEAD");
			// For HEAD, or an empty body, -1 tells the server no body follows; other replies
			// declare their exact length.
			ex.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
			if (!head) ex.getResponseBody().write(r.body);
		}
	}

	/**
	 * Paths are matched exactly or by prefix except /autoc, which is matched by suffix, so any
	 * leading path reaches the suggestion endpoint.
	 */
	private static Reply route(String path, Map<String, String> p) throws IOException {
		if (path.equals("/v1/public/yql")) return yql(p);
		if (path.equals("/z")) return chartImage(p);
		// 18 is the length of the prefix, so the rest of the path, e.g. AAPL, is the symbol.
		if (path.startsWith("/v8/finance/chart/")) return chartSeries(path.substring(18), p);
		if (path.equals("/finance/info")) return googleInfo(p);
		if (path.endsWith("/autoc")) return suggest(p); // d.yimg.com/autoc.finance.yahoo.com/autoc
		if (path.equals("/rss/search")) return news(p);
		return text(404, "text/plain; charset=utf-8", "Not Found\n");
	}

	// ---- endpoints

	private static Reply yql(Map<String, String> p) {
		// Accepts "select <columns> from <table> where symbol in (...)" or "... symbol = ...",
		// case-insensitive and across lines; group 1 is the column list, group 2 the in-list and
		// group 3 everything after the =. The table name is ignored.
		Matcher m = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+\\S+\\s+where\\s+symbol\\s*(?:in\\s*\\(([^)]*)\\)|=(.*)).*")
			.matcher(p.getOrDefault("q", ""));
		// A missing or unparsable q gives a 400 whose body is an error object, not a query object.
		if (!m.matches()) return json(400, obj("error", obj("lang", "en-US", "description", "Query syntax error(s) [line 1:0] expecting statement")));
		String select = m.group(1).trim();
		// select * expands to COLUMNS; listed names keep their written case, and that case becomes
		// the reply key.
		List<String> cols = select.equals("*") ? List.of(COLUMNS) : Arrays.stream(select.split(",")).map(String::trim).toList();
		List<Object> quotes = new ArrayList<>();
		// Only quoted symbols count: in ('AAPL',"MSFT") yields two quotes, and an unquoted symbol
		// = IBM yields none.
		Matcher s = Pattern.compile("['\"]([^'\"]*)['\"]").matcher(m.group(2) != null ? m.group(2) : m.group(3));
		while (s.find()) quotes.add(yqlQuote(s.group(1).trim(), cols));
		int n = quotes.size();
		// The results shape follows the count: null for none, one object for one (symbol='IBM'
		// gives results.quote as an object), a list for two or more.
		Object results = n == 0 ? null : obj("quote", n == 1 ? quotes.get(0) : quotes);
		String created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		return json(200, obj("query", obj("count", n, "created", created, "lang", "en-US", "results", results)));
	}

	/**
	 * The object always starts with a lowercase symbol key, so a requested Symbol column adds a
	 * second key beside it.
	 */
	private static Map<String, Object> yqlQuote(String symbol, List<String> cols) {
		Quote q = find(symbol);
		Map<String, Object> o = obj("symbol", symbol);
		// An unknown symbol still gets every requested column, all null except one named symbol in
		// any case, which echoes the input.
		for (String c : cols) o.put(c, q != null ? column(q, c) : c.equalsIgnoreCase("symbol") ? symbol : null);
		// Unknown symbols get this error text whether or not its column was selected.
		if (q == null) {
			String look = "<a href=\"/l?s=" + symbol + "\">";
			o.put("ErrorIndicationreturnedforsymbolchangedinvalid", "No such ticker symbol. " + look + "Try Symbol Lookup</a> (Look up: " + look + symbol + "</a>)");
		}
		return o;
	}

	private static Object column(Quote q, String col) {
		boolean index = q.type.equals("I");
		// Column names match in any case; unknown names give null.
		return switch (col.toLowerCase(Locale.ROOT)) {
			case "symbol" -> q.symbol;
			case "name" -> q.name;
			case "lasttradepriceonly" -> num(q, q.price);
			// For AAPL, 195.10 against 193.90 gives "+1.20 - +0.62%".
			case "change_percentchange" -> change(q) + " - " + percent(q);
			case "change" -> change(q);
			case "percentchange" -> percent(q);
			// The date of the latest weekday 4:00pm close, computed each call rather than stored.
			case "lasttradedate" -> close().format(DateTimeFormatter.ofPattern("M/d/yyyy"));
			case "lasttradetime" -> "4:00pm";
			case "daysrange" -> num(q, q.low) + " - " + num(q, q.high);
			case "daysrangerealtime" -> "N/A - N/A";
			// No open is stored; it is the midpoint of previous close and price, e.g. AAPL (193.90
			// + 195.10) / 2 = 194.50.
			case "open" -> num(q, (q.prev + q.price) / 2);
			case "previousclose" -> num(q, q.prev);
			case "yearrange" -> num(q, q.low52) + " - " + num(q, q.high52);
			case "stockexchange" -> q.exch;
			// Indices have no ask or bid; other quotes sit 0.02% above and below the price.
			case "ask" -> index ? null : num(q, q.price * 1.0002);
			case "bid" -> index ? null : num(q, q.price * 0.9998);
			default -> null;
		};
	}

	private static Reply chartImage(Map<String, String> p) throws IOException {
		Quote q = find(p.getOrDefault("s", ""));
		if (q == null) return text(404, "text/plain; charset=utf-8", "No chart for this symbol\n");
		// z=l gives a 512x288 image, any other or missing z gives 320x180; t selects the period.
		boolean large = "l".equalsIgnoreCase(p.get("z"));
		return new Reply(200, "image/png", png(series(q, periodKey(p.get("t"))), large ? 512 : 320, large ? 288 : 180));
	}

	private static Reply chartSeries(String symbol, Map<String, String> p) {
		Quote q = find(symbol);
		// An unknown symbol gets a 404 whose chart object has a null result and the error filled
		// in.
		if (q == null) return json(404, obj("chart", obj("result", null, "error", obj("code", "Not Found", "description", "No data found, symbol may be delisted"))));
		// Only range picks the data; interval is merely echoed as dataGranularity.
		String key = periodKey(p.get("range"));
		double[] v = series(q, key);
		// Points are spaced evenly so the last falls on the close time: for 5d, 7200 minutes * 60
		// / 99 = 4363 seconds per step after integer division. Every period has at least 22
		// points, so the divisor is never zero.
		long end = close().toEpochSecond(), step = period(key)[1] * 60L / (v.length - 1);
		List<Long> times = LongStream.range(0, v.length).mapToObj(i -> end - (v.length - 1 - i) * step).toList();
		List<Double> closes = Arrays.stream(v).boxed().toList();
		Map<String, Object> meta = obj("symbol", q.symbol, "currency", q.currency, "exchangeName", q.exch, "regularMarketPrice", q.price,
			"previousClose", q.prev, "regularMarketTime", end, "dataGranularity", p.getOrDefault("interval", "1d"), "range", p.getOrDefault("range", "1d"));
		Map<String, Object> result = obj("meta", meta, "timestamp", times, "indicators", obj("quote", List.of(obj("close", closes))));
		return json(200, obj("chart", obj("result", List.of(result), "error", null)));
	}

	private static Reply googleInfo(Map<String, String> p) {
		boolean all = "infoquoteall".equalsIgnoreCase(p.get("infotype"));
		List<Object> out = new ArrayList<>();
		// q is a comma list such as NASDAQ:AAPL,INDEXDJX:.DJI; anything up to the first colon is
		// dropped.
		for (String item : p.getOrDefault("q", "").split(",")) {
			String code = item.substring(item.indexOf(':') + 1).trim();
			// A code matches either the info code or the table symbol; only table rows are
			// searched, so currency pairs never appear here.
			for (Quote q : QUOTES) if (q.gCode.equalsIgnoreCase(code) || q.symbol.equalsIgnoreCase(code)) out.add(googleQuote(q, all));
		}
		// No match at all gives a 400 error line typed as HTML.
		if (out.isEmpty()) return text(400, "text/html; charset=utf-8", "httpserver.cc: Response Code 400\n");
		// The JSON array follows a newline and "//", so clients must strip that prefix before
		// parsing.
		return text(200, "text/plain; charset=utf-8", "\n// " + toJson(out) + "\n");
	}

	private static Map<String, Object> googleQuote(Quote q, boolean all) {
		ZonedDateTime t = close();
		// The zone abbreviation of the New York close, EST or EDT by season.
		String ltt = "4:00PM " + t.format(DateTimeFormatter.ofPattern("z", Locale.US));
		double c = q.price - q.prev;
		String cp = String.format(Locale.US, "%.2f", c / q.prev * 100);
		// id is a stable six-digit number from the code's hash: floorMod keeps it in 0..899999
		// before 100000 is added. ccol is chr for a fall and chg otherwise.
		Map<String, Object> o = obj("id", String.valueOf(100000 + Math.floorMod(q.gCode.hashCode(), 900000)), "t", q.gCode, "e", q.gExch,
			"l", grouped(q.price), "l_fix", num(q, q.price), "l_cur", grouped(q.price), "s", "0", "ltt", ltt,
			"lt", t.format(DateTimeFormatter.ofPattern("MMM d, ", Locale.US)) + ltt, "lt_dts", t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")),
			"c", change(q), "c_fix", num(q, c), "cp", cp, "cp_fix", cp, "ccol", c < 0 ? "chr" : "chg", "pcls_fix", num(q, q.prev));
		if (all) {
			o.putAll(obj("name", q.name, "type", q.type.equals("I") ? "Index" : "Equity", "op", grouped((q.prev + q.price) / 2),
				"hi", grouped(q.high), "lo", grouped(q.low), "vo", q.info[0], "avvo", q.info[1], "hi52", grouped(q.high52), "lo52", grouped(q.low52)));
			// Index rows carry empty strings here, since their table fields after volume are
			// empty.
			o.putAll(obj("mc", q.info[2], "pe", q.info[3], "beta", q.info[5], "eps", q.info[4], "shares", q.info[6], "inst_own", q.info[7], "div", q.info[8], "yld", q.info[9]));
		}
		return o;
	}

	private static Reply suggest(Map<String, String> p) {
		String query = p.getOrDefault("query", "").trim(), lower = query.toLowerCase(Locale.ROOT);
		String callback = p.getOrDefault("callback", "");
		if (!callback.matches("[\\w.$]+")) callback = SUGGEST_CALLBACK;
		List<Object> found = new ArrayList<>();
		for (Quote q : QUOTES) {
			// An empty query matches nothing; otherwise a row matches when its symbol starts with
			// the query or its name contains it, both ignoring case, e.g. "ms" matches MSFT by
			// symbol.
			if (lower.isEmpty() || !(q.symbol.toLowerCase(Locale.ROOT).startsWith(lower) || q.name.toLowerCase(Locale.ROOT).contains(lower))) continue;
			found.add(obj("symbol", q.symbol, "name", q.name, "exch", q.exch, "type", q.type, "exchDisp", EXCHANGES.get(q.exch),
				"typeDisp", q.type.equals("I") ? "Index" : "Equity"));
		}
		// Wrapped as a JSONP call, callback({...}).
		String body = callback + "(" + toJson(obj("ResultSet", obj("Query", query, "Result", found))) + ")";
		return text(200, "application/javascript; charset=utf-8", body);
	}

	private static Reply news(Map<String, String> p) {
		String query = p.getOrDefault("q", "").trim(), lower = query.toLowerCase(Locale.ROOT);
		Map<String, Quote> subjects = new LinkedHashMap<>();
		for (Quote q : QUOTES) {
			// A row is a subject when the query equals its symbol or info code, or its name
			// contains the query; an empty query adds none.
			if (!lower.isEmpty() && (q.symbol.equalsIgnoreCase(query) || q.gCode.equalsIgnoreCase(query) || q.name.toLowerCase(Locale.ROOT).contains(lower))) {
				// The key is the label used in the stories, e.g. "Apple Inc. (AAPL)", so a row
				// matched twice is kept once.
				subjects.put(q.name + " (" + q.symbol + ")", q);
			}
		}
		// Letter runs are read as currency codes: a known three-letter code, or six letters made
		// of two known codes. "eurusd" gives EUR and USD; "euros" (5 letters) is skipped, as is
		// the empty token a leading non-letter leaves.
		for (String token : query.toUpperCase(Locale.ROOT).split("[^A-Z]+")) {
			List<String> codes = token.length() == 6 ? List.of(token.substring(0, 3), token.substring(3)) : List.of(token);
			if (token.length() % 3 != 0 || !CURRENCY.keySet().containsAll(codes)) continue;
			for (String code : codes) {
				// Each code is quoted against USD and USD itself against EUR, so a same-currency
				// pair is never built; EUR gives the label "Euro (EUR/USD)".
				Quote q = code.equals("USD") ? pair("USD", "EUR") : pair(code, "USD");
				subjects.put(CURRENCY.get(code)[1] + " (" + q.name + ")", q);
			}
		}
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		b.append("<title>").append(xml("News for " + query)).append("</title><link>http://news.example/</link>");
		b.append("<description>").append(xml("Stories matching " + query)).append("</description>\n");
		ZonedDateTime t = close();
		int n = 0;
		for (Map.Entry<String, Quote> e : subjects.entrySet()) {
			String label = e.getKey();
			Quote q = e.getValue();
			String[] titles = {
				label + " closes at " + num(q, q.price) + ", " + percent(q),
				label + " trades between " + num(q, q.low) + " and " + num(q, q.high),
				label + " stays near its 52-week " + (q.price - q.low52 > q.high52 - q.price ? "high" : "low"),
			};
			// n counts items across all subjects, so a feed holds at most three items per subject
			// and nine in all.
			for (int i = 0; i < titles.length && n < 9; i++, n++) {
				String desc = label + " last " + num(q, q.price) + ", " + change(q) + " (" + percent(q) + ") from " + num(q, q.prev)
					+ "; day range " + num(q, q.low) + " - " + num(q, q.high) + ".";
				// The link strips =X and other non-alphanumerics, e.g. ^DJI becomes DJI; each
				// pubDate is one hour before the previous item's, starting at the close.
				b.append("<item><title>").append(xml(titles[i])).append("</title><link>http://news.example/story/")
					.append(q.symbol.replace("=X", "").replaceAll("[^A-Za-z0-9]", "")).append('/').append(i + 1).append("</link><pubDate>")
					.append(t.minusHours(n).format(DateTimeFormatter.RFC_1123_DATE_TIME)).append("</pubDate><description>")
					.append(xml(desc)).append("</description></item>\n");
			}
		}
		return text(200, "application/rss+xml; charset=utf-8", b.append("</channel></rss>\n").toString());
	}

	// ---- data

	private static Quote find(String symbol) {
		// Symbols are trimmed and upper-cased, and table rows win.
		String s = symbol.trim().toUpperCase(Locale.ROOT);
		for (Quote q : QUOTES) if (q.symbol.equals(s)) return q;
		// Any other eight-character symbol ending in =X is read as a pair, e.g. eurjpy=x gives
		// EURJPY=X.
		return s.length() == 8 && s.endsWith("=X") ? pair(s.substring(0, 3), s.substring(3, 6)) : null;
	}

	/** Cross rate quote "FROMTO=X": units of {@code to} per one {@code from}, or null if either is unknown. */
	private static Quote pair(String from, String to) {
		if (!CURRENCY.containsKey(from) || !CURRENCY.containsKey(to)) return null;
		// Both rates are per USD, so EUR to JPY is 149.5 / 0.92 = 162.5 yen per euro.
		double rate = Double.parseDouble(CURRENCY.get(to)[2]) / Double.parseDouble(CURRENCY.get(from)[2]);
		// Small rates keep six decimals: JPY to USD is 1 / 149.5, about 0.006689.
		int dec = rate < 0.1 ? 6 : 4;
		String symbol = from + to + "=X";
		// The previous close differs by -4 to +4 per mille, fixed per pair by the symbol's hash;
		// an offset of 0 gives a pair with no change.
		double price = round(rate, dec), prev = round(rate * (1 - (Math.floorMod(symbol.hashCode(), 9) - 4) / 1000.0), dec);
		// The day range spans price and previous close widened by 0.1%, the 52-week range lies 8%
		// either side of the rate, the currency is the target code, and info stays null.
		return new Quote(symbol, from + "/" + to, "CCY", "C", symbol, "CCY", price, prev, round(Math.min(price, prev) * 0.999, dec),
			round(Math.max(price, prev) * 1.001, dec), round(rate * 0.92, dec), round(rate * 1.08, dec), dec, to, null);
	}

	/** Normalises a period name ("1mo", "3m", "my", ...) to the keys known to {@link #period}. */
	private static String periodKey(String t) {
		// "mo" becomes "m" (1mo to 1m) and null becomes 1d; other unknown keys pass through, fall
		// to the one-day period, yet still seed series differently from 1d.
		String key = t == null ? "1d" : t.trim().toLowerCase(Locale.ROOT).replace("mo", "m");
		return key.equals("my") ? "max" : key;
	}

	/** Points and minutes covered for a period key; unknown keys are one day. */
	private static int[] period(String key) {
		// Returns {points, minutes covered}.
		return switch (key) {
			case "5d" -> new int[] {100, 5 * DAY};
			case "1m" -> new int[] {22, 30 * DAY};
			case "2m" -> new int[] {43, 61 * DAY};
			case "3m" -> new int[] {64, 91 * DAY};
			case "6m" -> new int[] {126, 182 * DAY};
			case "1y" -> new int[] {252, 365 * DAY};
			case "2y" -> new int[] {104, 730 * DAY};
			case "3y" -> new int[] {156, 1095 * DAY};
			case "5y" -> new int[] {260, 1826 * DAY};
			case "max" -> new int[] {240, 7305 * DAY};
			// 78 points over 390 minutes, i.e. five-minute steps.
			default -> new int[] {78, 390};
		};
	}

	/** Smooth deterministic series for symbol and period, from the previous close (one day) or a drifted start to the price. */
	private static double[] series(Quote q, String key) {
		int[] per = period(key);
		// Seeded from symbol and key, so the same request draws the same curve in every run.
		Random r = new Random((q.symbol + "/" + key).hashCode());
		// Swing grows with period length: 0.004 for one day, and for 1y (365 * 1440 / 390) ^ 0.4,
		// about 17.85, gives about 0.071.
		double amp = 0.004 * Math.pow(per[1] / 390.0, 0.4);
		// One-day series start at the previous close; longer ones start between 2*amp below and
		// amp above the price, since the factor lies in [-1, 2).
		double start = per[1] == 390 ? q.prev : q.price * (1 - amp * (r.nextDouble() * 3 - 1));
		double[] a = new double[3], w = new double[3], ph = new double[3];
		// Three sine components with falling amplitude and rising frequency.
		for (int k = 0; k < 3; k++) {
			a[k] = r.nextDouble() / (k + 1);
			w[k] = (k + 1) * (2 + r.nextDouble() * 4);
			ph[k] = r.nextDouble() * 2 * Math.PI;
		}
		double[] wave = new double[per[0]], v = new double[per[0]];
		for (int i = 0; i < wave.length; i++) {
			double x = i / (double) (wave.length - 1);
			for (int k = 0; k < 3; k++) wave[i] += a[k] * Math.sin(w[k] * x + ph[k]);
		}
		for (int i = 0; i < v.length; i++) {
			// Subtracting the straight line between the wave's ends makes it zero at both ends, so
			// the curve runs from start exactly to the price.
			double x = i / (double) (v.length - 1), bridge = wave[i] - wave[0] * (1 - x) - wave[v.length - 1] * x;
			double jitter = i == 0 || i == v.length - 1 ? 0 : r.nextGaussian() * 0.06;
			// Floored at 2% of the price so no point reaches zero, then rounded to the quote's
			// decimals; the last point always equals the price.
			v[i] = round(Math.max(start + (q.price - start) * x + q.price * amp * (bridge + jitter), q.price * 0.02), q.dec);
		}
		return v;
	}

	private static byte[] png(double[] v, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		// Margin in pixels on every side.
		int m = 10;
		g.setColor(new Color(0xE3E3E3));
		// Four horizontal bands and six vertical ones of light grid.
		for (int i = 0; i <= 4; i++) g.drawLine(m, m + i * (h - 2 * m) / 4, w - m, m + i * (h - 2 * m) / 4);
		for (int i = 0; i <= 6; i++) g.drawLine(m + i * (w - 2 * m) / 6, m, m + i * (w - 2 * m) / 6, h - m);
		// A flat series gets span 1, so y never divides by zero and the line is drawn along the
		// bottom margin.
		double min = Arrays.stream(v).min().orElse(0), max = Arrays.stream(v).max().orElse(1), span = max > min ? max - min : 1;
		Path2D.Double line = new Path2D.Double();
		for (int i = 0; i < v.length; i++) {
			// x spreads the points over the inner width; y puts min at the bottom margin and max
			// at the top.
			double x = m + i * (w - 2.0 * m) / Math.max(1, v.length - 1), y = h - m - (v[i] - min) / span * (h - 2.0 * m);
			if (i == 0) line.moveTo(x, y);
			else line.lineTo(x, y);
		}
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(w > 400 ? 2f : 1.5f));
		// Green when the last point is at least the first, red otherwise.
		g.setColor(v[v.length - 1] >= v[0] ? new Color(0x1B7F2A) : new Color(0xB3261E));
		g.draw(line);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Last regular close: 4:00pm New York time on the latest weekday that has reached it. */
	private static ZonedDateTime close() {
		// Today's 4:00pm if already passed, else yesterday's, then stepped back over Saturday and
		// Sunday: Monday at 9am gives the previous Friday's close.
		ZonedDateTime now = ZonedDateTime.now(NEW_YORK), t = now.toLocalDate().atTime(16, 0).atZone(NEW_YORK);
		if (t.isAfter(now)) t = t.minusDays(1);
		while (t.getDayOfWeek().getValue() > 5) t = t.minusDays(1);
		return t;
	}

	// ---- formatting

	private static double round(double v, int dec) {
		// Math.round rounds half up, e.g. round(0.0066889, 6) is 0.006689.
		double f = Math.pow(10, dec);
		return Math.round(v * f) / f;
	}

	private static String num(Quote q, double v) {
		// Uses the quote's decimals: two for table rows, four or six for pairs.
		return String.format(Locale.US, "%." + q.dec + "f", v);
	}

	private static String grouped(double v) {
		// Always two decimals with thousands commas, e.g. 37305.16 gives "37,305.16".
		return String.format(Locale.US, "%,.2f", v);
	}

	private static String change(Quote q) {
		// Always signed: AAPL gives +1.20, IBM 162.23 - 163.10 gives -0.87.
		return String.format(Locale.US, "%+." + q.dec + "f", q.price - q.prev);
	}

	private static String percent(Quote q) {
		// Signed with two decimals, e.g. IBM -0.87 / 163.10 * 100 gives -0.53%.
		return String.format(Locale.US, "%+.2f%%", (q.price - q.prev) / q.prev * 100);
	}

	private static String xml(String s) {
		// & is replaced first so the entities added after it are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		// Keys must be Strings and values may be null; the map keeps insertion order, which fixes
		// the JSON field order, and an odd argument count throws.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String toJson(Object o) {
		StringBuilder b = new StringBuilder();
		toJson(b, o);
		return b.toString();
	}

	private static void toJson(StringBuilder b, Object o) {
		if (o instanceof String s) {
			b.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		} else if (o instanceof Map<?, ?> m) {
			String sep = "{";
			for (Map.Entry<?, ?> e : m.entrySet()) {
				b.append(sep);
				sep = ",";
				// Keys are written via String.valueOf, so a non-String key still becomes a JSON
				// string.
				toJson(b, String.valueOf(e.getKey()));
				b.append(':');
				toJson(b, e.getValue());
			}
			// For an empty map no separator was written, so the whole {} goes here; otherwise only
			// the closing brace.
			b.append(m.isEmpty() ? "{}" : "}");
		} else if (o instanceof Collection<?> c) {
			String sep = "[";
			for (Object e : c) {
				b.append(sep);
				sep = ",";
				toJson(b, e);
			}
			b.append(c.isEmpty() ? "[]" : "]");
		} else {
			// Numbers, booleans and null are written by their toString, so null becomes the
			// literal null and 195.10 prints as 195.1.
			b.append(o);
		}
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> p = new LinkedHashMap<>();
		if (raw == null) return p;
		// Splits on & and the first =; a key without = gets an empty value.
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
			// putIfAbsent keeps the first of repeated keys; URLDecoder also turns + into a space,
			// so q=select+*+from reads as spaces.
			p.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return p;
	}

	private static Reply text(int code, String type, String body) {
		return new Reply(code, type, body.getBytes(UTF_8));
	}

	private static Reply json(int code, Object o) {
		return text(code, "application/json; charset=utf-8", toJson(o));
	}
}
