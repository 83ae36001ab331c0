/*
 * Defines the remote configuration entries, each tying a numeric code to its remote key string,
 * the class its value should have and a default used when nothing else is set. The constructor
 * checks each default against its declared class. fromCode turns a stored code back into a
 * constant by scanning a cached copy of values(). The getters expose key, class and default so
 * callers can read and cast a remote value.
 */
package app.remoteconfig;

import app.diagnostics.DebugLog;

/**
 * リモートコンフィグレーションを構成する各キーとその値の列挙型定義です。
 */
public enum RemoteConfigurationKey {
    /**
     * コンフィグデータの作成時刻です。
     */
    ConfigurationTime(0, "configuration_time", String.class, "N/A"),
    /**
     * Apple Pencilを使用可能とするかの設定です。
     */
    ApplePencilAvailable(1, "apple_pencil_available", Boolean.class, false),
    /**
     * リワードの優先度の設定です。
     */
    RewardPriority(2, "reward_priority", String.class, ""),
    /**
     * 新規キャンバスでリワードを実行しない
     */
    DisableNewCanvasReward(3, "disable_new_canvas_reward", Boolean.class, false),
    /**
     * 3D Touchを使用可能とするかの設定です。
     */
    ThreeDimensionalTouchAvailable(4, "three_dimensional_touch_available", Boolean.class, false),
    /**
     * ATT 許諾確認のインターバル（分）の設定値です。
     */
    TrackingPermissionInterval(5, "tracking_permission_interval", Integer.class, 24 * 60),
    /**
     * インタースティシャル広告の設定値です。
     */
    InterstitialAdConfiguration(6, "interstitial_ad_config", String.class, ""),
    /**
     * インタースティシャル広告の広告情報です。
     */
    InterstitialAdCreatives(7, "interstitial_ad_creatives", String.class, ""),

    /**
     * プライム向けのインタースティシャル広告の広告情報です。
     */
    InterstitialAdCreativesPrimeYearly(8, "interstitial_ad_creatives_prime_yearly", String.class, ""),

    /**
     * ATTの許諾を表示するまでのレイテンシのデフォルト値です
     */
    TrackingPermissionLatency(9, "tracking_permission_latency", Integer.class, 10),
    /**
     * バナー広告の最大幅です
     */
    MaxBannerWidth(10, "max_banner_width", Integer.class, Integer.MAX_VALUE);

    /**
     * enum で定義した項目すべて
     */
    private static RemoteConfigurationKey[] ALL_KEYS = RemoteConfigurationKey.values();

    /**
     * コード値です。
     */
    private int code;

    /**
     * リモートコンフィグの設定に対応するキーです。
     */
    private String key;

    /**
     * 値の種類（クラスの種類）です。
     */
    private Class<?> valueType;

    /**
     * デフォルト値です。
     */
    private Object defaultValue;

    /**
     * 新しいオブジェクトを初期化します。
     *
     * @param code コード値
     * @param key キー
     * @param valueType 値の種類(クラスの種類)
     * @param defaultValue デフォルト値
     */
    RemoteConfigurationKey(int code, String key,
                           Class<?> valueType, Object defaultValue) {
        this.code = code;
        this.key = key;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
        // A null default skips the check. Literal defaults are autoboxed before the check, so
        // false passes against Boolean.class and 24 * 60 passes against Integer.class. A mismatch
        // is only logged; the constant is still built and keeps the wrong-typed default.
        if (defaultValue != null && !valueType.isAssignableFrom(defaultValue.getClass())) {
            DebugLog.logError("RemoteConfigurationKey",
                    "Constructor: Class type of default value is invalid.");
        }
    }

    // ファクトリ /////////////////////////////////////////////////////////////////

    /**
     * コード値から RemoteConfigurationKey クラスのインスタンスを取得します。
     *
     * @param code コード値
     *
     * @return RemoteConfigurationKey クラスのインスタンス、該当がなければ null
     */
    public static RemoteConfigurationKey fromCode(int code) {
        // ALL_KEYS is filled during class initialization, after every constant exists, so a normal
        // call scans all eleven constants in declaration order and returns the first whose code
        // matches; codes 0 to 10 are each used once.
        for (RemoteConfigurationKey key : RemoteConfigurationKey.ALL_KEYS) {
            if (key.code == code) {
                return key;
            }
        }
        // Any code outside 0 to 10, such as 11 or -1, ends up here, so callers must handle a null
        // result.
        return null;
    }

    // アクセサ ////////////////////////////////////////////////////////////////////

    /**
     * デフォルト値です。
     *
     * @return デフォルト値
     */
    public Object getDefaultValue() {
        // Typed as Object, so callers cast it using getValueType(); for example,
        // TrackingPermissionInterval yields the Integer 1440 (24 * 60 minutes).
        return this.defaultValue;
    }

    /**
     * リモートコンフィグの設定に対応するキーです。
     *
     * @return リモートコンフィグの設定に対応するキー
     */
    public String getKey() {
        return this.key;
    }

    /**
     * 値の種類（クラスの種類）です。
     *
     * @return 値の種類（クラスの種類）
     */
    public Class<?> getValueType() {
        return this.valueType;
    }
}
