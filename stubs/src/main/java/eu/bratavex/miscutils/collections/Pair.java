package eu.bratavex.miscutils.collections;

/**
 * Stand-in for the utility library's pair of a key and a value.
 */
public class Pair<K, V> {
	private final K key;
	private final V value;

	public Pair(final K key, final V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}
}
