/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

public final class ReservedHolderF {
}
