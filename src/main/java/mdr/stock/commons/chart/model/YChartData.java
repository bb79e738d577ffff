package mdr.stock.commons.chart.model;

/**
 * A close-price series of one symbol for one period, as the chart service answers it.
 */
public class YChartData {

	private final String symbol;
	private final double[] closes;

	public YChartData(String symbol, double[] closes) {
		this.symbol = symbol;
		this.closes = closes;
	}

	public String getSymbol() {
		return symbol;
	}

	/** The closes in time order. */
	public double[] getCloses() {
		return closes;
	}
}
