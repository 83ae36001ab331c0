package jp.ne.cytemex.ibispaintx.app.network;

/**
 * Listener that BrowserTool hands to its C++ instance. Only native code calls it.
 */
public interface BrowserToolListener {
}
