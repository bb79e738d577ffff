package mdr.currencycommons;

/**
 * A currency: code and name. Units are equal by code, so a probe unit with an empty name finds
 * a currency's position in an adapter.
 */
public class CurrencyUnit {

	private final String symbol;
	private final String name;

	public CurrencyUnit(String symbol, String name) {
		this.symbol = symbol;
		this.name = name;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CurrencyUnit && symbol != null && symbol.equals(((CurrencyUnit) o).symbol);
	}

	@Override
	public int hashCode() {
		return symbol == null ? 0 : symbol.hashCode();
	}
}
