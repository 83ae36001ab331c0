/*
 * Runs in-app purchases and subscriptions through the billing client. It connects on demand,
 * launches purchase flows, restores owned purchases, acknowledges them and sends subscription
 * tokens to PurchaseTokenValidator, then reports the outcomes to the registered
 * PurchaseManagerListener objects. Purchase records live in items, keyed by purchase token.
 * handlePurchaseItem merges them, savePurchases persists them through PurchaseUtil, and
 * updateOwnedItems sums them up in ownedItems. Billing callbacks are moved to the UI thread, and
 * most billing queries go through runWhenConnected, which connects or waits first. start must run
 * before anything that needs billingClient, and results that arrive before onActivityStart are
 * queued in delayedResults and replayed later.
 */
package jp.ne.cytemex.ibispaintx.app.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Base64;
import android.util.SparseArray;

import app.diagnostics.CrashReporter;
import app.diagnostics.EventLogger;
import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import hooks.DefaultPurchaseObserver;
import hooks.PrimeMonthlyHook;

import java.net.URI;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import org.json.JSONException;

/**
 * Drives Play Billing purchases, restores and subscription validation, and notifies
 * PurchaseManagerListener. items, ownedItems and both details maps are guarded by lock. The flow state
 * fields are used on the UI thread.
 */
public class PurchaseManager implements PurchasesUpdatedListener, PurchaseTokenValidator.ValidationListener
{
	private static final String TAG = "PurchaseManager";
	
	/**
	 * Set by onActivityCreate when a saved-state bundle is passed in. recheckSubscriptions then
	 * only checks subscriptions that are already past their expiry.
	 */
	private boolean restoredFromBundle = false;
	/**
	 * Chooses between the ProductDetails query path and the older SkuDetails path. It is set only
	 * in onBillingConnected from a feature-support check and is never cleared, so each details map
	 * is filled only on its own path.
	 */
	private boolean useV2Api = false;
	
	/**
	 * アプリ内課金アイテムリスト
	 */
	private Map<String, PurchaseItem2> items = new HashMap<>();
	/**
	 * Item kinds that have at least one active record in items. It is rebuilt by updateOwnedItems
	 * and loadPurchases, shrunk by notifyExpiredItems, and read by isPurchased, hasPurchasedItem
	 * and startPurchasePaymentItem.
	 */
	private Set<PurchaseItem> ownedItems = new HashSet<>();
	
	/**
	 * 購入情報の保存・読み込みなどの排他制御用ロック
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Becomes true when a restore finishes. savePurchases writes it into the configuration chunk
	 * and loadPurchases reads it back, so the flag survives restarts.
	 */
	private boolean restoreCompleted = false;
	/**
	 * Observers told about purchase, restore, price-lookup and login results. addPurchaseObserver
	 * keeps nulls and duplicates out, so each observer gets one call per event.
	 */
	private List<PurchaseManagerListener> listeners = new ArrayList<>();
	
	/**
	 * Activityインスタンス
	 */
	private Activity activity;
	/**
	 * True between onActivityStart and onActivityStop. While it is false, onPurchasesUpdated
	 * queues billing results in delayedResults instead of handling them.
	 */
	private boolean activityStarted;
	private BillingClient billingClient;
	/**
	 * Item kinds with a purchase in flight. A launch adds the kind, while the success, failure and
	 * cancel paths remove it and usually send onPurchaseManagerFinishPurchase once the set is
	 * empty. onActivitySaveInstanceState saves the set and onActivityCreate restores it.
	 */
	private Set<PurchaseItem> purchasingItems;
	/**
	 * Item kind whose billing flow is held back while other subscriptions are being validated.
	 * NONE means no flow is deferred, and the validator callbacks check this value first.
	 */
	private PurchaseItem changingItem;
	/**
	 * Purchase token of the subscription that a plan change replaces. It is set when such a flow
	 * launches. handleBillingResultSuccess queues that old record for forced validation, and the
	 * ending paths clear the token.
	 */
	private String upgradeToken;
	/**
	 * True while a restore runs. The restore handlers check it and do nothing when it is false, so
	 * callbacks that arrive after finishRestore or a cancel have no effect.
	 */
	private boolean restoring;
	/**
	 * A nonempty value makes finishRestore report the restore as failed with this text;
	 * finishRestore then resets it to null.
	 */
	private String restoreErrorMessage;	//!< リストア復元処理のエラー内容
	/**
	 * Billing results received while the activity was stopped. processDelayedResults replays them
	 * and skips purchases whose token is already in items.
	 */
	private List<DelayedResult> delayedResults;
	/**
	 * Validation requests waiting for a run. startVerifyTask moves them all into one
	 * PurchaseTokenValidator run. Requests added while a run is active wait until a validator
	 * callback starts the next run.
	 */
	private List<PurchaseTokenValidator.TokenRequest> subscriptionsToVerify;
	/**
	 * The validator run in progress, or null. Each validator callback compares its validator with
	 * this field and ignores any other instance.
	 */
	private PurchaseTokenValidator verifyTask;
	/**
	 * Details cache keyed by store product id, guarded by lock. The details callbacks fill it, and
	 * launchBillingFlow and formatPrice read it; skuDetailsMap plays the same part on the older
	 * path.
	 */
	private Map<String, ProductDetails> productDetailsMap;
	private Map<String, SkuDetails> skuDetailsMap;
	/**
	 * A Handler made with no arguments binds to the constructing thread's looper. runWhenConnected
	 * posts its 300 ms polling through it while the client is still connecting.
	 */
	private Handler mainHandler;

	public PurchaseManager(Activity activity) {
		this.activity = activity;
		activityStarted = false;
		billingClient = null;
		purchasingItems = new HashSet<>();
		changingItem = PurchaseItem.NONE;
		upgradeToken = null;
		restoring = false;
		restoreErrorMessage = null;
		delayedResults = new ArrayList<>();
		subscriptionsToVerify = new ArrayList<>();
		verifyTask = null;
		productDetailsMap = new HashMap<>();
		skuDetailsMap = new HashMap<>();
		mainHandler = new Handler();
		// Free builds register DefaultPurchaseObserver as a listener from construction, so it
		// receives every event sent to listeners.
		if (ApplicationUtil.isFreeVersion()) {
			addPurchaseObserver(DefaultPurchaseObserver.getInstance());
		}
	}

	/**
	 * Handles the owned-purchase query made after an ITEM_ALREADY_OWNED response. A failed query,
	 * an empty list or an item with no product id fails only this item, and the purchase ends if
	 * nothing else is in flight. Otherwise the purchases for this item go to
	 * handleBillingResultSuccess as if they had just been bought, so the existing purchase is
	 * recorded.
	 */
	private void handlePurchaseQueryResult(BillingResult billingResult, List purchases, PurchaseItem item) {
		String error = null;
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			error = getErrorMessage(billingResult.getResponseCode());
		} else if (purchases.size() <= 0) {
			error = StringResource.getInstance().getText("Purchase_Error_Bad_Response");
		}
		
