package mdr.marketspro.gnew;

import java.util.HashMap;

/**
 * The G codes found for list symbols during this process ("" when a lookup found none).
 */
public class GNewCodeStore {

	private static GNewCodeStore instance;

	private final HashMap<String, String> codes = new HashMap<String, String>();

	public static synchronized GNewCodeStore getInstance() {
		if (instance == null)
			instance = new GNewCodeStore();
		return instance;
	}

	public synchronized boolean isGNewIndividualFound(String symbol) {
		return codes.containsKey(symbol);
	}

	public synchronized String getGNewIndividualValue(String symbol) {
		return codes.get(symbol);
	}

	public synchronized void setGNewIndividualValue(String symbol, String code) {
		codes.put(symbol, code);
	}
}
