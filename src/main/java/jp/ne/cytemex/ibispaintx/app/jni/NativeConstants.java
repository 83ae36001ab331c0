/*
 * Empty final class with no fields, methods or constants.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

public final class NativeConstants {}
