/*
 * Each static method forwards its argument unchanged to the matching method of Gson's internal
 * $Gson$Types and returns that method's result. The private constructor keeps the class from being
 * instantiated.
 */
package types;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

/**
 * The generic-type helpers of Gson, under the names TypeToken calls.
 */
public final class TypeUtils {
  private TypeUtils() {
  }

  public static Type canonicalize(Type type) {
    return $Gson$Types.canonicalize(type);
  }

  public static Class<?> getRawType(Type type) {
    return $Gson$Types.getRawType(type);
  }

  public static boolean typesEqual(Type a, Type b) {
    return $Gson$Types.equals(a, b);
  }

  public static String typeToString(Type type) {
    return $Gson$Types.typeToString(type);
  }
}
