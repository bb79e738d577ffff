// Stand-in for the in-app billing helper classes: a purchase of one item.
package mdr.commons.billing.util;

public class Purchase {
	private final String sku;
	private final long purchaseTime;

	public Purchase(String sku, long purchaseTime) {
		this.sku = sku;
		this.purchaseTime = purchaseTime;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
