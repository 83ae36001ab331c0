/*
 * Represents a generic Java type at run time. The type comes either from the type argument of an
 * anonymous direct subclass, as in new TypeToken<List<String>>() {}, or from a Type or Class
 * passed to of or ofType. Each token canonicalizes its type through TypeUtils, derives the raw
 * class from it and caches the hash once. equals compares the stored types with
 * TypeUtils.typesEqual.
 */
package reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import types.TypeUtils;

public class TypeToken<T> {
  private final Type type;
  private final Class<? super T> rawType;
  private final int hash;

  protected TypeToken() {
    this.type = this.captureSuperclassType();
    this.rawType = (Class<? super T>) TypeUtils.getRawType(this.type);
    this.hash = this.type.hashCode();
  }

  /**
   * Reads the type argument from this object's generic superclass. new TypeToken() {} without an
   * argument sees the raw TypeToken class and fails. A subclass of a subclass fails because its
   * superclass is not TypeToken itself.
   */
  private Type captureSuperclassType() {
    Type superclass = this.getClass().getGenericSuperclass();

    if (!(superclass instanceof ParameterizedType)) {
      if (superclass == TypeToken.class) {
        throw new IllegalStateException(
          "TypeToken must be created with a type argument: new TypeToken<...>() {}; When using code shrinkers (ProGuard, R8, ...) make sure that generic signatures are preserved."
        );
      } else {
        throw new IllegalStateException("Must only create direct subclasses of TypeToken");
      }
    } else {
      ParameterizedType parameterized = (ParameterizedType)superclass;
      Type[] args = parameterized.getActualTypeArguments();

      if (parameterized.getRawType() == TypeToken.class) {
        return TypeUtils.canonicalize(args[0]);
      } else {
        throw new IllegalStateException("Must only create direct subclasses of TypeToken");
      }
    }
  }

  public final boolean equals(Object object) {
    if (object instanceof TypeToken) {
      TypeToken<?> other = (TypeToken<?>)object;
      return TypeUtils.typesEqual(this.type, other.type);
    } else {
      return false;
    }
  }

  private TypeToken(Type type) {
    Objects.requireNonNull(type);
    this.type = TypeUtils.canonicalize(type);
    this.rawType = (Class<? super T>) TypeUtils.getRawType(this.type);
    this.hash = this.type.hashCode();
  }

  public static <T> TypeToken<T> of(Class<T> type) {
    return new TypeToken<T>(type);
  }

  /**
   * The static type is unknown here, so the result is typed as a wildcard token.
   */
  public static TypeToken<?> ofType(Type type) {
    return new TypeToken<>(type);
  }

  public final Class<? super T> getRawType() {
    return rawType;
  }

  public final Type getType() {
    return type;
  }

  public final int hashCode() {
    return this.hash;
  }

  public final String toString() {
    return TypeUtils.typeToString(this.type);
  }
}
