package jp.ne.cytemex.ibispaintx.app.purchase;

/**
 * 購入のフラグ
 */
public enum PurchaseFlag {
    /**
     * Each ordinal is a bit position in the stored flags int. Add new flags only at the end, or
     * stored records change meaning.
     */
    Test,                   // テスト版
    Trial,                  // トライアル版
    AutoRenewal,            // 自動更新
    SetPrice,               // 価格設定済み
    SentData,               // 送信済み
    FromRestore,            // リストア
    ForceUpdate,            // 更新を強制
    Acknowledged,           // 承認済み
    Paused,                 // 一時停止
    SuggestedRepurchase,    // 再購入を提案済み
    Linked,                 // 連携済み
    Renewed,                // 更新済み
}
