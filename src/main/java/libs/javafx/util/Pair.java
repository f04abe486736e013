/*
 * Holds an immutable key and value with value semantics: equals compares both fields with
 * null-tolerant checks, and hashCode mixes the same two fields, so equal pairs hash alike in maps
 * and sets.
 */
package libs.javafx.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * A small immutable key/value pair, in place of javafx.util.Pair (not part of the JDK).
 */
public class Pair<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        // A null key or value prints as "null", e.g. "a=null".
        return key + "=" + value;
    }
}
