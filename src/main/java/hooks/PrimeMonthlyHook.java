package hooks;

/**
 * Runs after a new Prime monthly purchase. Nothing in this build hooks into it.
 */
public final class PrimeMonthlyHook {
	public static void onPurchased() {
	}
}
