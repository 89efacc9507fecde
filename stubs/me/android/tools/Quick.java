// Small working replacement for the collection helpers, written for this project.
package me.android.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Quick {
	private Quick() {
	}

	/** Mutable map from alternating keys and values; a repeated key keeps its last value. */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> map(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("odd number of keys and values");
		}
		Map<K, V> m = new LinkedHashMap<K, V>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
		return m;
	}

	public static <T> List<T> list() {
		return new ArrayList<T>();
	}
}
