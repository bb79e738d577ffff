/*
 * Fetches a symbol's close prices for an app period from the chart service and draws them as a
 * line in a plain View. getYChartData turns the period into a range and then an interval to build
 * the request. It reads chart.result[0].indicators.quote[0].close, skips null entries and wraps
 * the non-empty series in a YChartData. generateYChart hands that object to SeriesView, which
 * scales the series into its own bounds on every draw.
 */
package mdr.stock.commons.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import mdr.stock.commons.chart.model.YChartData;
import mdr.util.HTTPUtil;

/**
 * Close-price series from the chart service (/v8/finance/chart), drawn by a small view when no
 * chart image can be had.
 */
public class YChartService {

	public static final String CHART_API_URL = "https://query1.finance.yahoo.com/v8/finance/chart/";

	/** The service's range for an app period: "1m" -> "1mo", "my" -> "max"; days, years and max stay. */
	static String range(String time) {
		// A null period asks for one day.
		if (time == null)
			return "1d";
		if (time.equals("my"))
			return "max";
		// Only month periods change here. For example, "3m" becomes "3mo", while "5d" and "5y"
		// pass through unchanged.
		if (time.matches("\\d+m"))
			return time + "o";
		return time;
	}

	/**
	 * Takes the value range() produced. For example, "1d" gives 5-minute points, "6mo" or "1y"
	 * give daily points, "max" gives monthly points, and anything else (such as "5y") gives weekly
	 * points.
	 */
	static String interval(String range) {
		if (range.equals("1d"))
			return "5m";
		if (range.equals("5d"))
			return "15m";
		if (range.endsWith("mo") || range.equals("1y"))
			return "1d";
		if (range.equals("max"))
			return "1mo";
		return "1wk";
	}

	/** The series of a symbol for a period, or null when the service has none. */
	public static YChartData getYChartData(String symbol, String time) {
		if (symbol == null)
			return null;
		String range = range(time);
		String json;
		try {
			json = HTTPUtil.getText(CHART_API_URL + URLEncoder.encode(symbol, "UTF-8") + "?range=" + range
					+ "&interval=" + interval(range));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		if (json == null)
			return null;
		// A missing key, an empty result array or a non-numeric close throws a RuntimeException
		// here. That yields null rather than a partial series.
		try {
			JsonArray results = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("chart")
					.getAsJsonArray("result");
			JsonObject result = results.get(0).getAsJsonObject();
			JsonArray close = result.getAsJsonObject("indicators").getAsJsonArray("quote").get(0).getAsJsonObject()
					.getAsJsonArray("close");
			ArrayList<Double> values = new ArrayList<Double>();
			// Null closes are dropped, so the drawn points are evenly spaced by index, not by
			// time.
			for (JsonElement el : close)
				if (el != null && !el.isJsonNull())
					values.add(el.getAsDouble());
			// An empty or all-null series returns null, which also keeps SeriesView from ever
			// indexing an empty array.
			if (values.isEmpty())
				return null;
			double[] closes = new double[values.size()];
			for (int i = 0; i < closes.length; i++)
				closes[i] = values.get(i);
			return new YChartData(symbol, closes);
		} catch (RuntimeException e) {
			Log.d("YChartService", "No chart series for " + symbol, e);
			return null;
		}
	}

	public static View generateYChart(YChartData data, Context ctx) {
		if (data == null || ctx == null)
			return null;
		View view = new SeriesView(ctx, data);
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	/** A line of the closes, green when the period ends up and red when down, with its low and high. */
	static class SeriesView extends View {

		private final YChartData data;
		private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

		SeriesView(Context ctx, YChartData data) {
			super(ctx);
			this.data = data;
			double[] v = data.getCloses();
			line.setStyle(Paint.Style.STROKE);
			line.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			// Compares the last close with the first; an equal close counts as up.
			line.setColor(v[v.length - 1] >= v[0] ? Color.rgb(0x1B, 0x7F, 0x2A) : Color.rgb(0xB3, 0x26, 0x1E));
			text.setColor(Color.GRAY);
			text.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
			setContentDescription(data.getSymbol());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			double[] v = data.getCloses();
			double min = v[0], max = v[0];
			for (double d : v) {
				min = Math.min(min, d);
				max = Math.max(max, d);
			}
			// A flat series would give a span of 0. Using 1 avoids division by zero and draws the
			// line along the top padding.
			double span = max > min ? max - min : 1;
			// Padding of one text height plus 4 px above and below leaves room for the max label
			// over the line and the min label under it.
			float pad = text.getTextSize() + 4;
			float w = getWidth(), h = getHeight() - 2 * pad;
			Path path = new Path();
			for (int i = 0; i < v.length; i++) {
				// A single close is centred, because length - 1 would be zero. Otherwise x runs
				// from 0 to w; for example, 3 closes land at 0, w/2 and w.
				float x = v.length == 1 ? w / 2 : i * w / (v.length - 1);
				// Inverts the value so the highest close sits at y = pad and the lowest at pad +
				// h. For example, with min 10 and max 20, a close of 15 lands at pad + h/2.
				float y = pad + (float) ((max - v[i]) / span * h);
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
			canvas.drawPath(path, line);
			canvas.drawText(String.format(Locale.US, "%.2f", max), 2, pad - 4, text);
			canvas.drawText(String.format(Locale.US, "%.2f", min), 2, getHeight() - 4, text);
		}
	}
}
