package mdr.commons.billing;

/**
 * A store item and how long it lasts: years, or -1 for unlimited.
 */
public class SKU {
	private final String sku;
	private final int years;

	public SKU(String sku, int years) {
		this.sku = sku;
		this.years = years;
	}

	public String getSku() {
		return sku;
	}

	public int getYears() {
		return years;
	}
}
