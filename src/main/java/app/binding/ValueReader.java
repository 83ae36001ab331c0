package app.binding;

/**
 * Something that reads a value of type V.
 */
public interface ValueReader<V> {
}
