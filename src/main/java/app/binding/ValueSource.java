/*
 * Reads a V from a T, joining reader and mapping roles, plus a matching accessor type.
 */
package app.binding;

import app.mapping.Mapping;

public interface ValueSource<T, V> extends ValueReader<V>, Mapping<T, V> {
    V get(T object);

    ValueSourceAccessor<T, V> accessor();

    interface ValueSourceAccessor<T, V> extends ValueAccessor, Mapping<T, V> {
    }
}
