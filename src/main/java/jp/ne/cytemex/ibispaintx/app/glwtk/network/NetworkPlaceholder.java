package jp.ne.cytemex.ibispaintx.app.glwtk.network;

/**
 * ネットワークプレイスホルダーのクラスです。
 *
 */
public final class NetworkPlaceholder {
}
