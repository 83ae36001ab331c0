package app.mapping;

/**
 * A mapping from values of T to values of V.
 */
public interface Mapping<T, V> {
}
