package jp.ne.cytemex.ibispaintx.app.purchase;

import android.util.SparseArray;

/**
 * 購入タイプを表す列挙型です。
 */
public enum PurchaseType
{
	/**
	 * 無し。
	 */
	None,

	/**
	 * 消費型。
	 */
	Consumable,

	/**
	 * 非消費型。
	 */
	NonConsumable,

	/**
	 * サブスクリプション。
	 */
	Subscription;

	/**
	 * 列挙された順番と一致する列挙型を対応付けています。
	 */
	private static SparseArray<PurchaseType> byOrdinal = new SparseArray<>();

	// 静的初期化子で順番との対応表を作成します。
	static
	{
		// Reordering the constants changes which type a stored ordinal maps to.
		PurchaseType[] values = PurchaseType.values();
		for (PurchaseType type: values)
		{
			byOrdinal.put(type.ordinal(), type);
		}
	}

	/**
	 * ordinal (列挙された際の何番目か) に対応する列挙型を返します。
	 * @param ordinal 列挙された順番です。
	 * @return 列挙された順番と一致する列挙型を返します。存在しない場合は None を返します。
	 */
	public static PurchaseType fromOrdinal(int ordinal)
	{
		PurchaseType type = byOrdinal.get(ordinal);
		if (type != null)
		{
			return type;
		}
		// An unknown ordinal, such as -1 or 4, returns None and never null.
		return None;
	}

}
