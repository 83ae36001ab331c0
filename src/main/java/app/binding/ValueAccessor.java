package app.binding;

/**
 * The accessor through which a value reader's value is got.
 */
public interface ValueAccessor {
}
