package app.remoteconfig;

/**
 * サインイン時に使用するログインプロバイダ種別です。
 */
public enum LoginProvider {
    /**
     * Twitterを使用します。
     */
    Twitter,
    /**
     * Facebookを使用します。
     */
    Facebook,
    /**
     * Appleを使用します。
     */
    Apple;

    /**
     * すべての値を格納している配列オブジェクト。
     */
    private static LoginProvider[] VALUES = values();

    /**
     * インデックスから設定値を取得します。
     * @param index インデックス
     * @return 設定値
     * @throws IllegalArgumentException インデックスが範囲外の場合
     */
    public static LoginProvider fromIndex(int index) {
        // コード値のインデックス不正
        if ((index < 0) || (index >= VALUES.length)) {
            // The index is the declaration position (Twitter 0, Facebook 1, Apple 2), so
            // reordering or inserting constants changes the mapping.
            throw new IllegalArgumentException("A value is out of range: " + index);
        }
        // 設定値を返却
        return VALUES[index];
    }
}
