// Stand-in for the in-app billing helper classes: the store's listings of items.
package mdr.commons.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	public void addSkuDetails(SkuDetails d) {
		details.put(d.getSku(), d);
	}
}