		String productId = getProductId(item);
		if ((error == null) && (productId == null)) {
			error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
		}
		if ((error != null) && (error.length() > 0)) {
			purchasingItems.remove(item);
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
			}
			// すべてのPurchasing処理が終わったらPurchase終了
			if (purchasingItems.size() == 0) {
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFinishPurchase();
				}
			}
			return;
		}
		
		if (productId == null) {
			DebugLog.logWarning(TAG, "handleBillingResultItemAlreadyOwned: Invalid condition detected.");
			return;
		}
		
		List<Purchase> itemPurchases = new ArrayList<Purchase>();
		for (Iterator iterator = purchases.iterator(); iterator.hasNext(); ) {
			Purchase purchase = (Purchase)iterator.next();
			// Only the first product id of each purchase is compared, so a purchase that holds
			// several products matches by its first entry.
			if (!productId.equals(purchase.getProducts().get(0))) {
				continue;
			}
			itemPurchases.add(purchase);
		}
		handleBillingResultSuccess(itemPurchases);
	}

	/**
	 * Opens PurchaseActivity for a concrete item and passes its numeric code as the PAYMENT_ITEM
	 * extra. The placeholder kinds NONE, DEFAULT and RESTORE, and a null activity, are rejected
	 * with only a log.
	 */
	public static void showPurchasePage(PurchaseItem item, Activity activity) {
		if ((item == null) || (item == PurchaseItem.NONE) || (item == PurchaseItem.DEFAULT) || (item == PurchaseItem.RESTORE)) {
			DebugLog.logWarning(TAG, "showPurchasePage: Parameter item is invalid: " + item);
			return;
		}
		if (activity == null) {
			DebugLog.logWarning(TAG, "showPurchasePage: Parameter activity is null.");
			return;
		}
		Intent intent = new Intent(activity, PurchaseActivity.class);
		intent.putExtra("PAYMENT_ITEM", item.getCode());
		activity.startActivity(intent);
		// The new screen slides in from the bottom while the current one stays still.
		activity.overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_no_animation);
	}

	/**
	 * Maps a store product id back to an item kind; getProductId goes the other way for the three
	 * sellable kinds. Prime ids differ between free and paid builds, so an id from the other build
	 * maps to NONE and is treated as unknown.
	 */
	private PurchaseItem toPaymentItem(String productId) {
		if ("remove.advertisements".equals(productId)) {
			return PurchaseItem.REMOVE_ADVERTISEMENTS;
		}
		if ((!ApplicationUtil.isFreeVersion() && "ibispaint.prime.monthly".equals(productId))
				|| (ApplicationUtil.isFreeVersion() && "ibispaintx.prime.monthly".equals(productId))) {
			return PurchaseItem.PRIME_MONTHLY;
		}
		if ((!ApplicationUtil.isFreeVersion() && "ibispaint.prime.yearly".equals(productId))
				|| (ApplicationUtil.isFreeVersion() && "ibispaintx.prime.yearly".equals(productId))) {
			return PurchaseItem.PRIME_YEARLY;
		}
		return PurchaseItem.NONE;
	}
	
	/**
	 * Reads the current purchases of the item's product type, then passes them to
	 * handlePurchaseQueryResult on the UI thread.
	 */
	private void queryPurchasesForItem(PurchaseItem item) {
		String productType;
		if (item.getType() == PurchaseType.Subscription) {
			productType = BillingClient.ProductType.SUBS;
		} else {
			productType = BillingClient.ProductType.INAPP;
		}
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
		billingClient.queryPurchasesAsync(params, (result, list) -> activity.runOnUiThread(() -> handlePurchaseQueryResult(result, list, item)));
	}

	/**
	 * Failure path of the first connection made by start. Setting billingClient to null makes
	 * canMakePurchases false, and the start methods then report billing as unavailable.
	 */
	private void onBillingStartFailed() {
		DebugLog.logError(TAG, "start: Failed to start BillingClient.");
		billingClient = null;
	}
	
	/**
	 * Runs after pending acknowledgements at connect time. A recreated activity rechecks only
	 * subscriptions past their expiry, and a fresh IbisPaintActivity rechecks every auto-renewing
	 * one. Any other activity skips the check.
	 */
	private void recheckSubscriptions() {
		if (restoredFromBundle) {
			checkSubscriptions(true);
		} else if (activity instanceof IbisPaintActivity) {
			checkSubscriptions(false);
		}
	}
	
	/**
	 * Fetches store details for purchase records so their price and currency can be filled in
	 * before completePurchasedItem runs. It returns true once the query is scheduled. It returns
	 * false with error text for bad parameters, a type mismatch or a missing client, and false
	 * with no text when no record has a product id. purchaseCancel marks failures that listeners
	 * must hear about, restoring sends failures to the restore, and finishRestore lets an INAPP
	 * restore stage go on to SUBS.
	 */
	private boolean startPurchaseFlow(List<PurchaseItem2> purchaseItems, String productType, boolean purchaseCancel, boolean restoring, boolean finishRestore, StringBuilder error) {
		if ((purchaseItems == null) || (purchaseItems.size() <= 0) || (productType == null) || (productType.length() <= 0) || (error == null)) {
			if (error != null) {
				error.append(StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter"));
			}
			return false;
		}
		List<String> productIds = new ArrayList<String>(purchaseItems.size());
		List<PurchaseItem2> localPurchaseItems = new ArrayList<PurchaseItem2>(purchaseItems.size());
		PurchaseType type = PurchaseType.None;
		for (PurchaseItem2 purchase : purchaseItems) {
			String productId = getProductId(purchase.getItem());
			if (productId != null) {
				// A subscription record in an INAPP batch, or a non-subscription record in a SUBS
				// batch, aborts the whole batch with an invalid-parameter error.
				if ((BillingClient.ProductType.INAPP.equals(productType) && (purchase.getType() == PurchaseType.Subscription)) || (BillingClient.ProductType.SUBS.equals(productType) && (purchase.getType() != PurchaseType.Subscription))) {
					DebugLog.logWarning(TAG, "startGetPurchasedItemInfo: ProductType is wrong.");
					error.append(StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter"));
					return false;
				} else {
					type = purchase.getType();
				}
				productIds.add(productId);
			} else {
				DebugLog.logWarning(TAG, "startGetPurchasedItemInfo: Unknown payment item: " + purchase.getItem());
				// An unknown item aborts only a flow with purchaseCancel set; restores and resumed
				// records skip it and go on.
				if (purchaseCancel) {
					error.append(StringResource.getInstance().getText("Purchase_Error_No_Product_Id"));
					return false;
				}
				continue;
			}
			// The record built here, not the caller's record, is the one that later gets its price
			// and is completed in the details callback.
			localPurchaseItems.add(new PurchaseItem2(purchase));
		}
		// No known product: return false with no error text, which callers treat as nothing having
		// started rather than as a failure.
		if (productIds.size() == 0) {
			return false;
		}
		
		if (billingClient == null) {
			DebugLog.logError(TAG, "startGetPurchasedItemInfo: In-app billing service is unavailable or BillingClient class is null.");
			error.append(StringResource.getInstance().getText("Purchase_Error_In_App_Purchase"));
			return false;
		}

		// The store query type follows the last record's type, which the check above has made
		// agree with productType.
		final String finalProductType = type != PurchaseType.Subscription ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
		runWhenConnected(
			() -> querySubscriptionDetails(productIds, finalProductType, restoring, purchaseCancel, localPurchaseItems, productType, finishRestore),
			() -> handleDetailsUnconnected(restoring, purchaseCancel));
		return true;
	}
	
	/**
	 * Store product ids for the sellable kinds; the prime ids depend on
	 * ApplicationUtil.isFreeVersion. Every other kind gives null, which callers report as
	 * Purchase_Error_No_Product_Id.
	 */
	private String getProductId(PurchaseItem item) {
		switch (item) {
		case REMOVE_ADVERTISEMENTS:
			return "remove.advertisements";
		case PRIME_MONTHLY:
			if (ApplicationUtil.isFreeVersion()) {
				return "ibispaintx.prime.monthly";
			} else {
				return "ibispaint.prime.monthly";
			}
		case PRIME_YEARLY:
			if (ApplicationUtil.isFreeVersion()) {
				return "ibispaintx.prime.yearly";
			} else {
				return "ibispaint.prime.yearly";
			}
		default:
			return null;
		}
	}

	/**
	 * Runs after start's first successful connection. It picks the details API, replays queued
	 * results and resumes unfinished records, then reports lapsed prime items. Pending purchases
	 * are then acknowledged one by one, and recheckSubscriptions runs at the end of that chain.
	 */
	private void onBillingConnected() {
		// useV2Api becomes true only when the client reports the queried feature as supported;
		// otherwise the SkuDetails path stays in use.
		if (billingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {
			useV2Api = true;
		}

		if (delayedResults.size() > 0) {
			processDelayedResults();
		}
		updatePrimeState(true);
		processPendingPurchases(this::recheckSubscriptions);
	}

	/**
	 * Price data shared by both details APIs. When nothing is found the amount stays 0 micros and
	 * the strings stay null.
	 */
	private static class PriceInfo {
		Long priceAmountMicros = 0L;
		String formattedPrice = null;
		String currencyCode = null;
	}

	/**
	 * In-app products use their one-time offer. Subscriptions use the first non-zero pricing phase
	 * of the first offer, which skips a free trial phase; for example phases of 0 and 480000000
	 * micros give 480000000. Other product types, or phases that are all zero, leave the defaults.
	 */
	private static PriceInfo toPriceInfoFromProduct(ProductDetails productDetails) {
		PriceInfo info = new PriceInfo();
		switch (productDetails.getProductType()) {
		case BillingClient.ProductType.INAPP:
			{
				ProductDetails.OneTimePurchaseOfferDetails oneTime = productDetails.getOneTimePurchaseOfferDetails();
				if (oneTime != null) {
					info.priceAmountMicros = oneTime.getPriceAmountMicros();
					info.formattedPrice = oneTime.getFormattedPrice();
					info.currencyCode = oneTime.getPriceCurrencyCode();
				}
			}
			break;
		case BillingClient.ProductType.SUBS:
			{
				List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
				if (offers != null) {
					// 無料期間ではない最初の価格を用いる
					for (ProductDetails.PricingPhase pricingPhase : offers.get(0).getPricingPhases().getPricingPhaseList()) {
						if (pricingPhase.getPriceAmountMicros() != 0L) {
							info.priceAmountMicros = pricingPhase.getPriceAmountMicros();
							info.formattedPrice = pricingPhase.getFormattedPrice();
							info.currencyCode = pricingPhase.getPriceCurrencyCode();
							break;
						}
					}
				}
			}
			break;
		}
		return info;
	}
	
	/**
	 * Connection failure during a price lookup; only the information-failure event is sent, since
	 * no purchase is in flight.
	 */
	private void onDetailsUnconnected(PurchaseItem item) {
		DebugLog.logError(TAG, "startGetPaymentItemInformation: billingClient is unconnected.");
		String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
		}
	}

	/**
	 * Runs one restore stage for a product type: INAPP first, then SUBS, started from the end of
	 * the INAPP stage. A missing client or a failed connection ends the restore with the in-app
	 * purchase error.
	 */
	private void queryRestorablePurchases(String productType) {
		if (!restoring) {
			DebugLog.logWarning(TAG, "startRestoreInAppPurchases: Not restoring now.");
			return;
		}
		
		if (billingClient == null) {
			DebugLog.logError(TAG, "startRestoreInAppPurchases: BillingClient class is null.");
			restoreErrorMessage = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
			finishRestore();
			return;
		}

		Runnable canceled = this::handleRestoreCanceled2;
		runWhenConnected(
			() -> queryRestoreSubscriptions(productType, canceled),
			canceled);
	}
	
	private static PriceInfo toPriceInfoFromSku(SkuDetails details) {
		PriceInfo info = new PriceInfo();
		info.priceAmountMicros = details.getPriceAmountMicros();
		info.formattedPrice = details.getPrice();
		info.currencyCode = details.getPriceCurrencyCode();
		return info;
	}

	/**
	 * ProductDetails answer for startGetPaymentItemInformation. On success the details are cached
	 * for launchBillingFlow and formatPrice. Listeners get the title, description, formatted price
	 * and the price in currency units: micros divided by 1E06, so 480000000 becomes 480.0.
	 */
	private void handleProductDetailsResult(BillingResult billingResult, PurchaseItem item, String productId, List skuDetails) {
		int responseCode = billingResult.getResponseCode();
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			String error = getErrorMessage(responseCode);
			DebugLog.logError(TAG, "startGetPaymentItemInformation: Failed to get details of payment item: " + item.name() + ", productId=" + productId + ", responseCode=" + responseCode + ", error=" + error);
			if (error == null) {
				error = StringResource.getInstance().getText("Purchase_Error_Unknown_Error");
			}
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
			}
			return;
		}
		
		ProductDetails details = null;
		for (Iterator iterator = skuDetails.iterator(); iterator.hasNext(); ) {
			ProductDetails detail = (ProductDetails)iterator.next();
			if (productId.equals(detail.getProductId())) {
				details = detail;
				break;
			}
		}
		if (details == null) {
			DebugLog.logError(TAG, "startGetPaymentItemInformation: Failed to get details of payment item: " + item.name() + ", productId=" + productId);
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
			}
			return;
		}
		
		try {
			lock.lock();
			productDetailsMap.put(productId, details);
		} finally {
			lock.unlock();
		}
		
		PriceInfo priceInfo = toPriceInfoFromProduct(details);
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerSuccessGetPaymentItemInformation(item, details.getTitle(), details.getDescription(), priceInfo.formattedPrice, (float)(priceInfo.priceAmountMicros.longValue() / 1E06));
		}
	}

	/**
	 * Fails each in-flight item with the text for the response code, clears purchasingItems and
	 * ends the purchase. With nothing in flight only upgradeToken is cleared, so a background
	 * error stays silent.
	 */
	private void handleBillingError(int responseCode) {
		DebugLog.logError(TAG, "handleBillingResultError: Billing flow was failed. responseCode=" + responseCode);
		
		upgradeToken = null;
		if (purchasingItems.size() <= 0) {
			return;
		}

		String errorMessage = getErrorMessage(responseCode);
		for (PurchaseItem item : purchasingItems) {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, errorMessage);
			}
		}
		purchasingItems.clear();
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFinishPurchase();
		}
	}
	
	/**
	 * Starts one validator run over a snapshot of the queued requests. The queue is cleared first
	 * so new requests can collect for the next run. It returns without doing anything when the
	 * queue is empty or a run is active; onValidated, onValidationFailed and onValidationCancelled
	 * restart it.
	 */
	private void startVerifyTask() {
		if (subscriptionsToVerify.size() == 0) {
			return;
		}
		if (verifyTask != null) {
			return;
		}
		
		List<PurchaseTokenValidator.TokenRequest> local = new ArrayList<>(subscriptionsToVerify);
		subscriptionsToVerify.clear();
		verifyTask = new PurchaseTokenValidator();
		verifyTask.setListener(this);
		verifyTask.execute(local.toArray(new PurchaseTokenValidator.TokenRequest[0]));
	}

	/**
	 * Handles ITEM_ALREADY_OWNED by reading the owned purchases again so the existing purchase is
	 * recorded. A null item means the response came through onPurchasesUpdated; the first
	 * in-flight item in set order is then used, and nothing happens when none is in flight.
	 */
	private void retryPurchaseFlow(PurchaseItem item) {
		upgradeToken = null;

		if (item == null) {
			if (purchasingItems.size() <= 0) {
				return;
			}
			item = purchasingItems.toArray(new PurchaseItem[0])[0];
		}
		final PurchaseItem finalItem = item;
		runWhenConnected(
			() -> queryPurchasesForItem(finalItem),
			() -> handleAlreadyOwnedUnconnected(finalItem));
	}

	/**
	 * SkuDetails version of handleProductDetailsResult. A null list is treated as no matching
	 * details, and the price comes straight from the SkuDetails fields.
	 */
	private void handleSkuDetailsResult(BillingResult billingResult, PurchaseItem item, String productId, List skuDetails) {
		int responseCode = billingResult.getResponseCode();
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			String error = getErrorMessage(responseCode);
			DebugLog.logError(TAG, "startGetPaymentItemInformation: Failed to get details of payment item: " + item.name() + ", productId=" + productId + ", responseCode=" + responseCode + ", error=" + error);
			if (error == null) {
				error = StringResource.getInstance().getText("Purchase_Error_Unknown_Error");
			}
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
			}
			return;
		}
		
		SkuDetails details = null;
		if (skuDetails != null) {
			for (Iterator iterator = skuDetails.iterator(); iterator.hasNext(); ) {
				SkuDetails detail = (SkuDetails)iterator.next();
				if (productId.equals(detail.getSku())) {
					details = detail;
					break;
				}
			}
		}
		if (details == null) {
			DebugLog.logError(TAG, "startGetPaymentItemInformation: Failed to get details of payment item: " + item.name() + ", productId=" + productId);
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
			}
			return;
		}
		
		try {
			lock.lock();
			skuDetailsMap.put(productId, details);
		} finally {
			lock.unlock();
		}

		PriceInfo priceInfo = toPriceInfoFromSku(details);
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerSuccessGetPaymentItemInformation(item, details.getTitle(), details.getDescription(), priceInfo.formattedPrice, (float)(priceInfo.priceAmountMicros.longValue() / 1E06));
		}
	}
	
	/**
	 * 購入処理のリザルト受け取り
	 */
	private void handleBillingResultSuccess(List<Purchase> purchases) {
		// Handles purchases reported as OK. Each one is mapped to an item kind, signature-checked,
		// built into a record and merged by handlePurchaseItem. The records are then split into
		// INAPP and SUBS batches, and startPurchaseFlow fetches store details for each batch. A
		// null list fails every in-flight item with a bad-response error and ends the purchase.
		if (purchases == null) {
			DebugLog.logError(TAG, "handleBillingResultSuccess: The purchase information is null.");
			
			upgradeToken = null;
			String error = StringResource.getInstance().getText("Purchase_Error_Bad_Response");
			for (PurchaseItem item : purchasingItems) {
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
				}
			}
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFinishPurchase();
			}
			purchasingItems.clear();
			return;
		}
		
		// True when a user-started purchase is in flight. Only then are failures and the final
		// finish reported, so results handled in the background stay silent.
		boolean purchaseStarted = purchasingItems.size() > 0;
		boolean started = false;
		List<PurchaseItem2> inAppPurchases = new ArrayList<>(purchases.size());
		List<PurchaseItem2> subscriptionPurchases = new ArrayList<>(purchases.size());
		int unknownProducts = 0;
		
		for (Purchase purchase : purchases) {
			// アイテム名を確認
			PurchaseItem itemToPurchase = toPaymentItem(purchase.getProducts().get(0));
			if (itemToPurchase == PurchaseItem.NONE) {
				DebugLog.logWarning(TAG, "handleBillingResultSuccess: Unknown product: " + purchase.getProducts().get(0));
				++unknownProducts;
				continue;
			}
			
			// 課金／復元アイテムの署名検証
			if (!verifySignature(purchase)) {
				DebugLog.logError(TAG, "handleBillingResultSuccess: Failed to verity the purchase information.");
				String error = StringResource.getInstance().getText("Purchase_Error_Verification_Failed");
				if (purchasingItems.contains(itemToPurchase)) {
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerFailPurchasePaymentItem(itemToPurchase, error);
					}
					purchasingItems.remove(itemToPurchase);
				}
				continue;
			}
			
			PurchaseItem2 purchaseItem = createPurchaseItem(itemToPurchase, purchase);
			if (purchaseItem == null) {
				DebugLog.logError(TAG, "handleBillingResultSuccess: Failed to create PurchaseItem class.");
				String error = StringResource.getInstance().getText("Purchase_Error_Unknown_Purchase_Response");
				if (purchasingItems.contains(itemToPurchase)) {
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerFailPurchasePaymentItem(itemToPurchase, error);
					}
					purchasingItems.remove(itemToPurchase);
				}
				continue;
			}
			
			// handlePurchaseItem returns true when a stored subscription has turned auto-renewing
			// again; such a record is marked so its validation is forced.
			boolean handled = handlePurchaseItem(purchaseItem);
			if (itemToPurchase.getType() == PurchaseType.Subscription) {
				if (handled) {
					purchaseItem.setForceUpdate(true);
				}
				subscriptionPurchases.add(purchaseItem);
				continue;
			}
			inAppPurchases.add(purchaseItem);
		}
		
		// Counts are compared, not items. With 1 item in flight and 1 purchase of an unknown
		// product, the in-flight item fails with a no-product-id error.
		if ((unknownProducts > 0) && (purchasingItems.size() == unknownProducts)) {
			upgradeToken = null;
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseItem item : purchasingItems) {
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
				}
			}
			purchasingItems.clear();
		}
		
		// No usable purchase is left, and no later callback will arrive, so a started purchase
		// ends here.
		if ((inAppPurchases.size() <= 0) && (subscriptionPurchases.size() <= 0)) {
			upgradeToken = null;
			if (purchaseStarted) {
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFinishPurchase();
				}
			}
			return;
		}
		
		if (inAppPurchases.size() > 0) {
			StringBuilder error = new StringBuilder();
			// INAPP batch. When its details query cannot start and a purchase is in flight, each
			// item in the batch fails with the collected text.
			started = startPurchaseFlow(inAppPurchases, BillingClient.ProductType.INAPP, purchaseStarted, false, false, error);
			if ((error.length() > 0) && purchaseStarted) {
				for (PurchaseItem2 purchaseItem : inAppPurchases) {
					purchasingItems.remove(purchaseItem.getItem());
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerFailPurchasePaymentItem(purchaseItem.getItem(), error.toString());
					}
				}
			}
		}
		if (subscriptionPurchases.size() > 0) {
			// プラン変更前のサブスクリプションも検証対象にする
			if (upgradeToken != null) {
				PurchaseItem2 purchaseItem = null;
				try {
					lock.lock();
					purchaseItem = items.get(upgradeToken);
				} finally {
					lock.unlock();
					upgradeToken = null;
				}
				if (purchaseItem != null) {
					PurchaseTokenValidator.TokenRequest request = new PurchaseTokenValidator.TokenRequest();
					request.item = purchaseItem.getItem();
					request.token = purchaseItem.getData();
					request.force = true;
					subscriptionsToVerify.add(request);
				}
			}
			StringBuilder error = new StringBuilder();
			// started becomes true if either batch scheduled a details query, whose callback will
			// then end the purchase.
			started |= startPurchaseFlow(subscriptionPurchases, BillingClient.ProductType.SUBS, purchaseStarted, false, false, error);
			if ((error.length() > 0) && purchaseStarted) {
				for (PurchaseItem2 purchaseItem : subscriptionPurchases) {
					purchasingItems.remove(purchaseItem.getItem());
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerFailPurchasePaymentItem(purchaseItem.getItem(), error.toString());
					}
				}
			}
		}
		
		upgradeToken = null;
		// Neither batch started a query, so nothing else would send the finish event for a
		// purchase the user started.
		if (!started && purchaseStarted) {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFinishPurchase();
			}
		}
	}
	
	/**
	 * Copies the price (micros divided by 1E06) and the currency from store details into a record
	 * and marks its price as set; resumeUnfinishedPurchases later sends such records straight to
	 * validation. It returns false for null inputs, or for a subscription record whose details are
	 * not SUBS. The error goes to the restore, or to listeners when purchaseCancel is set.
	 */
	private boolean updatePurchaseItem(PurchaseItem2 purchaseItem, PriceInfo priceInfo, String productType, boolean purchaseCancel, boolean restoring) {
		if ((purchaseItem == null) || (priceInfo == null)) {
			DebugLog.logError(TAG, "updatePurchaseItem: Parameter(s) is/are null.");
			String error = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
			if (restoring) {
				restoreErrorMessage = error;
			} else if (purchaseCancel) {
				PurchaseItem item = PurchaseItem.NONE;
				if (purchaseItem != null) {
					item = purchaseItem.getItem();
					purchasingItems.remove(item);
				}
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
				}
			}
			return false;
		}
		
		purchaseItem.setPrice(priceInfo.priceAmountMicros.longValue() / 1E06);
		purchaseItem.setCurrency(priceInfo.currencyCode);

		purchaseItem.setSetPrice(true);
		
		// サブスクリプションの確認
		if (purchaseItem.getType() == PurchaseType.Subscription) {
			if (!BillingClient.ProductType.SUBS.equals(productType)) {
				DebugLog.logError(TAG, "updatePurchaseItem: ProductDetails is not subscription.");
				String error = StringResource.getInstance().getText("Purchase_Error_Bad_Response");
				if (restoring) {
					restoreErrorMessage = error;
				} else if (purchaseCancel) {
					purchasingItems.remove(purchaseItem.getItem());
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerFailPurchasePaymentItem(purchaseItem.getItem(), error);
					}
				}
				return false;
			}
		}
		
		return true;
	}

	/**
	 * 購入処理キャンセル用のリザルト
	 */
	private void handlePurchaseCanceled() {
		// Reports a cancel for each in-flight item and ends the purchase. With nothing in flight
		// only upgradeToken is cleared.
		upgradeToken = null;
		if (purchasingItems.size() <= 0) {
			return;
		}
		for (PurchaseItem item : purchasingItems) {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerCancelPurchasePaymentItem(item);
			}
		}
		purchasingItems.clear();
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFinishPurchase();
		}
	}
	
	/**
	 * Queries one product's details on the path chosen in onBillingConnected. Both answers come
	 * back on the UI thread to the matching handler.
	 */
	private void queryProductDetails(PurchaseItem item, String productId) {
		String type;
		if (item.getType() == PurchaseType.Subscription) {
			type = BillingClient.ProductType.SUBS;
		} else {
			type = BillingClient.ProductType.INAPP;
		}
		
		if (useV2Api) {
			List<QueryProductDetailsParams.Product> productList = new ArrayList<>(1);
			productList.add(
				QueryProductDetailsParams.Product.newBuilder()
				.setProductId(productId)
				.setProductType(type)
				.build());
			QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();
			billingClient.queryProductDetailsAsync(params, (result, list) -> activity.runOnUiThread(() -> handleProductDetailsResult(result, item, productId, list)));
		} else {
			List<String> productIds = Collections.singletonList(productId);
			SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(productIds)
				.setType(type)
				.build();
			billingClient.querySkuDetailsAsync(params, (result, list) -> activity.runOnUiThread(() -> handleSkuDetailsResult(result, item, productId, list)));
		}
	}
	
	/**
	 * Rebuilds ownedItems from the active records and tells CrashReporter whether anything is
	 * owned. The report sits in finally, so it runs while the lock is still held.
	 */
	private void updateOwnedItems() {
		try {
			lock.lock();
			
			ownedItems.clear();
			for (String key : items.keySet()) {
				PurchaseItem2 item = items.get(key);
				if (PurchaseUtil.isActive(item)) {
					ownedItems.add(item.getItem());
				}
			}
		} finally {
			CrashReporter.setBoolean("is-purchased", (ownedItems.size() <= 0) ? false : true);
			lock.unlock();
		}
	}
	
	/**
	 * 遅延処理されている購入結果を処理する。
	 */
	private void processDelayedResults() {
		// Replays queued billing results through handleResponseCode. Purchases whose token is
		// already in items are dropped, and a result with nothing left is skipped. A queued cancel
		// or error with a null list is therefore discarded. Without a client the queue is kept for
		// a later call; otherwise it is cleared.
		if (delayedResults.size() <= 0) {
			return;
		}
		if (billingClient == null) {
			DebugLog.logWarning(TAG, "handleDelayedPurchaseResult: In-app billing service is unavailable.");
			return;
		}
		
		Set<String> knownTokens = null;
		try {
			lock.lock();

			// The token snapshot is taken under the lock, so the replay below, which changes
			// items, never iterates the live key set.
			knownTokens = new HashSet<String>(items.size());
			knownTokens.addAll(items.keySet());
		} finally {
			lock.unlock();
		}

		for (DelayedResult result : delayedResults) {
			List<Purchase> purchases = result.getPurchases();
			List<Purchase> newPurchases;
			if (purchases != null) {
				newPurchases = new ArrayList<Purchase>(purchases.size());
				for (Purchase purchase : purchases) {
					if (knownTokens.contains(purchase.getPurchaseToken())) {
						continue;
					}
					newPurchases.add(purchase);
				}
			} else {
				newPurchases = null;
			}
			if ((newPurchases == null) || (newPurchases.size() <= 0)) {
				continue;
			}
			
			handleResponseCode(result.getResponseCode(), newPurchases);
		}
		delayedResults.clear();
	}
	
	/**
	 * Connection failure while fetching details for records: the error goes to the restore if one
	 * runs, otherwise to the user purchase when purchaseCancel is set.
	 */
	private void handleDetailsUnconnected(boolean restoring, boolean purchaseCancel) {
		DebugLog.logError(TAG, "startGetPurchasedItemInfo: billingClient is unconnected. ");
		if (restoring) {
			handleRestoreFailure(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
		} else if (purchaseCancel) {
			handleBillingError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
		}
	}
	
	/**
	 * Checks the purchase's original JSON against its Base64 signature using SHA1withRSA. The
	 * public key is Base64 X.509 data from PurchaseUtil.getLicenseKey. Any crypto exception counts
	 * as a failed check and is logged.
	 */
	private boolean verifySignature(Purchase purchase) {
		if (purchase == null) {
			return false;
		}

		// 購入成功したアイテムが、テスト用の場合は購入の署名確認を行わない
		if (!ApplicationUtil.isVerifyPurchased() && purchase.getProducts().get(0).startsWith("android.test.")) {
			DebugLog.logInfo(TAG, "This item is for test response: " + purchase.getProducts().get(0));
			return true;
		}
		
		try {
			byte[] decodedKey = Base64.decode(PurchaseUtil.getLicenseKey(), Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			signature.update(purchase.getOriginalJson().getBytes());
			if (!signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT))) {
				DebugLog.logError(TAG, "Failed to verify the signature.");
				return false;
			}

			return true;
		} catch (NoSuchAlgorithmException e) {
			DebugLog.logErrorThrowable(TAG, "Failed to get KeyFactory or Signature.", e);
			return false;
		} catch (InvalidKeySpecException e) {
			DebugLog.logErrorThrowable(TAG, "Invalid key specification.", e);
			return false;
		} catch (InvalidKeyException e) {
			DebugLog.logErrorThrowable(TAG, "Invalid key.", e);
			return false;
		} catch (SignatureException e) {
			DebugLog.logErrorThrowable(TAG, "Signature error.", e);
			return false;
		}
	}
	
	/**
	 * Final step once a record has its price. In-app records are marked Purchased and merged
	 * directly. Subscriptions are merged and then queued for server validation, which is forced
	 * when handlePurchaseItem reports resumed renewal or the record already asked for it.
	 */
	private void completePurchasedItem(PurchaseItem2 item) {
		if (item == null) {
			DebugLog.logError(TAG, "handleFinishGetPurchasedItemInfo: Parameter(s) is/are null.");
			return;
		}
		
		if (item.getType() != PurchaseType.Subscription) {
			item.setState(PurchaseState.Purchased);
			handlePurchaseItem(item);
		} else {
			boolean validateOnHold = handlePurchaseItem(item);
			if (validateOnHold) {
				item.setForceUpdate(true);
			}
			PurchaseTokenValidator.TokenRequest request = new PurchaseTokenValidator.TokenRequest();
			request.item = item.getItem();
			request.token = item.getData();
			request.force = item.isForceUpdate();
			subscriptionsToVerify.add(request);
		}
	}
	
	/**
	 * ProductDetails answer for startPurchaseFlow. Each record with details gets its price and is
	 * completed; records without details are only logged. Then the flow continues: an INAPP
	 * restore stage moves to SUBS when finishRestore is set, and a SUBS restore stage validates or
	 * finishes. A user purchase validates or ends.
	 */
	private void handlePurchasedItemsResult(BillingResult billingResult, boolean restoring, boolean purchaseCancel, List productDetails, List purchasedItems, String productType, boolean finishRestore) {
		int responseCode = billingResult.getResponseCode();
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			DebugLog.logError(TAG, "startGetPurchasedItemInfo: Failed to get details of purchased item. responseCode=" + responseCode);
			if (restoring) {
				handleRestoreFailure(responseCode);
			} else if (purchaseCancel) {
				handleBillingError(responseCode);
			}
			return;
		}
		// Indexed by the item kind's int code, so a later details entry for the same kind replaces
		// an earlier one, and unknown products are left out.
		SparseArray<ProductDetails> productDetailsSparseArray = new SparseArray<>(productDetails.size());
		for (Iterator iterator = productDetails.iterator(); iterator.hasNext(); ) {
			ProductDetails details = (ProductDetails)iterator.next();
			PurchaseItem item = toPaymentItem(details.getProductId());
			if (item == PurchaseItem.NONE) continue;
			productDetailsSparseArray.put(item.getCode(), details);
		}
		for (Iterator iterator = purchasedItems.iterator(); iterator.hasNext(); ) {
			PurchaseItem2 purchasedItem = (PurchaseItem2)iterator.next();
			ProductDetails details = productDetailsSparseArray.get(purchasedItem.getItem().getCode());
			if (details != null) {
				if (updatePurchaseItem(purchasedItem, toPriceInfoFromProduct(details), details.getProductType(), purchaseCancel, restoring)) {
					completePurchasedItem(purchasedItem);
				} else {
					DebugLog.logError(TAG, "startGetPurchasedItemInfo: Failed to update PurchaseItem from ProductDetails: " + purchasedItem.getItem().name());
				}
				continue;
			}
			DebugLog.logWarning(TAG, "startGetPurchasedItemInfo: There are no details for item: " + purchasedItem.getItem().name());
		}
		
		if (restoring) {
			if (BillingClient.ProductType.INAPP.equals(productType)) {
				if (finishRestore) {
					queryRestorablePurchases(BillingClient.ProductType.SUBS);
				}
			} else {
				if (subscriptionsToVerify.size() > 0) {
					startVerifyTask();
				} else {
					finishRestore();
				}
			}
		} else if (purchaseCancel) {
			if (subscriptionsToVerify.size() > 0) {
				startVerifyTask();
			} else {
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFinishPurchase();
				}
			}
		}
	}
	
	/**
	 * Decides which stored subscriptions need server validation. Purchased auto-renewing ones are
	 * queued unless they were already sent and are still within the verify span after their last
	 * expiry. With checkTimeLimit set, only those already past expiry are considered. Recently
	 * verified ones, and non-renewing ones still in term, are collected as active and compared
	 * with the store by validateSubscriptions.
	 */
	private void checkSubscriptions(boolean checkTimeLimit) {
		Set<String> activeSubscriptions = new HashSet<>();
		try {
			lock.lock();
			for (String key : items.keySet()) {
				PurchaseItem2 item = items.get(key);
				if (item == null) {
					continue;
				}
				
				if ((item.getType() == PurchaseType.Subscription) && (item.getState() == PurchaseState.Purchased) && item.isAutoRenewal()
						&& (!checkTimeLimit || (System.currentTimeMillis() > item.getLastExpireDate()))) {
					long verifySpan;
					if (item.isTest()) {
						// The spans are 15 minutes (900000 ms) for test purchases and 92 days
						// (7948800000 ms) otherwise. The L suffix keeps the 92-day product in
						// long, because it exceeds the int range.
						verifySpan = 15 * 60 * 1000;
					} else {
						verifySpan = 92 * 24 * 60 * 60 * 1000L;
					}

					// Example: a record last expiring at time T and already sent is treated as
					// active until T plus 92 days and is not revalidated before then.
					if (item.isSentData() && ((item.getLastExpireDate() + verifySpan) > System.currentTimeMillis())) {
						activeSubscriptions.add(key);
						continue;
					}
					PurchaseTokenValidator.TokenRequest request = new PurchaseTokenValidator.TokenRequest();
					request.item = item.getItem();
					request.token = key;
					request.force = item.isForceUpdate();
					subscriptionsToVerify.add(request);
					continue;
				}
				if ((item.getType() == PurchaseType.Subscription) && !item.isAutoRenewal() && (System.currentTimeMillis() <= item.getLastExpireDate())) {
					activeSubscriptions.add(key);
				}
			}
		} finally {
			lock.unlock();
		}
		
		// A null failure action means a failed connection just skips the store comparison;
		// requests queued above wait for the next startVerifyTask call.
		runWhenConnected(
			() -> queryExpiredSubscriptions(activeSubscriptions),
			null);
	}

	/**
	 * Completes a newly added record. An inactive record, or an expired subscription, fails with a
	 * verification error. Otherwise the record is stored by token, its prime days are updated and
	 * it is saved. It is acknowledged if needed, ownedItems is refreshed, success is reported, and
	 * subscriptions also show the prime start dialog.
	 */
	private void handlePurchaseFinished(PurchaseItem2 purchaseItem) {
		if (purchaseItem == null) {
			DebugLog.logError(TAG, "handleFinishPurchaseItem: Parameter item cannot be a null.");
			return;
		}
		
		if (!PurchaseUtil.isActive(purchaseItem) || ((purchaseItem.getType() == PurchaseType.Subscription) && PurchaseUtil.isSubscriptionExpired(purchaseItem))) {
			purchasingItems.remove(purchaseItem.getItem());
			String error = StringResource.getInstance().getText("Purchase_Error_Verification_Failed");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(purchaseItem.getItem(), error);
			}
			return;
		}

		lock.lock();
		purchasingItems.remove(purchaseItem.getItem());
		items.put(purchaseItem.getData(), purchaseItem);
		lock.unlock();

		PurchaseUtil.updatePrimeRemainingDays(purchaseItem, false);
		savePurchases();
		
		if (!purchaseItem.isAcknowledged()) {
			acknowledgePurchaseIfNeeded(purchaseItem, null);
		}
		
		updateOwnedItems();

		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerSuccessPurchasePaymentItem(purchaseItem);
		}
		
		// プライム開始ダイアログの表示
		if (purchaseItem.getType() == PurchaseType.Subscription) {
			showPrimeFinishDialog(purchaseItem);
		}
	}
	
	/**
	 * Resumes the deferred billing flow after other subscriptions were validated. Stored
	 * subscriptions are scanned in map order. The first active subscription of another kind
	 * becomes the one to replace. An inactive but auto-renewing one of another kind fails the plan
	 * change. An active record of the requested kind is reported as already purchased. Otherwise
	 * the flow launches.
	 */
	private void finishPurchasingValidation() {
		if (changingItem == PurchaseItem.NONE) {
			return;
		}
		
		PurchaseItem2 purchaseItem = null;
		try {
			lock.lock();
			
			for (String sku : items.keySet()) {
				PurchaseItem2 item = items.get(sku);
				if (item == null) {
					continue;
				}
				if (item.getType() != PurchaseType.Subscription) {
					continue;
				}
				
				if (item.getItem() != changingItem) {
					if (PurchaseUtil.isActive(item)) {
						DebugLog.logInfo(TAG, "handleFinishPurchasingValidation: Other subscription is available.");
						purchaseItem = item;
						break;
					}
					if (item.isAutoRenewal()) {
						DebugLog.logError(TAG, "handleFinishPurchasingValidation: Other subscription is on hold or paused.");
						String error = StringResource.getInstance().getText("Purchase_Error_Fail_Plan_Change");
						for (PurchaseManagerListener observer : listeners) {
							observer.onPurchaseManagerFailPurchasePaymentItem(changingItem, error);
							observer.onPurchaseManagerFinishPurchase();
						}
						changingItem = PurchaseItem.NONE;
						return;
					}
					continue;
				}
				
				if (PurchaseUtil.isActive(item)) {
					DebugLog.logWarning(TAG, "handleFinishPurchasingValidation: Already purchased item: " + changingItem.name());
					changingItem = PurchaseItem.NONE;
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerNotifyAlreadyPurchasedPaymentItem(item);
						observer.onPurchaseManagerFinishPurchase();
					}
					return;
				}
			}
		} finally {
			lock.unlock();
		}
		launchBillingFlow(changingItem, purchaseItem);
		changingItem = PurchaseItem.NONE;
	}
	
	/**
	 * SkuDetails version of handlePurchasedItemsResult, where transaction plays the part of
	 * purchaseCancel. A null details list is treated as a failed query.
	 */
	private void handlePurchasedSkuResult(BillingResult billingResult, List productDetails, boolean restoring, boolean transaction, List purchasedItems, String productType, boolean finishRestore) {
		int responseCode = billingResult.getResponseCode();
		if ((responseCode != BillingClient.BillingResponseCode.OK) || (productDetails == null)) {
			DebugLog.logError(TAG, "startGetPurchasedItemInfo: Failed to get details of purchased item. responseCode=" + responseCode);
			if (restoring) {
				handleRestoreFailure(responseCode);
			} else if (transaction) {
				handleBillingError(responseCode);
			}
			return;
		}
		
		SparseArray<SkuDetails> productDetailsSparseArray = new SparseArray<>(productDetails.size());
		for (Iterator iterator = productDetails.iterator(); iterator.hasNext(); ) {
			SkuDetails detail = (SkuDetails)iterator.next();
			PurchaseItem item = toPaymentItem(detail.getSku());
			if (item == PurchaseItem.NONE) continue;
			productDetailsSparseArray.put(item.getCode(), detail);
		}
		for (Iterator iterator = purchasedItems.iterator(); iterator.hasNext(); ) {
			PurchaseItem2 purchasedItem = (PurchaseItem2)iterator.next();
			SkuDetails detail = productDetailsSparseArray.get(purchasedItem.getItem().getCode());
			if (detail != null) {
				if (updatePurchaseItem(purchasedItem, toPriceInfoFromSku(detail), detail.getType(), transaction, restoring)) {
					completePurchasedItem(purchasedItem);
				} else {
					DebugLog.logError(TAG, "startGetPurchasedItemInfo: Failed to update PurchaseItem from ProductDetails: " + purchasedItem.getItem().name());
				}
				continue;
			}
			DebugLog.logWarning(TAG, "startGetPurchasedItemInfo: There are no details for item: " + purchasedItem.getItem().name());
		}
		
		if (restoring) {
			if (BillingClient.ProductType.INAPP.equals(productType)) {
				if (finishRestore) {
					queryRestorablePurchases(BillingClient.ProductType.SUBS);
				}
			} else {
				if (subscriptionsToVerify.size() > 0) {
					startVerifyTask();
				} else {
					finishRestore();
				}
			}
		} else if (transaction) {
			if (subscriptionsToVerify.size() > 0) {
				startVerifyTask();
			} else {
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFinishPurchase();
				}
			}
		}
	}

	/**
	 * Restore version of handlePurchaseFinished. An inactive or expired record only stores a
	 * verification error for finishRestore to report, and the restore keeps going.
	 */
	private void handleRestoredItem(PurchaseItem2 purchaseItem) {
		if (purchaseItem == null) {
			DebugLog.logError(TAG, "handleFinishRestoreItem: Parameter item cannot be a null.");
			return;
		}
		
		if (!PurchaseUtil.isActive(purchaseItem) || ((purchaseItem.getType() == PurchaseType.Subscription) && PurchaseUtil.isSubscriptionExpired(purchaseItem))) {
			restoreErrorMessage = StringResource.getInstance().getText("Purchase_Error_Verification_Failed");
			return;
		}
		
		lock.lock();
		items.put(purchaseItem.getData(), purchaseItem);
		lock.unlock();
		
		PurchaseUtil.updatePrimeRemainingDays(purchaseItem, false);
		savePurchases();
		
		if (!purchaseItem.isAcknowledged()) {
			acknowledgePurchaseIfNeeded(purchaseItem, null);
		}
		
		updateOwnedItems();
		
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerRestorePaymentItem(purchaseItem);
		}
	}

	/**
	 * Ends a restore. It clears restoring, marks the restore as done in the configuration chunk
	 * and in storage, refreshes ownedItems, and reports with or without an error. It returns at
	 * once when no restore runs, so a second end does nothing.
	 */
	private void finishRestore() {
		if (!restoring) {
			return;
		}
		
		restoring = false;
		restoreCompleted = true;

		savePurchases();
		updateOwnedItems();
		ConfigurationChunk chunk = ConfigurationChunk.getInstance();
		chunk.setRestoredPurchasing(true);
		chunk.save();

		if ((restoreErrorMessage != null) && (restoreErrorMessage.length() > 0)) {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFinishRestorePurchaseWithError(restoreErrorMessage);
			}
			restoreErrorMessage = null;
		} else {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFinishRestorePurchase();
			}
		}
	}
	
	/**
	 * Details query for startPurchaseFlow on the chosen API. queryType is the store product type.
	 * productType is the caller's stage type, which decides the next restore step in the callback.
	 */
	private void querySubscriptionDetails(List<String> productIds, String queryType, boolean restoring, boolean transaction, List<PurchaseItem2> purchaseItems, String productType, boolean finishRestore) {
		if (useV2Api) {
			List<QueryProductDetailsParams.Product> productList = new ArrayList<>(productIds.size());
			for (String productId : productIds) {
				productList.add(
					QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(queryType)
					.build());
			}
			QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(productList)
				.build();
			billingClient.queryProductDetailsAsync(params, (result, list) -> activity.runOnUiThread(() -> handlePurchasedItemsResult(result, restoring, transaction, list, purchaseItems, productType, finishRestore)));
		} else {
			SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(productIds)
				.setType(queryType)
				.build();
			billingClient.querySkuDetailsAsync(params, (result, list) -> activity.runOnUiThread(() -> handlePurchasedSkuResult(result, list, restoring, transaction, purchaseItems, productType, finishRestore)));
		}
	}
	
	/**
	 * Drops the record with this token after the validator called it invalid. It saves and
	 * refreshes ownedItems under the lock, then reports a cancel only if the dropped record had
	 * been active.
	 */
	private void removeCanceledItem(String sku) {
		if ((sku != null) && (sku.length() > 0)) {
			PurchaseItem2 item = null;
			try {
				lock.lock();
				
				item = items.get(sku);
				if (item == null) {
					return;
				}
				items.remove(sku);
				savePurchases();
				
				updateOwnedItems();
			} finally {
				lock.unlock();
			}
			if (PurchaseUtil.isActive(item)) {
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerCancelPurchasePaymentItem(item.getItem());
				}
			}
		}
	}
	
	/**
	 * Lists currently owned subscriptions before buying a subscription, answered in
	 * handleSubscriptionQueryResult.
	 */
	private void queryPurchasesForSubscription(PurchaseItem item, Runnable canceled) {
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
		billingClient.queryPurchasesAsync(params, (result, purchases) -> activity.runOnUiThread(() -> handleSubscriptionQueryResult(result, item, purchases, canceled)));
	}
	
	/**
	 * Merges a record into items and sends the matching events. The stored record is found by
	 * token, or else under the kind's fixed key for records saved in the older format. It returns
	 * true only when an inactive stored subscription has become auto-renewing again, which tells
	 * callers to force validation.
	 */
	private boolean handlePurchaseItem(PurchaseItem2 item) {
		if (item == null) {
			DebugLog.logWarning(TAG, "handlePurchaseItem: Parameter item cannot be a null.");
			return false;
		}
		
		// A record counts as paused when it is an auto-renewing subscription whose term has
		// already expired.
		item.setPaused((item.getType() == PurchaseType.Subscription) && item.isAutoRenewal() && PurchaseUtil.isSubscriptionExpired(item));
		
		PurchaseItem2 itemToPurchase;
		boolean alreadyOwn;
		boolean cancelled = false;
		boolean expired = false;
		boolean updated = false;
		boolean planChanged = false;
		boolean restored = false;
		try {
			lock.lock();

			itemToPurchase = items.get(item.getData());
			boolean keyChanged = false;
			// 旧形式のキーで保存されている場合
			if (itemToPurchase == null) {
				itemToPurchase = items.get(getLatestKey(item.getItem()));
				if (itemToPurchase != null) {
					keyChanged = true;
				}
			}

			// A new record that is not yet active is stored silently with an update time;
			// validation can make it active later.
			if ((itemToPurchase == null) && !PurchaseUtil.isActive(item)) {
				PurchaseItem2 newItem = new PurchaseItem2(item);
				newItem.setLastUpdateDate(System.currentTimeMillis());
				items.put(item.getData(), newItem);
				savePurchases();
				return false;
			}

			if ((itemToPurchase != null) && !PurchaseUtil.isActive(itemToPurchase) && !PurchaseUtil.isActive(item)) {
				// valid is false only for a stored subscription that is Purchased but not
				// auto-renewing; it is passed to merge as the second argument.
				boolean valid = ((itemToPurchase.getType() != PurchaseType.Subscription) || (itemToPurchase.getState() != PurchaseState.Purchased) || itemToPurchase.isAutoRenewal());
				boolean wasAutoRenewing = itemToPurchase.isAutoRenewal();
				itemToPurchase.merge(item, valid);

				boolean validateOnHold = false;
				if (itemToPurchase.getType() == PurchaseType.Subscription) {
					// Renewal switched back on forces validation and is returned to the caller. A
					// forced flag is dropped once the incoming record is no longer auto-renewing.
					if (!wasAutoRenewing && itemToPurchase.isAutoRenewal()) {
						itemToPurchase.setForceUpdate(true);
						validateOnHold = true;
					} else if (itemToPurchase.isForceUpdate() && !item.isAutoRenewal()) {
						itemToPurchase.setForceUpdate(false);
					}
				}
				if (!valid && (itemToPurchase.isFromRestore() != item.isFromRestore())) {
					itemToPurchase.setFromRestore(item.isFromRestore());
				}

				if (keyChanged) {
					replaceOldItemKey(itemToPurchase);
				}

				savePurchases();
				return validateOnHold;
			}

			alreadyOwn = PurchaseUtil.isActive(itemToPurchase);

			// サブスクリプションアイテムのステータスが更新された場合
			if ((itemToPurchase != null) && (itemToPurchase.getType() == PurchaseType.Subscription) && alreadyOwn && PurchaseUtil.isSubscriptionExpired(item)) {
				itemToPurchase.merge(item, true);
				expired = true;
			} else if ((itemToPurchase != null) && alreadyOwn && ((item.getState() == PurchaseState.Canceled) || (item.getState() == PurchaseState.Refunded))) {
				itemToPurchase.merge(item, true);
				cancelled = true;
			} else if (itemToPurchase != null) {
				// planChanged is set when a Purchased auto-renewing stored subscription gets a
				// later expiry; below it only suppresses the prime start dialog.
				if ((itemToPurchase.getType() == PurchaseType.Subscription) && (itemToPurchase.getState() == PurchaseState.Purchased) && itemToPurchase.isAutoRenewal()
						&& (item.getType() == PurchaseType.Subscription) && (item.getState() == PurchaseState.Purchased) && (itemToPurchase.getLastExpireDate() < item.getLastExpireDate())) {
					planChanged = true;
				}
				updated = itemToPurchase.merge(item, true);
			}

			if (keyChanged) {
				replaceOldItemKey(itemToPurchase);
			}

			if (cancelled) {
				DebugLog.logInfo(TAG, "handlePurchaseItem: Item was cancelled: " + itemToPurchase);
			} else if (expired) {
				DebugLog.logInfo(TAG, "handlePurchaseItem: Subscription item was expired: " + itemToPurchase);
			} else if (updated) {
				// This is equivalent to restoring || isFromRestore(). The transient flags are cleared
				// once the record is merged.
				restored = !restoring && !itemToPurchase.isFromRestore() ? false : true;
				itemToPurchase.setFromRestore(false);
				itemToPurchase.setForceUpdate(false);
				itemToPurchase.setLinked(false);
			} else if (itemToPurchase != null) {
				// A known record that merge left unchanged sends no events.
				return false;
			} else {
				// A brand-new active record counts as restored during a restore or when it came
				// from one; its transient flags are cleared before it is stored below.
				restored = !restoring && !item.isFromRestore() ? false : true;
				item.setFromRestore(false);
				item.setForceUpdate(false);
				item.setLinked(false);
			}
		} finally {
			lock.unlock();
		}

		// Events are sent after the lock is released, so listener code runs without this lock
		// held.
		if (cancelled) {
			PurchaseUtil.updatePrimeRemainingDays(item, true);
			savePurchases();
			
			updateOwnedItems();

			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerPaymentItemCanceled(itemToPurchase);
			}
			return false;
		}
		if (expired) {
			PurchaseUtil.updatePrimeRemainingDays(item, false);
			savePurchases();
			
			updateOwnedItems();
			
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerPaymentItemExpired(itemToPurchase);
			}
			return false;
		}
		if (updated) {
			PurchaseUtil.updatePrimeRemainingDays(item, false);
			savePurchases();

			updateOwnedItems();

			// Events fire only when the merge made a record active that was not active before. The
			// record is acknowledged if needed and reported as restored or as a new purchase.
			if (!alreadyOwn && PurchaseUtil.isActive(itemToPurchase)) {
				if (!itemToPurchase.isAcknowledged()) {
					acknowledgePurchaseIfNeeded(itemToPurchase, null);
				}
				
				if (restored) {
					DebugLog.logInfo(TAG, "handlePurchaseItem: Item has been restored (Updated): " + itemToPurchase);
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerRestorePaymentItem(itemToPurchase);
					}
				} else {
					DebugLog.logInfo(TAG, "handlePurchaseItem: Item has been purchased (Updated): " + itemToPurchase);
					
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerSuccessPurchasePaymentItem(itemToPurchase);
					}
					// プライム開始ダイアログの表示
					if (!planChanged && (itemToPurchase.getType() == PurchaseType.Subscription)) {
						if (item.getItem() == PurchaseItem.PRIME_MONTHLY) {
							// Monthly prime gets an extra PrimeMonthlyHook call before the dialog.
							PrimeMonthlyHook.onPurchased();
						}
						showPrimeFinishDialog(itemToPurchase);
					}
				}
			}
			return false;
		}
		
		// New active records go through handleRestoredItem or handlePurchaseFinished, which check
		// activity again and store the record under its token.
		if (restored) {
			DebugLog.logInfo(TAG, "handlePurchaseItem: Item has been restored (Added): " + item);
			handleRestoredItem(item);
		} else {
			DebugLog.logInfo(TAG, "handlePurchaseItem: Item has been purchased (Added): " + item);
			handlePurchaseFinished(item);
		}
		return false;
	}

	/**
	 * Dispatches a purchase-flow result code. ITEM_ALREADY_OWNED passes null, so retryPurchaseFlow
	 * picks an in-flight item itself.
	 */
	private void handleResponseCode(int responseCode, List<Purchase> purchases) {
		switch (responseCode) {
		case BillingClient.BillingResponseCode.OK:
			handleBillingResultSuccess(purchases);
			break;
		case BillingClient.BillingResponseCode.USER_CANCELED:
			handlePurchaseCanceled();
			break;
		case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
			retryPurchaseFlow(null);
			break;
		default:
			handleBillingError(responseCode);
			break;
		}
	}
	
	/**
	 * Connection failure before the owned-subscription query; the purchase fails and ends at once.
	 */
	private void onPurchaseUnconnected(PurchaseItem item) {
		DebugLog.logError(TAG, "startPurchasePaymentItem: billingClient is unconnected.");
		String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
			observer.onPurchaseManagerFinishPurchase();
		}
	}

	/**
	 * Stores the text for the response code and ends the restore as failed; it does nothing when
	 * no restore runs.
	 */
	private void handleRestoreFailure(int responseCode) {
		if (!restoring) {
			DebugLog.logWarning(TAG, "handleRestoreResultFail: Not restoring now.");
			return;
		}
		restoreErrorMessage = getErrorMessage(responseCode);
		finishRestore();
	}

	/**
	 * Purchase history, checked before buying a subscription when none is currently owned. Each
	 * history entry of another kind is queued for forced validation, and the flow is deferred
	 * through changingItem until those results come back. With no such entry the flow launches at
	 * once.
	 */
	private void handleHistoryResult(BillingResult billingResult, PurchaseItem item, List purchasesHistory) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			DebugLog.logError(TAG, "startPurchasePaymentItem: Failed to invoke the method: queryPurchaseHistoryAsync");
			String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
				observer.onPurchaseManagerFinishPurchase();
			}
			return;
		}
		
		if (purchasesHistory == null) {
			launchBillingFlow(item, null);
		} else {
			for (Iterator iterator = purchasesHistory.iterator(); iterator.hasNext(); ) {
				PurchaseHistoryRecord purchaseHistory = (PurchaseHistoryRecord)iterator.next();
				PurchaseItem purchaseItem = toPaymentItem(purchaseHistory.getProducts().get(0));
				if (purchaseItem == item) {
					continue;
				}
				PurchaseTokenValidator.TokenRequest request = new PurchaseTokenValidator.TokenRequest();
				request.item = purchaseItem;
				request.token = purchaseHistory.getPurchaseToken();
				request.force = true;
				subscriptionsToVerify.add(request);
			}
			if (subscriptionsToVerify.size() > 0) {
				// changingItem defers the billing flow until validation ends. onValidated
				// then calls finishPurchasingValidation, and the failure paths report against
				// changingItem.
				changingItem = item;
				startVerifyTask();
			} else {
				launchBillingFlow(item, null);
			}
		}
	}
	
	/**
	 * Handles the owned purchases of one restore stage. Each known product is signature-checked,
	 * built as a record flagged as from a restore and merged, then all go to startPurchaseFlow for
	 * details. One failed check or record ends the whole restore with an error. When no details
	 * query started, the stage continues itself: INAPP goes to SUBS, and SUBS finishes.
	 */
	private void handleRestoreSuccess(String productType, List<Purchase> purchases) {
		if (!restoring) {
			DebugLog.logWarning(TAG, "handleRestoreResultSuccess: Not restoring now.");
			return;
		}
		if (purchases == null) {
			DebugLog.logError(TAG, "handleRestoreResultSuccess: The purchase information is null.");
			restoreErrorMessage = StringResource.getInstance().getText("Purchase_Error_Bad_Response");
			finishRestore();
			return;
		}
		
		List<PurchaseItem2> restoredItems = new ArrayList<>(purchases.size());
		boolean finishRestore = true;
		for (Iterator<Purchase> iterator = purchases.iterator(); iterator.hasNext(); ) {
			Purchase purchase = iterator.next();
			
			PurchaseItem itemToPurchase = toPaymentItem(purchase.getProducts().get(0));
			if (itemToPurchase == PurchaseItem.NONE) {
				DebugLog.logWarning(TAG, "handleRestoreResultSuccess: Unknown product: " + purchase.getProducts().get(0));
				continue;
			}
			
			if (!verifySignature(purchase)) {
				DebugLog.logError(TAG, "handleRestoreResultSuccess: Failed to verity the purchase information.");
				restoreErrorMessage = StringResource.getInstance().getText("Purchase_Error_Verification_Failed");
				finishRestore();
				return;
			}
			
			PurchaseItem2 item = createPurchaseItem(itemToPurchase, purchase);
			if (item == null) {
				DebugLog.logError(TAG, "handleRestoreResultSuccess: Failed to create PurchaseItem class.");
				restoreErrorMessage = StringResource.getInstance().getText("Purchase_Error_Unknown_Purchase_Response");
				finishRestore();
				return;
			}
			item.setFromRestore(true);
			if (handlePurchaseItem(item)) {
				item.setForceUpdate(true);
			}
			restoredItems.add(item);
		}
		
		if (restoredItems.size() > 0) {
			StringBuilder error = new StringBuilder();
			// finishRestore is passed as true so the details callback for the INAPP stage goes on
			// to the SUBS stage.
			boolean started = startPurchaseFlow(restoredItems, productType, false, true, true, error);
			if (error.length() > 0) {
				restoreErrorMessage = error.toString();
				finishRestore();
				return;
			}
			finishRestore = !started;
		}
		
		if (finishRestore) {
			if (BillingClient.ProductType.INAPP.equals(productType)) {
				queryRestorablePurchases(BillingClient.ProductType.SUBS);
			} else {
				finishRestore();
			}
		}
	}

	/**
	 * A user cancel clears restoring without calling finishRestore, so restoreCompleted and the
	 * stored flag stay unchanged.
	 */
	private void handleRestoreCanceled() {
		if (!restoring) {
			DebugLog.logWarning(TAG, "handleRestoreResultUserCanceled: Not restoring now.");
			return;
		}
		
		restoring = false;
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerCancelRestorePurchase();
		}
	}
	
	/**
	 * Reads subscription purchase history; the answer goes to handleHistoryResult on the UI
	 * thread.
	 */
	private void queryActiveSubscriptions(PurchaseItem item) {
		QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
		billingClient.queryPurchaseHistoryAsync(params, (result, list) -> activity.runOnUiThread(() -> handleHistoryResult(result, item, list)));
	}

	/**
	 * Owned subscriptions, checked before buying a subscription. When there is at least one, only
	 * the first is examined. The same kind is reported as already purchased, and another kind
	 * becomes the target replaced by launchBillingFlow. When there is none, purchase history is
	 * checked next.
	 */
	private void handleSubscriptionQueryResult(BillingResult billingResult, PurchaseItem item, List queryPurchases, Runnable canceled) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			DebugLog.logError(TAG, "startPurchasePaymentItem: Failed to invoke the method: queryPurchasesAsync");
			String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
				observer.onPurchaseManagerFinishPurchase();
			}
			return;
		}
		
		if (queryPurchases.size() > 0) {
			EventLogger.logEvent(queryPurchases.size() == 1, "There are some available subscriptions.");
			
			Purchase purchase = (Purchase)queryPurchases.get(0);
			PurchaseItem purchaseItem = toPaymentItem(purchase.getProducts().get(0));
			if (!verifySignature(purchase)) {
				DebugLog.logError(TAG, "startPurchasePaymentItem: Failed to verity the purchase information.");
				String error = StringResource.getInstance().getText("Purchase_Error_Verification_Failed");
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
					observer.onPurchaseManagerFinishPurchase();
				}
				return;
			}
			
			PurchaseItem2 purchaseHistory = createPurchaseItem(purchaseItem, purchase);
			if (purchaseHistory == null) {
				DebugLog.logError(TAG, "startPurchasePaymentItem: Failed to create PurchaseItem class.");
				String error = StringResource.getInstance().getText("Purchase_Error_Unknown_Purchase_Response");
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
					observer.onPurchaseManagerFinishPurchase();
				}
				return;
			}

			if (purchaseHistory.getItem() == item) {
				DebugLog.logWarning(TAG, "startPurchasePaymentItem: Already purchased item: " + item.name());
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerNotifyAlreadyPurchasedPaymentItem(purchaseHistory);
					observer.onPurchaseManagerFinishPurchase();
				}
			} else {
				launchBillingFlow(item, purchaseHistory);
			}
		} else {
			runWhenConnected(
				() -> queryActiveSubscriptions(item),
				canceled);
		}
	}
	
	/**
	 * Connection failure during a restore stage; the restore ends with the in-app purchase error.
	 */
	private void handleRestoreCanceled2() {
		DebugLog.logError(TAG, "startRestoreInAppPurchases: billingClient is unconnected.");
		restoreErrorMessage = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
		finishRestore();
	}

	/**
	 * Forwards the stage's current purchases to handleRestoreSuccess, or ends the restore with the
	 * failure code.
	 */
	private void handleRestorePurchasesResult(BillingResult billingResult, int responseCode, String productType, List purchases) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			handleRestoreFailure(billingResult.getResponseCode());
			return;
		}
		handleRestoreSuccess(productType, purchases);
	}

	private void queryRestoreSubscriptionsByType(String productType, int responseCode) {
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
		billingClient.queryPurchasesAsync(params, (result, list) -> activity.runOnUiThread(() -> handleRestorePurchasesResult(result, responseCode, productType, list)));
	}

	/**
	 * The restore first queries purchase history only to surface USER_CANCELED or errors; the
	 * history list is not used. On OK the current purchases of the same type are queried and go to
	 * handleRestoreSuccess.
	 */
	private void handleRestoreQueryResponse(BillingResult billingResult, String productType, Runnable canceled) {
		int responseCode = billingResult.getResponseCode();
		if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			handleRestoreCanceled();
			return;
		} else if (responseCode != BillingClient.BillingResponseCode.OK) {
			handleRestoreFailure(responseCode);
			return;
		}

		runWhenConnected(
			() -> queryRestoreSubscriptionsByType(productType, responseCode),
			canceled);
	}
	
	/**
	 * Connection failure while re-reading owned purchases. Only this item fails, and the purchase
	 * ends when nothing else is in flight.
	 */
	private void handleAlreadyOwnedUnconnected(PurchaseItem item) {
		DebugLog.logError(TAG, "handleBillingResultItemAlreadyOwned: billingClient is unconnected.");
		String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
		purchasingItems.remove(item);
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
		}
		// すべてのPurchasing処理が終わったらPurchase終了
		if (purchasingItems.size() == 0) {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFinishPurchase();
			}
		}
	}

	/**
	 * Purchase history query for the stage's product type, answered in handleRestoreQueryResponse.
	 */
	private void queryRestoreSubscriptions(String productType, Runnable canceled) {
		QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build();
		billingClient.queryPurchaseHistoryAsync(params, (result, list) -> activity.runOnUiThread(() -> handleRestoreQueryResponse(result, productType, canceled)));
	}
	
	/**
	 * On success the stored record with that token is marked acknowledged and saved. checkPending
	 * runs either way, so the acknowledge chain started by processPendingItems goes on past a
	 * failure.
	 */
	private void handleAcknowledgeResult(BillingResult billingResult, Runnable checkPending, String sku) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			DebugLog.logError(TAG, "acknowledgePurchaseIfNotAcknowledged: Acknowledge Failed.");
			if (checkPending != null) {
				checkPending.run();
			}
			return;
		}

		PurchaseItem2 item = null;
		try {
			lock.lock();
			item = items.get(sku);
		} finally {
			lock.unlock();
		}
		if (item != null) {
			item.setAcknowledged(true);
			savePurchases();
		}
		if (checkPending != null) {
			checkPending.run();
		}
	}
	
	/**
	 * Compares the store's current subscriptions with the local view built by checkSubscriptions.
	 * An auto-renewing purchase whose token was counted as active is queued for forced validation.
	 * Any purchase whose token is not in items is queued too. Validation starts whenever something
	 * is queued, even after a failed query, since checkSubscriptions may already have queued
	 * requests.
	 */
	private void validateSubscriptions(BillingResult billingResult, Set<String> activeSubscriptions, List purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (activeSubscriptions.size() > 0) {
				for (Iterator iterator = purchases.iterator(); iterator.hasNext(); ) {
					Purchase purchase = (Purchase)iterator.next();
					String sku = purchase.getPurchaseToken();
					
					if (activeSubscriptions.contains(sku) && purchase.isAutoRenewing()) {
						DebugLog.logInfo(TAG, "validateSubscription: Subscription purchase[" + sku + "] has been restored.");
						
						PurchaseTokenValidator.TokenRequest request = new PurchaseTokenValidator.TokenRequest();
						request.item = toPaymentItem(purchase.getProducts().get(0));
						request.token = purchase.getPurchaseToken();
						request.force = true;
						subscriptionsToVerify.add(request);
					}
				}
			}
			
			for (Iterator iterator = purchases.iterator(); iterator.hasNext(); ) {
				Purchase purchase = (Purchase)iterator.next();
				String sku = purchase.getPurchaseToken();
				if (items.get(sku) != null) {
					continue;
				}
				
				DebugLog.logInfo(TAG, "validateSubscription: Unknown subscription purchase[" + sku + "] has been restored.");
				PurchaseTokenValidator.TokenRequest request = new PurchaseTokenValidator.TokenRequest();
				request.item = toPaymentItem(purchase.getProducts().get(0));
				request.token = purchase.getPurchaseToken();
				request.force = true;
				subscriptionsToVerify.add(request);
			}
		}
		if (subscriptionsToVerify.size() > 0) {
			startVerifyTask();
		}
	}
	
	/**
	 * processPendingItems gets a copy of the keys, so later changes to items do not shift the
	 * chain's indexes.
	 */
	private void processPendingPurchases(Runnable completed) {
		Set<String> keys = null;
		try {
			lock.lock();
			keys = items.keySet();
		} finally {
			lock.unlock();
		}
		
		processPendingItems(completed, Collections.unmodifiableList(new ArrayList<>(keys)), 0);
	}

	/**
	 * Sends the acknowledgement for the store purchase. The record's token is read now so the
	 * callback can find the stored record by key.
	 */
	private void acknowledgePurchase(Purchase purchase, PurchaseItem2 item, Runnable checkPending) {
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
			.setPurchaseToken(purchase.getPurchaseToken())
			.build();
		String sku = item.getData();
		billingClient.acknowledgePurchase(params, (result) -> activity.runOnUiThread(() -> handleAcknowledgeResult(result, checkPending, sku)));
	}
	
	/**
	 * Reads current subscriptions so validateSubscriptions can compare them with the locally
	 * active set.
	 */
	private void queryExpiredSubscriptions(Set<String> activeSubscriptions) {
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
		billingClient.queryPurchasesAsync(params, (result, list) -> activity.runOnUiThread(() -> validateSubscriptions(result, activeSubscriptions, list)));
	}
	
	// 未承認のアイテムを1件ずつ承認し、すべて終わったら delayed を呼び出す
	private void processPendingItems(Runnable delayed, List<String> list, int idx) {
		// Resumes at idx. The first active, unacknowledged record starts an acknowledgement whose
		// completion calls back in with the next index, and delayed runs when the scan reaches the
		// end. Example: keys a, b, c with only b pending; a is skipped, b is acknowledged, the
		// callback resumes at 2, c is skipped, then delayed runs.
		boolean notify = true;
		for (int i = idx; i < list.size(); ++i) {
			PurchaseItem2 item;
			try {
				lock.lock();
				item = items.get(list.get(i));
			} finally {
				lock.unlock();
			}
			if (!PurchaseUtil.isActive(item) || item.isAcknowledged()) {
				continue;
			}

			final int next = i + 1;
			acknowledgePurchaseIfNeeded(item, () -> processPendingItems(delayed, list, next));
			notify = false;
			break;
		}
		if (notify) {
			delayed.run();
		}
	}
	
	/**
	 * Acknowledge step for one record, checked against the store's purchases of its type. For each
	 * purchase of the same kind: if already acknowledged, the stored record is marked and the
	 * chain continues. If it is not PURCHASED, the chain continues and the scan stops. Otherwise
	 * the purchase is acknowledged, and the chain continues from that callback.
	 */
	private void handleSubscriptionPurchases(List purchases, PurchaseItem2 item, Runnable delayed) {
		for (Iterator iterator = purchases.iterator(); iterator.hasNext(); ) {
			Purchase purchase = (Purchase)iterator.next();
			
			if (toPaymentItem(purchase.getProducts().get(0)) != item.getItem()) {
				continue;
			}
			
			if (purchase.isAcknowledged()) {
				PurchaseItem2 itemInMap = null;
				try {
					lock.lock();
					itemInMap = items.get(item.getData());
				} finally {
					lock.unlock();
				}
				if (itemInMap != null) {
					itemInMap.setAcknowledged(true);
					savePurchases();
				}
				if (delayed != null) {
					delayed.run();
				}
				continue;
			}
			
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				if (delayed != null) {
					delayed.run();
				}
				return;
			}
			runWhenConnected(() -> acknowledgePurchase(purchase, item, delayed), delayed);
		}
	}

	/**
	 * Moves a record found under the older fixed key to its token key. The entry under the fixed
	 * key is removed and the record is put back under its token. It is called from
	 * handlePurchaseItem with the lock held.
	 */
	private void replaceOldItemKey(PurchaseItem2 item) {
		if (item == null) {
			DebugLog.logWarning(TAG, "moveOldPurchaseItem: Parameter item cannot be a null.");
			return;
		}
		
		String latestKey = getLatestKey(item.getItem());
		if (item.getData().equals(latestKey)) {
			return;
		}
		items.remove(latestKey);
		items.put(item.getData(), item);
	}
	
	/**
	 * Reads the store purchases of the record's type again and acknowledges the matching one if
	 * needed. checkPending also runs when the connection fails, so a chain never stalls on
	 * connecting.
	 */
	private void acknowledgePurchaseIfNeeded(PurchaseItem2 item, Runnable checkPending) {
		runWhenConnected(() -> queryPurchasesForAcknowledge(item, checkPending), checkPending);
	}

	private void queryPurchasesForAcknowledge(PurchaseItem2 item, Runnable checkPending) {
		String productType = (item.getType() == PurchaseType.Subscription) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
		QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
		billingClient.queryPurchasesAsync(params, (result, list) -> activity.runOnUiThread(() -> handleSubscriptionPurchases(list, item, checkPending)));
	}
	
	/**
	 * Opens the help page on how to cancel in a browser, after filling the service URL and
	 * language into the template. A missing browser is only logged.
	 */
	private void showPurchaseHelpPage(DialogInterface dialog, int which) {
		if (activity == null) {
			DebugLog.logWarning(TAG, "displayPurchasedSubscriptionMessage - onClick: activity is not set.");
		}
		Uri uri = Uri.parse("###SERVICE_URL###lecture/index.jsp?no=26&lang=###LANG####android"
			.replace("###SERVICE_URL###", ApplicationUtil.getServiceUrl())
			.replace("###LANG###", ApplicationUtil.getLanguage()));
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.logErrorThrowable(TAG, "displayPurchasedSubscriptionMessage - onClick: Failed to start an intent.", e);
		}
	}
	
	/**
	 * Handles a subscription kind still listed as owned. If no record of that kind is active, the
	 * kind is dropped from ownedItems and each record is reported as expired or canceled. Any
	 * active record stops the method at once. It is called from updatePrimeState with the lock
	 * held.
	 */
	private void notifyExpiredItems(PurchaseItem item) {
		if (item == null) {
			return;
		} else if (item.getType() != PurchaseType.Subscription) {
			return;
		} else if (!ownedItems.contains(item)) {
			return;
		}
		
		Set<String> keys = items.keySet();
		List<PurchaseItem2> expiredItems = new ArrayList<PurchaseItem2>();
		List<PurchaseItem2> canceledItems = new ArrayList<PurchaseItem2>();
		for (String key : keys) {
			PurchaseItem2 purchaseItem = items.get(key);
			if ((purchaseItem == null) || (purchaseItem.getItem() != item)) {
				continue;
			}
			if (PurchaseUtil.isActive(purchaseItem)) {
				return;
			} else if (PurchaseUtil.isSubscriptionExpired(purchaseItem)) {
				expiredItems.add(purchaseItem);
			} else {
				canceledItems.add(purchaseItem);
			}
		}
		
		ownedItems.remove(item);
		for (PurchaseItem2 purchaseItem : expiredItems) {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerPaymentItemExpired(purchaseItem);
			}
		}
		for (PurchaseItem2 purchaseItem : canceledItems) {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerPaymentItemCanceled(purchaseItem);
			}
		}
	}

	/**
	 * Negative button of the prime dialog; listeners learn that the message was closed.
	 */
	private void onCloseMessageClick(DialogInterface dialog, int which) {
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerClosePurchaseMessage();
		}
	}

	/**
	 * Connection failure while fetching ProductDetails for a launch; the purchase fails and ends.
	 */
	private void onPurchaseStartUnconnected(PurchaseItem item) {
		DebugLog.logError(TAG, "doPurchase: billingClient is unconnected.");
		String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
			observer.onPurchaseManagerFinishPurchase();
		}
	}

	/**
	 * Details fetched because launchBillingFlow had none cached. On success they are cached and
	 * launchBillingFlow runs again, this time finding them. Failures send only the item-failure
	 * event, not onPurchaseManagerFinishPurchase.
	 */
	private void handleDetailsForPurchase(BillingResult billingResult, PurchaseItem item, String productId, List details, PurchaseItem2 upgradePurchase) {
		int responseCode = billingResult.getResponseCode();
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			String error = getErrorMessage(responseCode);
			DebugLog.logError(TAG, "doPurchase: Failed to get details of payment item: " + item.name() + ", productId=" + productId + ", responseCode=" + responseCode + ", error=" + error);
			if (error == null) {
				error = StringResource.getInstance().getText("Purchase_Error_Unknown_Error");
			}
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
			}
			return;
		}
		
		ProductDetails productDetails = null;
		for (Iterator iterator = details.iterator(); iterator.hasNext(); ) {
			ProductDetails detail = (ProductDetails)iterator.next();
			if (productId.equals(detail.getProductId())) {
				productDetails = detail;
				break;
			}
		}
		if (productDetails == null) {
			DebugLog.logError(TAG, "doPurchase: Failed to get details of payment item: " + item.name() + ", productId=" + productId);
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
			}
			return;
		}
		
		try {
			lock.lock();
			productDetailsMap.put(productId, productDetails);
		} finally {
			lock.unlock();
		}
		
		launchBillingFlow(item, upgradePurchase);
	}
	
	/**
	 * BillingClientが未接続なら接続してから connected を実行する。
	 * 接続できない場合は failed を実行する。
	 */
	private void runWhenConnected(Runnable connected, Runnable failed) {
		// A ready client runs connected at once. A client still connecting is polled every 300 ms
		// through mainHandler. Otherwise a new connection starts, and on success the call is
		// retried on the UI thread so the ready check passes. failed may be null.
		BillingClient client = billingClient;
		if (client == null) {
			DebugLog.logError(TAG, "connectAndRun: billingClient is null.");
			if (failed != null) {
				failed.run();
			}
			return;
		}
		
		if (client.isReady()) {
			connected.run();
			return;
		}
		
		if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING) {
			mainHandler.postDelayed(() -> runWhenConnected(connected, failed), 300L);
			return;
		}

		try {
			billingClient.startConnection(new BillingClientStateListener() {
				// Setup results after the first one are ignored, so a later reconnection does not
				// run connected or failed a second time.
				private boolean onceDone = false;
				
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					DebugLog.logError(TAG, "connectAndRun: onBillingSetupFinished onceDone=" + this.onceDone);
					if (this.onceDone) {
						return;
					}
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// The call goes back through runWhenConnected instead of running connected
						// directly, so the ready state is checked again on the UI thread.
						activity.runOnUiThread(() -> retry(connected, failed));
					} else {
						DebugLog.logError(TAG, "connectAndRun: startConnection failed. billingResult=" + billingResult);
						if (failed != null) {
							activity.runOnUiThread(failed);
						}
					}
					this.onceDone = true;
				}

				private void retry(Runnable onConnected, Runnable onFailed) {
					runWhenConnected(onConnected, onFailed);
				}

				@Override
				public void onBillingServiceDisconnected() {
					// A disconnect is only logged; the next runWhenConnected call sees the client
					// is not ready and connects again.
					DebugLog.logError(TAG, "connectAndRun: onBillingServiceDisconnected onceDone=" + this.onceDone);
				}
			});
		} catch (Exception e) {
			DebugLog.logErrorThrowable(TAG, "connectAndRun: Failed to connect BillingClient.", e);
			CrashReporter.logException(e);

			if (failed != null) {
				failed.run();
			}
		}
	}
	
	/**
	 * Builds a BeforeValidation record from a store purchase, with its purchase token as data,
	 * which is also its key in items. NONE, DEFAULT, RESTORE or a null purchase gives null.
	 */
	private PurchaseItem2 createPurchaseItem(PurchaseItem itemType, Purchase purchase) {
		if ((itemType == null) || (itemType == PurchaseItem.NONE) || (itemType == PurchaseItem.DEFAULT) || (itemType == PurchaseItem.RESTORE) || (purchase == null)) {
			DebugLog.logWarning(TAG, "createPurchaseItemFromPurchase: Parameter(s) is/are invalid.");
			return null;
		}
		
		PurchaseItem2 purchaseItem = new PurchaseItem2();
		purchaseItem.setType(itemType.getType());
		purchaseItem.setItem(itemType);
		purchaseItem.setState(PurchaseState.BeforeValidation);
		purchaseItem.setLastPurchaseDate(purchase.getPurchaseTime());
		purchaseItem.setLastPurchaseId(purchase.getOrderId());
		purchaseItem.setData(purchase.getPurchaseToken());
		
		if (itemType.getType() == PurchaseType.Subscription) {
			// 注文IDの末尾 "..N" が支払い回数
			String orderId = purchase.getOrderId();
			if (orderId.length() > 0) {
				int paymentCount = -1;
				int separator = orderId.indexOf("..");
				// Example: an order id ending in "..0" gives count 0, the first payment, so the
				// first purchase date and id are set and renewed is cleared. "..3" or a missing
				// suffix leaves those fields untouched.
				if ((separator != -1) && ((separator + 2) < orderId.length())) {
					try {
						paymentCount = Integer.parseInt(orderId.substring(separator + 2));
					} catch (NumberFormatException e) {
						DebugLog.logWarningThrowable(TAG, "createPurchaseItemFromPurchase: Failed to parse the payment count of order id: " + orderId, e);
					}
				} else {
					DebugLog.logWarning(TAG, "createPurchaseItemFromPurchase: There is no payment count in order id.");
				}
				if (paymentCount == 0) {
					purchaseItem.setFirstPurchaseDate(purchase.getPurchaseTime());
					purchaseItem.setFirstPurchaseId(purchase.getOrderId());
					purchaseItem.setRenewed(false);
				}
			} else {
				DebugLog.logWarning(TAG, "createPurchaseItemFromPurchase: Order id is null or empty.");
			}
			purchaseItem.setAutoRenewal(purchase.isAutoRenewing());
		}
		return purchaseItem;
	}

	/**
	 * Fetches ProductDetails for a product about to be launched, whatever its type; the answer
	 * goes to handleDetailsForPurchase.
	 */
	private void queryOwnedSubscription(String productId, String productType, PurchaseItem itemType, PurchaseItem2 upgradeTarget) {
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>(1);
		productList.add(
			QueryProductDetailsParams.Product.newBuilder()
			.setProductId(productId)
			.setProductType(productType)
			.build());
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
			.setProductList(productList)
			.build();
		billingClient.queryProductDetailsAsync(params, (result, list) -> activity.runOnUiThread(() -> handleDetailsForPurchase(result, itemType, productId, list, upgradeTarget)));
	}
	
	/**
	 * Shows the prime start dialog, titled by the monthly or yearly kind; other kinds show
	 * nothing. The message depends on isTrial. The positive button opens the help page, and the
	 * negative one notifies listeners that the message closed.
	 */
	private void showPrimeFinishDialog(PurchaseItem2 purchaseItem) {
		if ((purchaseItem == null) || (purchaseItem.getType() != PurchaseType.Subscription)) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		StringResource stringResource = StringResource.getInstance();
		String text;
		switch (purchaseItem.getItem()) {
		case PRIME_MONTHLY:
			text = stringResource.getText("Canvas_Configuration_AddOn_Prime_Monthly");
			break;
		case PRIME_YEARLY:
			text = stringResource.getText("Canvas_Configuration_AddOn_Prime_Yearly");
			break;
		default:
			return;
		}
		builder.setTitle(text);
		
		String message;
		if (purchaseItem.isTrial()) {
			message = stringResource.getText("Purchase_Finish_Message_Prime_Monthly_With_Trial_30days");
		} else {
			message = stringResource.getText("Purchase_Finish_Message_Prime_Monthly_Without_Trial");
		}
		builder.setMessage(message);
		
		builder.setPositiveButton(stringResource.getText("Purchase_Finish_Message_Prime_HowToCancel"), (dialog, which) -> showPurchaseHelpPage(dialog, which));
		builder.setNegativeButton(stringResource.getText("Close"), (dialog, which) -> onCloseMessageClick(dialog, which));
		builder.show();
	}

	/**
	 * Connection failure while fetching SkuDetails for a launch; the purchase fails and ends.
	 */
	private void onPurchaseUnconnectedFinish(PurchaseItem item) {
		DebugLog.logError(TAG, "doPurchase: billingClient is unconnected.");
		String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
			observer.onPurchaseManagerFinishPurchase();
		}
	}

	/**
	 * Launches the store purchase sheet for a kind, optionally replacing upgradeTarget. Store
	 * details must be cached first; when they are missing they are fetched, and the details
	 * callback calls this method again. The item joins purchasingItems before launch. The
	 * immediate response code is handled here, and the final result arrives through
	 * onPurchasesUpdated.
	 */
	private void launchBillingFlow(PurchaseItem itemType, PurchaseItem2 upgradeTarget) {
		String productId = getProductId(itemType);

		if (productId == null) {
			DebugLog.logError(TAG, "doPurchase: Product Id is null for " + itemType.name());
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(itemType, error);
				observer.onPurchaseManagerFinishPurchase();
			}
			return;
		}
		if (billingClient == null) {
			DebugLog.logError(TAG, "doPurchase: BillingClient class is null.");
			String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(itemType, error);
				observer.onPurchaseManagerFinishPurchase();
			}
			return;
		}
		
		String productType = (itemType.getType() == PurchaseType.Subscription) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

		if (useV2Api) {
			ProductDetails productDetails = null;
			try {
				lock.lock();
				productDetails = productDetailsMap.get(productId);
			} finally {
				lock.unlock();
			}
			
			if (productDetails == null) {
				runWhenConnected(
					() -> queryOwnedSubscription(productId, productType, itemType, upgradeTarget),
					() -> onPurchaseStartUnconnected(itemType));
				return;
			}

			// 最も安い価格のオファーを選択する
			String selectedOfferToken = "";
			List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
			if (offerDetails != null) {
				// Offers are compared by the price of their first pricing phase, so a free-trial
				// offer of 0 micros wins over one of 480000000. Products with no subscription
				// offers keep the starting token.
				long leastPricing = Long.MAX_VALUE;
				for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
					List<ProductDetails.PricingPhase> pricingPhases = offerDetail.getPricingPhases().getPricingPhaseList();
					long priceValue = pricingPhases.get(0).getPriceAmountMicros();
					if (priceValue < leastPricing) {
						leastPricing = priceValue;
						selectedOfferToken = offerDetail.getOfferToken();
					}
				}
			}
			List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>(1);
			productDetailsParamsList.add(
				BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(productDetails)
				.setOfferToken(selectedOfferToken)
				.build());
			
			BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList);
			// A subscription replacing another one switches at once without proration.
			// upgradeToken remembers the old purchase so it is validated after success.
			if ((itemType.getType() == PurchaseType.Subscription) && (upgradeTarget != null) && (upgradeTarget.getType() == PurchaseType.Subscription)) {
				builder.setSubscriptionUpdateParams(
					BillingFlowParams.SubscriptionUpdateParams.newBuilder()
					.setOldPurchaseToken(upgradeTarget.getData())
					.setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION)
					.build());
				upgradeToken = upgradeTarget.getData();
			}
			BillingFlowParams bfp = builder.build();
			
			int responseCode = BillingClient.BillingResponseCode.OK;
			// Added before launching so the later result finds it in flight; it is removed again
			// if launching throws.
			purchasingItems.add(itemType);
			try {
				responseCode = billingClient.launchBillingFlow(activity, bfp).getResponseCode();
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "doPurchase: Failed to invoke the method: launchBillingFlow", e);
				
				CrashReporter.logException(e);
				
				upgradeToken = null;
				purchasingItems.remove(itemType);
				String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
				
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(itemType, ErrorMessages.buildMessage(error, e));
					observer.onPurchaseManagerFinishPurchase();
				}
				return;
			}
			// Non-OK immediate codes are handled the same way handleResponseCode handles them.
			if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
				handlePurchaseCanceled();
			} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				retryPurchaseFlow(itemType);
			} else if (responseCode != BillingClient.BillingResponseCode.OK) {
				handleBillingError(responseCode);
			}
		} else {
			// SkuDetails path: same flow, but the details carry no offers, so nothing is chosen.
			SkuDetails productDetails = null;
			try {
				lock.lock();
				productDetails = skuDetailsMap.get(productId);
			} finally {
				lock.unlock();
			}
			
			if (productDetails == null) {
				runWhenConnected(
					() -> queryProductDetailsForLaunch(productId, productType, itemType, upgradeTarget),
					() -> onPurchaseUnconnectedFinish(itemType));
				return;
			}

			BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(productDetails);

			if ((itemType.getType() == PurchaseType.Subscription) && (upgradeTarget != null) && (upgradeTarget.getType() == PurchaseType.Subscription)) {
				builder.setSubscriptionUpdateParams(
					BillingFlowParams.SubscriptionUpdateParams.newBuilder()
					.setOldPurchaseToken(upgradeTarget.getData())
					.setReplaceProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION)
					.build());
				upgradeToken = upgradeTarget.getData();
			}
			BillingFlowParams bfp = builder.build();

			int responseCode = BillingClient.BillingResponseCode.OK;
			purchasingItems.add(itemType);
			try {
				responseCode = billingClient.launchBillingFlow(activity, bfp).getResponseCode();
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "doPurchase: Failed to invoke the method: launchBillingFlow", e);
				
				CrashReporter.logException(e);
				
				upgradeToken = null;
				purchasingItems.remove(itemType);
				String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
				
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(itemType, ErrorMessages.buildMessage(error, e));
					observer.onPurchaseManagerFinishPurchase();
				}
				return;
			}
			if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
				handlePurchaseCanceled();
			} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
				retryPurchaseFlow(itemType);
			} else if (responseCode != BillingClient.BillingResponseCode.OK) {
				handleBillingError(responseCode);
			}
		}
	}

	/**
	 * SkuDetails version of handleDetailsForPurchase. A null list counts as a failure; on success
	 * the details are cached and the launch is retried.
	 */
	private void handleSkuDetailsForPurchase(BillingResult billingResult, List details, PurchaseItem item, String productId, PurchaseItem2 upgradePurchase) {
		int responseCode = billingResult.getResponseCode();
		if ((responseCode != BillingClient.BillingResponseCode.OK) || (details == null)) {
			String error = getErrorMessage(responseCode);
			DebugLog.logError(TAG, "doPurchase: Failed to get details of payment item: " + item.name() + ", productId=" + productId + ", responseCode=" + responseCode + ", error=" + error);
			if (error == null) {
				error = StringResource.getInstance().getText("Purchase_Error_Unknown_Error");
			}
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
			}
			return;
		}
		
		SkuDetails skuDetails = null;
		for (Iterator iterator = details.iterator(); iterator.hasNext(); ) {
			SkuDetails detail = (SkuDetails)iterator.next();
			if (productId.equals(detail.getSku())) {
				skuDetails = detail;
				break;
			}
		}
		if (skuDetails == null) {
			DebugLog.logError(TAG, "doPurchase: Failed to get details of payment item: " + item.name() + ", productId=" + productId);
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
			}
			return;
		}
		
		try {
			lock.lock();

			skuDetailsMap.put(productId, skuDetails);
		} finally {
			lock.unlock();
		}
		
		launchBillingFlow(item, upgradePurchase);
	}

	/**
	 * Maps a billing response code to display text. Unlisted codes, OK included, give text holding
	 * the number; for example 99 gives "Unknown code: 99".
	 */
	private String getErrorMessage(int responseCode) {
		StringResource stringResource = StringResource.getInstance();
		String error;
		switch (responseCode) {
		case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
			error = stringResource.getText("Purchase_Error_Feature_Not_Supported");
			break;
		case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
			error = stringResource.getText("Purchase_Error_Service_Disconnected");
			break;
		case BillingClient.BillingResponseCode.USER_CANCELED:
			error = stringResource.getText("Purchase_Error_User_Canceled");
			break;
		case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
			error = stringResource.getText("Purchase_Error_Service_Unavailable");
			break;
		case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
			error = stringResource.getText("Purchase_Error_In_App_Purchase");
			break;
		case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
			error = stringResource.getText("Purchase_Error_No_Product_Id");
			break;
		case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			error = "Developer Error";
			break;
		case BillingClient.BillingResponseCode.ERROR:
			error = stringResource.getText("Purchase_Error_Title");
			break;
		case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
			error = stringResource.getText("Purchase_Already_Message");
			break;
		case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
			error = stringResource.getText("Purchase_Error_Item_Not_Owned");
			break;
		default:
			error = ("Unknown code: " + responseCode);
			break;
		}
		return error;
	}

	/**
	 * Fetches SkuDetails for a product about to be launched; the answer goes to
	 * handleSkuDetailsForPurchase.
	 */
	private void queryProductDetailsForLaunch(String productId, String productType, PurchaseItem itemType, PurchaseItem2 upgradeTarget) {
		List<String> productIds = Collections.singletonList(productId);
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
			.setSkusList(productIds)
			.setType(productType)
			.build();
		billingClient.querySkuDetailsAsync(params, (result, list) -> activity.runOnUiThread(() -> handleSkuDetailsForPurchase(result, list, itemType, productId, upgradeTarget)));
	}

	/**
	 * Restarts records left unfinished (BeforePurchase or BeforeValidation). Records whose price
	 * is set go straight to validation. The rest are split into subscription or in-app, and
	 * purchase or restore, and each group gets its own startPurchaseFlow. A record stored under
	 * the older key of its own kind triggers a full restore. It is called from updatePrimeState
	 * with the lock held.
	 */
	private void resumeUnfinishedPurchases() {
		if (billingClient == null) {
			return;
		}

		List<PurchaseItem2> unfinishedItems = new ArrayList<>();
		List<PurchaseItem2> pendingItems = new ArrayList<>();
		List<PurchaseItem2> pendingRestores = new ArrayList<>();
		List<PurchaseItem2> restoredItems = new ArrayList<>();
		boolean restoreRefreshed = false;
		for (String sku : items.keySet()) {
			PurchaseItem2 item = items.get(sku);
			if (item == null) {
				continue;
			}

			if ((item.getState() == PurchaseState.BeforePurchase) || (item.getState() == PurchaseState.BeforeValidation)) {
				// Resumed items count as in flight, so the usual fail and finish events are sent
				// when they end.
				purchasingItems.add(item.getItem());
				
				if (item.isSetPrice()) {
					PurchaseTokenValidator.TokenRequest request = new PurchaseTokenValidator.TokenRequest();
					request.item = item.getItem();
					request.token = item.getData();
					subscriptionsToVerify.add(request);
				} else if (item.getItem().getType() == PurchaseType.Subscription) {
					if (item.isFromRestore()) {
						restoredItems.add(item);
					} else {
						pendingItems.add(item);
					}
				} else {
					if (item.isFromRestore()) {
						pendingRestores.add(item);
					} else {
						unfinishedItems.add(item);
					}
				}
			} else if (getPaymentItemFromKey(sku) == item.getItem()) {
				// 旧形式のキーで保存されている場合はリストアし直す
				restoreRefreshed = true;
			}
		}

		if (subscriptionsToVerify.size() > 0) {
			startVerifyTask();
		}
		if (unfinishedItems.size() > 0) {
			StringBuilder error = new StringBuilder();
			startPurchaseFlow(unfinishedItems, BillingClient.ProductType.INAPP, true, false, false, error);
			if (error.length() > 0) {
				DebugLog.logError(TAG, "resumeUnfinishedPurchases: Failed to start unfinished normal purchases from purchase: " + error);
			}
		}
		if (pendingRestores.size() > 0) {
			StringBuilder error = new StringBuilder();
			// restoring is true here, but with no restore running handleRestoreFailure only logs,
			// so failures of this group stay silent.
			startPurchaseFlow(pendingRestores, BillingClient.ProductType.INAPP, false, true, false, error);
			if (error.length() > 0) {
				DebugLog.logError(TAG, "resumeUnfinishedPurchases: Failed to start unfinished normal purchases from restore: " + error);
			}
		}
		if (pendingItems.size() > 0) {
			StringBuilder error = new StringBuilder();
			startPurchaseFlow(pendingItems, BillingClient.ProductType.SUBS, true, false, false, error);
			if (error.length() > 0) {
				DebugLog.logError(TAG, "resumeUnfinishedPurchases: Failed to start unfinished subscription purchases from purchase: " + error);
			}
		}
		if (restoredItems.size() > 0) {
			StringBuilder error = new StringBuilder();
			startPurchaseFlow(restoredItems, BillingClient.ProductType.SUBS, false, true, false, error);
			if (error.length() > 0) {
				DebugLog.logError(TAG, "resumeUnfinishedPurchases: Failed to start unfinished subscription purchases from restore: " + error);
			}
		}
		
		if (restoreRefreshed) {
			startRestorePurchase();
		}
	}

	/**
	 * Returns the record of this kind with the latest update date, or null if there is none. On a
	 * tie the record found first is kept.
	 */
	public PurchaseItem2 getLatestPurchaseItem(PurchaseItem item) {
		PurchaseItem2 latest;
		try {
			lock.lock();
			latest = null;
			for (String key : items.keySet()) {
				PurchaseItem2 purchaseItem = items.get(key);
				if ((purchaseItem != null) && (purchaseItem.getItem() == item) && ((latest == null) || (purchaseItem.getLastUpdateDate() > latest.getLastUpdateDate()))) {
					latest = purchaseItem;
				}
			}
		} finally {
			lock.unlock();
		}
		return latest;
	}

	/**
	 * Instance form of showPurchasePage using the managed activity; it only logs when none is set.
	 */
	public void showPurchasePage(PurchaseItem item) {
		Activity currentActivity = activity;
		if (currentActivity == null) {
			DebugLog.logError(TAG, "showPurchasePage: activity must been set.");
			return;
		}
		showPurchasePage(item, currentActivity);
	}

	/**
	 * Maps the older fixed keys and purchase URI hosts to kinds, the reverse of getLatestKey. Any
	 * other string, including a purchase token, gives NONE.
	 */
	public PurchaseItem getPaymentItemFromKey(String key) {
		if ("restore".equals(key)) {
			return PurchaseItem.RESTORE;
		}
		if ("default".equals(key)) {
			return PurchaseItem.DEFAULT;
		}
		if ("remove.advertisements".equals(key)) {
			return PurchaseItem.REMOVE_ADVERTISEMENTS;
		}
		if ("function.equivalent".equals(key)) {
			return PurchaseItem.EQUIVALENT_FUNCTION;
		}
		if ("layer.function".equals(key)) {
			return PurchaseItem.LAYER_FUNCTION;
		}
		if ("prime.monthly".equals(key)) {
			return PurchaseItem.PRIME_MONTHLY;
		}
		if ("prime.yearly".equals(key)) {
			return PurchaseItem.PRIME_YEARLY;
		}
		return PurchaseItem.NONE;
	}

	/**
	 * Builds the client with this object as purchase listener and pending purchases enabled, then
	 * connects; onBillingConnected continues once connected. updatePrimeState(false) runs right
	 * away, before the connection completes, and reports lapsed prime items from the loaded
	 * records.
	 */
	public void start() {
		Activity currentActivity = activity;
		if (currentActivity == null) {
			DebugLog.logError(TAG, "start: activity must been set.");
			return;
		}
		billingClient = BillingClient.newBuilder(currentActivity).setListener(this).enablePendingPurchases().build();
		runWhenConnected(this::onBillingConnected, this::onBillingStartFailed);
		updatePrimeState(false);
	}

	/**
	 * The host of a purchase-scheme URI names the kind, using the same keys as getLatestKey.
	 */
	public PurchaseItem getPaymentItemFromUri(URI uri) {
		if (!isPurchaseUri(uri)) {
			return PurchaseItem.NONE;
		}
		return getPaymentItemFromKey(uri.getHost());
	}

	/**
	 * Asks for an item's price and texts; the result comes back through the listener success or
	 * failure callbacks. Calls from other threads are moved to the UI thread first.
	 */
	public void startGetPaymentItemInformation(PurchaseItem item) {
		if (activity == null) {
			DebugLog.logError(TAG, "startGetPaymentItemInformation: activity must been set.");
			return;
		}
		if (!ApplicationUtil.isUIThread()) {
			activity.runOnUiThread(() -> startGetPaymentItemInformation(item));
			return;
		}
		if (billingClient == null) {
			DebugLog.logError(TAG, "startGetPaymentItemInformation: In-app billing is unavailable.");
			String error = StringResource.getInstance().getText("Purchase_Error_No_Permission");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
			}
			return;
		}
		if ((item == null) || (item == PurchaseItem.NONE) || (item == PurchaseItem.RESTORE) || (item == PurchaseItem.DEFAULT)) {
			DebugLog.logError(TAG, "startGetPaymentItemInformation: Invalid item: " + (item != null ? item.name() : "null"));
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
			}
			return;
		}
		String productId = getProductId(item);
		if (productId == null) {
			DebugLog.logError(TAG, "startGetPaymentItemInformation: Product Id is null for " + item.name());
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
			}
			return;
		}
		if (billingClient == null) {
			DebugLog.logError(TAG, "startGetPaymentItemInformation: BillingClient class is null.");
			String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailGetPaymentItemInformation(item, error);
			}
			return;
		}
		runWhenConnected(
			() -> queryProductDetails(item, productId),
			() -> onDetailsUnconnected(item));
	}

	/**
	 * There is no login step, so listeners are told at once that login finished.
	 */
	public void startLogin() {
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFinishLogin();
		}
	}

	/**
	 * Entry point for buying an item. An active record of an owned kind is reported as already
	 * purchased. In-app items launch directly. Subscriptions first look for owned subscriptions,
	 * so buying a different plan replaces the current one.
	 */
	public void startPurchasePaymentItem(PurchaseItem item) {
		if (activity == null) {
			DebugLog.logError(TAG, "startPurchasePaymentItem: activity must been set.");
			return;
		}
		if (!ApplicationUtil.isUIThread()) {
			activity.runOnUiThread(() -> startPurchasePaymentItem(item));
			return;
		}
		if (billingClient == null) {
			DebugLog.logError(TAG, "startPurchasePaymentItem: In-app billing is unavailable.");
			String error = StringResource.getInstance().getText("Purchase_Error_No_Permission");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
				observer.onPurchaseManagerFinishPurchase();
			}
			return;
		}
		if ((item == null) || (item == PurchaseItem.NONE) || (item == PurchaseItem.RESTORE) || (item == PurchaseItem.DEFAULT)) {
			DebugLog.logError(TAG, "startPurchasePaymentItem: Invalid item: " + item);
			String error = StringResource.getInstance().getText("Purchase_Error_No_Product_Id");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
				observer.onPurchaseManagerFinishPurchase();
			}
			return;
		}
		try {
			lock.lock();
			// If no active record of the kind is found, the loop ends without returning and the
			// purchase goes ahead.
			if (ownedItems.contains(item)) {
				DebugLog.logWarning(TAG, "startPurchasePaymentItem: Already purchased item: " + item.name());
				for (String key : items.keySet()) {
					PurchaseItem2 purchaseItem = items.get(key);
					if ((purchaseItem == null) || (purchaseItem.getItem() != item) || !PurchaseUtil.isActive(purchaseItem)) {
						continue;
					}
					for (PurchaseManagerListener observer : listeners) {
						observer.onPurchaseManagerNotifyAlreadyPurchasedPaymentItem(purchaseItem);
						observer.onPurchaseManagerFinishPurchase();
					}
					return;
				}
			}
		} finally {
			lock.unlock();
		}
		if (item.getType() != PurchaseType.Subscription) {
			launchBillingFlow(item, null);
		} else {
			if (billingClient == null) {
				DebugLog.logError(TAG, "startPurchasePaymentItem: BillingClient class is null.");
				String error = StringResource.getInstance().getText("Purchase_Error_In_App_Purchase");
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(item, error);
					observer.onPurchaseManagerFinishPurchase();
				}
				return;
			}
			Runnable canceled = () -> onPurchaseUnconnected(item);
			runWhenConnected(() -> queryPurchasesForSubscription(item, canceled), canceled);
		}
	}

	/**
	 * Returns a copy, so callers cannot change ownedItems.
	 */
	public List<PurchaseItem> getPurchasedItems() {
		List<PurchaseItem> list;
		try {
			lock.lock();
			list = new ArrayList<>(ownedItems.size());
			list.addAll(ownedItems);
		} finally {
			lock.unlock();
		}
		return list;
	}

	/**
	 * Starts a restore: the INAPP stage, then SUBS, then validation, ending in finishRestore. A
	 * call while a restore runs is ignored. Without a client the restore ends at once with a
	 * no-permission error.
	 */
	public void startRestorePurchase() {
		if (activity == null) {
			DebugLog.logError(TAG, "startRestorePurchase: activity must been set.");
			return;
		}
		if (!ApplicationUtil.isUIThread()) {
			activity.runOnUiThread(this::startRestorePurchase);
			return;
		}
		if (restoring) {
			DebugLog.logWarning(TAG, "startRestorePurchase: Already restoring now.");
			return;
		}
		restoring = true;
		restoreErrorMessage = null;
		if (billingClient == null) {
			DebugLog.logError(TAG, "startRestorePurchase: In-app billing is unavailable.");
			restoreErrorMessage = StringResource.getInstance().getText("Purchase_Error_No_Permission");
			finishRestore();
			return;
		}
		queryRestorablePurchases(BillingClient.ProductType.INAPP);
	}

	/**
	 * Sets the linked flag on the first record whose last purchase id equals linkId, and saves
	 * only if the flag changed.
	 */
	public void updateLinkState(boolean linked, String linkId) {
		boolean changed = false;
		try {
			lock.lock();
			for (String key : items.keySet()) {
				PurchaseItem2 item = items.get(key);
				if ((item == null) || !item.getLastPurchaseId().equals(linkId)) {
					continue;
				}
				if (item.isLinked() != linked) {
					item.setLinked(linked);
					changed = true;
				}
				break;
			}
		} finally {
			lock.unlock();
		}
		if (changed) {
			savePurchases();
		}
	}

	/**
	 * Validator success. Each validated record is merged; then a deferred flow resumes, or else a
	 * running restore finishes, and queued requests start the next run. verifyTask is cleared
	 * before those steps so startVerifyTask can start again.
	 */
	@Override
	public void onValidated(PurchaseTokenValidator validator, List<PurchaseItem2> validatedItems) {
		if (verifyTask != validator) {
			return;
		}
		for (PurchaseItem2 item : validatedItems) {
			handlePurchaseItem(item);
		}
		verifyTask = null;
		if (changingItem != PurchaseItem.NONE) {
			finishPurchasingValidation();
		} else if (restoring) {
			finishRestore();
		}
		if (subscriptionsToVerify.size() > 0) {
			startVerifyTask();
		}
	}

	/**
	 * Recognises login URIs by scheme alone.
	 */
	public boolean isPurchaseLoginUri(URI uri) {
		if ((uri == null) || (uri.getScheme() == null)) {
			return false;
		}
		return uri.getScheme().equals("ibispaintpurchaselogin");
	}

	/**
	 * Validator failure. The error text comes from the error type plus an optional detail line. An
	 * InvalidToken error drops the record of each requested token. The error then goes to the
	 * deferred flow, or to the running restore, or else to every in-flight item, and the purchase
	 * ends.
	 */
	@Override
	public void onValidationFailed(PurchaseTokenValidator validator, List<PurchaseTokenValidator.TokenRequest> requests, PurchaseTokenValidator.ErrorCode errorType, String detail) {
		if (verifyTask != validator) {
			return;
		}
		StringBuilder error = new StringBuilder();
		StringResource stringResource = StringResource.getInstance();
		switch (errorType) {
		case InvalidParameter:
			error.append(stringResource.getText("Glape_Error_General_Invalid_Parameter"));
			break;
		case FailRequest:
			error.append(stringResource.getText("Purchase_Error_Fail_Request"));
			break;
		case FailParseResponse:
			error.append(stringResource.getText("Purchase_Error_Bad_Response"));
			break;
		case BadResponse:
			error.append(stringResource.getText("Purchase_Error_Unknown_Purchase_Response"));
			break;
		case InvalidToken:
			error.append(stringResource.getText("Purchase_Error_Bad_Purchases"));
			break;
		default:
			error.append(stringResource.getText("Purchase_Error_Unknown_Error"));
			break;
		}
		if (detail.length() > 0) {
			error.append('\n');
			error.append(IbisPaintApplication.getApplication().getResources().getString(R.string.browser_error_detail)
				.replace("###DETAIL###", detail));
		}
		if ((errorType == PurchaseTokenValidator.ErrorCode.InvalidToken) && (requests != null)) {
			for (PurchaseTokenValidator.TokenRequest request : requests) {
				removeCanceledItem(request.token);
			}
		}
		if (changingItem != PurchaseItem.NONE) {
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(changingItem, error.toString());
				observer.onPurchaseManagerFinishPurchase();
			}
		} else if (restoring) {
			restoreErrorMessage = error.toString();
			finishRestore();
		} else {
			for (PurchaseItem item : purchasingItems) {
				for (PurchaseManagerListener observer : listeners) {
					observer.onPurchaseManagerFailPurchasePaymentItem(item, error.toString());
				}
			}
			purchasingItems.clear();
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFinishPurchase();
			}
		}
		verifyTask = null;
		if (subscriptionsToVerify.size() > 0) {
			startVerifyTask();
		}
	}

	/**
	 * True only for the transit scheme with host purchase and path /premium.
	 */
	public boolean isPremiumTransitUri(URI uri) {
		if ((uri == null) || (uri.getScheme() == null)) {
			return false;
		}
		if (!uri.getScheme().equals("ibispainttransit")) {
			return false;
		}
		if (!"purchase".equals(uri.getHost())) {
			return false;
		}
		return uri.getPath().equals("/premium");
	}

	/**
	 * Billing result for a launched flow. While the activity is stopped the result is queued and
	 * replayed later by onActivityStart, onActivityRestart or onBillingConnected.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		if (!activityStarted) {
			delayedResults.add(new DelayedResult(responseCode, purchases));
			return;
		}
		handleResponseCode(responseCode, purchases);
	}

	/**
	 * Validator cancelled. The deferred flow fails, or a running restore is cancelled, or else the
	 * in-flight items are reported as canceled.
	 */
	@Override
	public void onValidationCancelled(PurchaseTokenValidator validator) {
		if (verifyTask != validator) {
			return;
		}
		verifyTask = null;
		if (changingItem != PurchaseItem.NONE) {
			String error = StringResource.getInstance().getText("Purchase_Error_Unknown_Purchase_Response");
			for (PurchaseManagerListener observer : listeners) {
				observer.onPurchaseManagerFailPurchasePaymentItem(changingItem, error);
				observer.onPurchaseManagerFinishPurchase();
			}
		} else if (restoring) {
			handleRestoreCanceled();
		} else {
			handlePurchaseCanceled();
		}
		if (subscriptionsToVerify.size() > 0) {
			startVerifyTask();
		}
	}

	/**
	 * Recognises purchase URIs by the scheme that getPurchaseScheme returns.
	 */
	public boolean isPurchaseUri(URI uri) {
		if ((uri == null) || (uri.getScheme() == null)) {
			return false;
		}
		return uri.getScheme().equals("ibispaintpurchase");
	}

	/**
	 * Reads the owned-kind summary under the lock; it does not look at individual records.
	 */
	public boolean hasPurchasedItem() {
		try {
			lock.lock();
			return ownedItems.size() > 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * True only when the kind is in ownedItems, which means it had an active record when the set
	 * was last rebuilt.
	 */
	public boolean isPurchased(PurchaseItem item) {
		if (item == null) {
			return false;
		}
		try {
			lock.lock();
			return ownedItems.contains(item);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * True only for the transit scheme with host purchase and path /removead.
	 */
	public boolean isRemoveAdTransitUri(URI uri) {
		if ((uri == null) || (uri.getScheme() == null)) {
			return false;
		}
		if (!uri.getScheme().equals("ibispainttransit")) {
			return false;
		}
		if (!"purchase".equals(uri.getHost())) {
			return false;
		}
		return uri.getPath().equals("/removead");
	}

	/**
	 * Reloads items and ownedItems from PurchaseUtil storage, keyed by token, and reads
	 * restoreCompleted back. Without a device UUID nothing changes. On a load error both
	 * collections stay cleared.
	 */
	public void loadPurchases() {
		ConfigurationChunk chunk = ConfigurationChunk.getInstance();
		String uuid = chunk.getDeviceUUID();
		if ((uuid == null) || (uuid.length() <= 0)) {
			DebugLog.logWarning(TAG, "loadPurchase: UUID is unavailable.");
			return;
		}
		try {
			lock.lock();
			items.clear();
			ownedItems.clear();
			StringBuilder error = new StringBuilder();
			List<PurchaseItem2> list = PurchaseUtil.loadPurchases(error);
			if ((error.length() <= 0) && (list != null)) {
				for (PurchaseItem2 item : list) {
					items.put(item.getData(), item);
					if (PurchaseUtil.isActive(item)) {
						ownedItems.add(item.getItem());
					}
				}
				restoreCompleted = chunk.getRestoredPurchasing();
				return;
			}
			DebugLog.logError(TAG, "loadPurchase: Failed to load the purchase data: " + error);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Ignores nulls and observers already registered.
	 */
	public void addPurchaseObserver(PurchaseManagerListener observer) {
		if (observer == null) {
			DebugLog.logWarning(TAG, "addPurchaseObserver: Parameter observer can't be a null.");
			return;
		}
		if (listeners.contains(observer)) {
			return;
		}
		listeners.add(observer);
	}

	/**
	 * Restores the in-flight kinds, the restoring flag and the queued results saved by
	 * onActivitySaveInstanceState. Codes that map to NONE are dropped. A non-null bundle also
	 * makes the connect-time recheck look only at subscriptions past expiry.
	 */
	public void onActivityCreate(Bundle bundle) {
		restoredFromBundle = (bundle != null);
		if (restoredFromBundle) {
			ArrayList<Integer> purchasingList = bundle.getIntegerArrayList("__PurchaseManager_PurchasingItemList");
			if (purchasingList != null) {
				for (Integer value : purchasingList) {
					PurchaseItem item = PurchaseItem.fromCode(value);
					if (item != PurchaseItem.NONE) {
						purchasingItems.add(item);
					}
				}
			}
			restoring = bundle.getBoolean("__PurchaseManager_IsRestoring");
			ArrayList<Parcelable> resultList = bundle.getParcelableArrayList("__PurchaseManager_DelayedResultList");
			if (resultList != null) {
				for (Parcelable parcelable : resultList) {
					delayedResults.add(new DelayedResult((Bundle) parcelable));
				}
			}
		}
	}

	/**
	 * Cancels a running validator after detaching this listener, so no callback follows. A ready
	 * client is disconnected and set to null; a client that is not ready is kept.
	 */
	public void onActivityDestroy() {
		AsyncTask task = verifyTask;
		if ((task != null) && (task.getStatus() == AsyncTask.Status.RUNNING)) {
			verifyTask.setListener(null);
			verifyTask.cancel(true);
			verifyTask = null;
		}
		BillingClient client = billingClient;
		if ((client != null) && client.isReady()) {
			try {
				billingClient.endConnection();
			} catch (Exception e) {
				DebugLog.logErrorThrowable(TAG, "onActivityDestroy: Failed to stop BillingClient.", e);
				CrashReporter.logException(e);
			}
			billingClient = null;
		}
	}

	public void cancelLogin() {
		for (PurchaseManagerListener observer : listeners) {
			observer.onPurchaseManagerFinishLogin();
		}
	}

	/**
	 * Order: report lapsed prime items, reload records from storage, replay queued results, resume
	 * unfinished records and report again, then recheck subscriptions past expiry.
	 */
	public void onActivityRestart() {
		updatePrimeState(false);
		loadPurchases();
		if (delayedResults.size() > 0) {
			processDelayedResults();
		}
		updatePrimeState(true);
		checkSubscriptions(true);
	}

	/**
	 * With resume set, unfinished records are restarted first. Then each prime kind with no active
	 * record is dropped from ownedItems, with expiry or cancel events, all under the lock.
	 */
	public void updatePrimeState(boolean resume) {
		try {
			lock.lock();
			if (resume) {
				resumeUnfinishedPurchases();
			}
			notifyExpiredItems(PurchaseItem.PRIME_MONTHLY);
			notifyExpiredItems(PurchaseItem.PRIME_YEARLY);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Prunes storage directly, not items. An inactive, lapsed record is removed unless it is the
	 * most recently updated subscription of its kind. Example: two lapsed monthly records updated
	 * at 100 and 200 keep only the one at 200, and a lapsed in-app record is removed. It saves
	 * only when something was removed.
	 */
	public void cleanupPurchases() {
		ConfigurationChunk chunk = ConfigurationChunk.getInstance();
		String uuid = chunk.getDeviceUUID();
		if ((uuid == null) || (uuid.length() <= 0)) {
			DebugLog.logWarning(TAG, "cleanupPurchases: UUID is unavailable.");
			return;
		}
		StringBuilder error = new StringBuilder();
		List<PurchaseItem2> list = PurchaseUtil.loadPurchases(error);
		if ((error.length() > 0) || (list == null)) {
			DebugLog.logError(TAG, "cleanupPurchases: Failed to load the purchase data: " + error);
			return;
		}
		// アイテムごとに最新のサブスクリプションを残す
		Map<PurchaseItem, PurchaseItem2> latestItems = new HashMap<>();
		for (PurchaseItem2 item : list) {
			if (item.getType() != PurchaseType.Subscription) {
				continue;
			}
			PurchaseItem paymentItem = item.getItem();
			PurchaseItem2 latest = latestItems.get(paymentItem);
			if ((latest != null) && (item.getLastUpdateDate() <= latest.getLastUpdateDate())) {
				continue;
			}
			latestItems.put(paymentItem, item);
		}
		List<PurchaseItem2> remainItems = new ArrayList<>(list.size());
		for (PurchaseItem2 item : list) {
			if (!PurchaseUtil.isActive(item) && PurchaseUtil.isLapsed(item) && (item != latestItems.get(item.getItem()))) {
				DebugLog.logDebug(TAG, "cleanupPurchases: This item is no longer needed: " + item);
				continue;
			}
			remainItems.add(item);
		}
		if (list.size() == remainItems.size()) {
			return;
		}
		String saveError = PurchaseUtil.savePurchases(remainItems);
		if ((saveError != null) && (saveError.length() > 0)) {
			DebugLog.logError(TAG, "cleanupPurchases: Failed to save the purchase data: " + saveError);
			return;
		}
		chunk.save();
	}

	/**
	 * Saves the in-flight kinds as int codes, the restoring flag and the queued results as
	 * bundles; onActivityCreate reads them back.
	 */
	public void onActivitySaveInstanceState(Bundle bundle) {
		ArrayList<Integer> purchasingList = new ArrayList<>(purchasingItems.size());
		for (PurchaseItem item : purchasingItems) {
			purchasingList.add(Integer.valueOf(item.getCode()));
		}
		bundle.putIntegerArrayList("__PurchaseManager_PurchasingItemList", purchasingList);
		bundle.putBoolean("__PurchaseManager_IsRestoring", restoring);
		ArrayList<Bundle> resultList = new ArrayList<>(delayedResults.size());
		for (DelayedResult result : delayedResults) {
			resultList.add(result.toBundle());
		}
		bundle.putParcelableArrayList("__PurchaseManager_DelayedResultList", resultList);
	}

	/**
	 * From here on, results are handled at once, and anything queued while stopped is replayed.
	 */
	public void onActivityStart() {
		activityStarted = true;
		if (delayedResults.size() > 0) {
			processDelayedResults();
		}
	}

	/**
	 * Formats a price in the currency of the first cached details that has a currency code, using
	 * the default locale's currency format. It returns an empty string when no details are cached
	 * yet or formatting throws.
	 */
	public String formatPrice(float price) {
		String currencyCode;
		try {
			lock.lock();
			boolean useProductDetails = useV2Api;
			currencyCode = null;
			if (useProductDetails) {
				for (String key : productDetailsMap.keySet()) {
					ProductDetails details = productDetailsMap.get(key);
					if (details == null) {
						continue;
					}
					currencyCode = toPriceInfoFromProduct(details).currencyCode;
					if ((currencyCode != null) && (currencyCode.length() > 0)) {
						break;
					}
				}
			} else {
				for (String key : skuDetailsMap.keySet()) {
					SkuDetails details = skuDetailsMap.get(key);
					if (details == null) {
						continue;
					}
					currencyCode = toPriceInfoFromSku(details).currencyCode;
					if ((currencyCode != null) && (currencyCode.length() > 0)) {
						break;
					}
				}
			}
		} finally {
			lock.unlock();
		}
		if (currencyCode == null) {
			DebugLog.logWarning(TAG, "formatPrice: Currency code has not been acquired yet.");
			return "";
		}
		try {
			NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
			currencyFormat.setCurrency(Currency.getInstance(currencyCode));
			return currencyFormat.format(price);
		} catch (Exception e) {
			DebugLog.logError(TAG, "formatPrice: Failed to format price.");
			return "";
		}
	}

	/**
	 * Ignores nulls; removing an observer that is not registered has no effect.
	 */
	public void removePurchaseObserver(PurchaseManagerListener observer) {
		if (observer == null) {
			DebugLog.logWarning(TAG, "removePurchaseObserver: Parameter observer can't be a null.");
			return;
		}
		listeners.remove(observer);
	}

	/**
	 * Writes all records through PurchaseUtil and, on success, stores restoreCompleted in the
	 * configuration chunk. Without a device UUID nothing is written. It takes the reentrant lock
	 * itself, so callers that already hold it can call it.
	 */
	public void savePurchases() {
		ConfigurationChunk chunk = ConfigurationChunk.getInstance();
		String uuid = chunk.getDeviceUUID();
		if ((uuid == null) || (uuid.length() <= 0)) {
			DebugLog.logWarning(TAG, "savePurchase: UUID is unavailable.");
			return;
		}
		try {
			lock.lock();
			Set<String> keys = items.keySet();
			List<PurchaseItem2> list = new ArrayList<>(keys.size());
			for (String key : keys) {
				list.add(items.get(key));
			}
			String error = PurchaseUtil.savePurchases(list);
			if ((error != null) && (error.length() > 0)) {
				DebugLog.logError(TAG, "savePurchase: Failed to save the purchase data: " + error);
				return;
			}
			chunk.setRestoredPurchasing(restoreCompleted);
			chunk.save();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same scheme that isPurchaseUri accepts.
	 */
	public String getPurchaseScheme() {
		return "ibispaintpurchase";
	}

	public boolean isAvailable() {
		return true;
	}

	public boolean isPrimeMember() {
		return isPurchased(PurchaseItem.PRIME_MONTHLY) || isPurchased(PurchaseItem.PRIME_YEARLY);
	}

	/**
	 * False before start, after a failed first connection, and after onActivityDestroy closed a
	 * ready client.
	 */
	public boolean canMakePurchases() {
		return billingClient != null;
	}

	public void onActivityPause() {
	}

	public void onActivityRestoreInstanceState(Bundle bundle) {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void onActivityResume() {
	}

	/**
	 * From here on, onPurchasesUpdated queues results until the activity starts again.
	 */
	public void onActivityStop() {
		activityStarted = false;
	}

	/**
	 * Fixed key per kind, used by records stored in the older format. handlePurchaseItem falls
	 * back to it when a token lookup misses, and replaceOldItemKey moves such records to their
	 * token.
	 */
	public String getLatestKey(PurchaseItem itemType) {
		switch (itemType) {
		case LAYER_FUNCTION:
			return "layer.function";
		case EQUIVALENT_FUNCTION:
			return "function.equivalent";
		case REMOVE_ADVERTISEMENTS:
			return "remove.advertisements";
		case PRIME_MONTHLY:
			return "prime.monthly";
		case PRIME_YEARLY:
			return "prime.yearly";
		case RESTORE:
			return "restore";
		case DEFAULT:
			return "default";
		default:
			return null;
		}
	}

	/**
	 * Activity開始前に受け取った購入結果
	 */
	private static class DelayedResult {

		/**
		 * Billing response code and the purchases it came with; the purchases may be null.
		 */
		private int responseCode;
		private List<Purchase> purchases;

		public DelayedResult(int responseCode, List<Purchase> purchases) {
			this.responseCode = responseCode;
			this.purchases = purchases;
		}

		/**
		 * Flattens the purchases into alternating original JSON and signature strings; two
		 * purchases give json1, sig1, json2, sig2. A null list writes no Purchases entry, which
		 * reads back as null.
		 */
		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putInt("ResponseCode", responseCode);
			if (purchases != null) {
				ArrayList<String> detailList = new ArrayList<String>(purchases.size() * 2);
				for (Purchase purchase : purchases) {
					detailList.add(purchase.getOriginalJson());
					detailList.add(purchase.getSignature());
				}
				bundle.putStringArrayList("Purchases", detailList);
			}
			return bundle;
		}

		/**
		 * Rebuilds the purchases from the pairs written by toBundle. A missing code defaults to
		 * OK, and a pair whose JSON fails to parse is skipped while the rest are kept.
		 */
		public DelayedResult(Bundle source) {
			if (source == null) {
				return;
			}
			
			responseCode = source.getInt("ResponseCode", BillingClient.BillingResponseCode.OK);
			ArrayList<String> detailList = source.getStringArrayList("Purchases");
			if (detailList != null) {
				int size = detailList.size();
				purchases = new ArrayList<Purchase>(size);
				// The index steps by 2 because each purchase takes one JSON string followed by one
				// signature.
				for (int i = 0; i < size; i += 2) {
					try {
						purchases.add(new Purchase(detailList.get(i), detailList.get(i + 1)));
					} catch (JSONException e) {
						DebugLog.logErrorThrowable(TAG, "PurchaseResult: Failed to parse JSON.", e);
					}
				}
			}
		}

		public List<Purchase> getPurchases() {
			return purchases;
		}
		
		public int getResponseCode() {
			return responseCode;
		}
	}
	
}
