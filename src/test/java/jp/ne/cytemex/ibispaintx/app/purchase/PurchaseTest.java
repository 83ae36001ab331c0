/*
 * Exercises the purchase code as the paint screen uses it: the PurchaseManager of
 * IbisPaintActivity, the PurchaseActivity page it starts, PurchaseItem2 records, and
 * PurchaseTokenValidator talking to a local HTTP server. Listener callbacks are captured by a
 * dynamic proxy into the shared events list, and tests assert on the exact order of callback names
 * and arguments. Here, buying, restoring and price queries are expected to fail with
 * Purchase_Error_No_Permission, and links on the page are expected to end in error dialogs.
 * Validator callbacks arrive only after the main looper is idled, so validate idles it before
 * reading events.
 */
package jp.ne.cytemex.ibispaintx.app.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Every recorder proxy of this instance appends here; JUnit makes a new instance per test, and
     * validate clears the list between calls.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set by enginePurchaseManager; followLinkOnPurchasePage and the tests then read started
     * intents and the manager from it.
     */
    private IbisPaintActivity paint;

    /** Records each call of a listener interface as "name[args]". */
    private <T> T recorder(Class<T> type) {
        // One proxy implements the whole listener interface, so callbacks need no hand-written
        // stub.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Calls declared on Object are answered by identity with the first argument, as equals
            // needs, and are never recorded.
            if (method.getDeclaringClass() == Object.class) {
                return proxy == args[0];
            }
            // Strips a leading on or onPurchaseManager, so onPurchaseManagerX and onX are both
            // stored as X; arguments are appended as, for example, [PRIME_MONTHLY,
            // Purchase_Error_No_Permission], and a call with no arguments adds no brackets.
            events.add(method.getName().replaceAll("^on(PurchaseManager)?", "") + (args == null ? "" : Arrays.toString(args)));
            return null;
        }));
    }

    /** The paint screen's manager once the application has started its managers; the engine reaches it through PurchaseManagerAdapter. */
    private PurchaseManager enginePurchaseManager() {
        paint = Robolectric.buildActivity(IbisPaintActivity.class).setup().get();
        // startManagers runs before the observer is added, so the observer is attached to the
        // manager the started application uses.
        paint.startManagers();
        paint.getPurchaseManager().addPurchaseObserver(recorder(PurchaseManagerListener.class));
        return paint.getPurchaseManager();
    }

    /** The purchase page, started with the intent PurchaseManager.showPurchasePage builds; follows a link of the page. */
    private String followLinkOnPurchasePage(PurchaseItem item, String link) {
        // The shadow records the intent showPurchasePage starts instead of launching it, and the
        // next line builds the page from exactly that intent.
        enginePurchaseManager().showPurchasePage(item);
        PurchaseActivity page = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(paint).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.purchase_web_view);
        // The page's client consumes purchase links (true) and answers with an alert dialog whose
        // message is returned, for example Purchase_Error_Start.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void purchasePageLoadsFromServiceUrlWithItemKey() {
        enginePurchaseManager().showPurchasePage(PurchaseItem.PRIME_MONTHLY);
        PurchaseActivity page = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(paint).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.purchase_web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL is the service URL plus purchase.jsp, the item's key as type, platformType=1 and
        // an empty purchased list, since nothing is owned; other parameters may vary, so only the
        // prefix and that fragment are checked.
        assertTrue(url, url.startsWith(ApplicationUtil.getServiceUrl() + "purchase.jsp?type=prime.monthly&platformType=1&") && url.contains("&purchased=&"));
        assertEquals(ApplicationUtil.getHttpRequestCustomHeaderValue(), shadowOf(web).getLastAdditionalHttpHeaders().get(ApplicationUtil.getHttpRequestCustomHeaderName()));
        assertFalse(page.isFinishing());

        // Without a PAYMENT_ITEM extra there is nothing to sell, and the page finishes at once.
        assertTrue(Robolectric.buildActivity(PurchaseActivity.class, new Intent()).setup().get().isFinishing());

        // With no active network, the page shows its error frame and the offline message instead
        // of the WebView, yet still sets its title from the item.
        shadowOf(paint.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PurchaseActivity offline = Robolectric.buildActivity(PurchaseActivity.class, new Intent().putExtra("PAYMENT_ITEM", PurchaseItem.REMOVE_ADVERTISEMENTS.getCode())).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.purchase_connection_error_frame).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.purchase_web_view).getVisibility());
        assertEquals(offline.getString(R.string.Browser_Error_Connection_Offline), ((TextView) offline.findViewById(R.id.purchase_connection_error_description_text_view)).getText().toString());
        assertEquals("Canvas_Configuration_AddOn_RemoveAds", ((TextView) offline.findViewById(R.id.purchase_title_text_view)).getText().toString());
    }

    @Test
    public void buyingWhileUnpaidFailsAndNothingIsOwned() {
        assertEquals("Purchase_Error_Start", followLinkOnPurchasePage(PurchaseItem.REMOVE_ADVERTISEMENTS, "ibispaintpurchase://remove.advertisements"));

        // A direct purchase reports the failure and then FinishPurchase, in that order, and leaves
        // the item unowned.
        paint.getPurchaseManager().startPurchasePaymentItem(PurchaseItem.PRIME_MONTHLY);
        assertEquals(Arrays.asList("FailPurchasePaymentItem[PRIME_MONTHLY, Purchase_Error_No_Permission]", "FinishPurchase"), events);
        assertFalse(paint.getPurchaseManager().isPurchased(PurchaseItem.PRIME_MONTHLY));
    }

    @Test
    public void restoreWhileUnpaidEndsWithRestoreError() {
        assertEquals("RestorePurchase_Error_Message", followLinkOnPurchasePage(PurchaseItem.PRIME_YEARLY, "ibispaintpurchase://restore"));

        // A direct restore reports only the error callback, with no separate finish call.
        paint.getPurchaseManager().startRestorePurchase();
        assertEquals(Arrays.asList("FinishRestorePurchaseWithError[Purchase_Error_No_Permission]"), events);
    }

    @Test
    public void priceInformationWhileUnpaidFails() {
        // A price query fails with a single callback for the requested item.
        enginePurchaseManager().startGetPaymentItemInformation(PurchaseItem.PRIME_YEARLY);
        assertEquals(Arrays.asList("FailGetPaymentItemInformation[PRIME_YEARLY, Purchase_Error_No_Permission]"), events);
    }

    @Test
    public void nothingIsOwnedAndRecordsSurviveStorage() throws Exception {
        PurchaseManager manager = enginePurchaseManager();
        // On a fresh manager, every ownership query is false and the owned list is empty.
        assertFalse(manager.isPurchased(PurchaseItem.REMOVE_ADVERTISEMENTS) || manager.isPrimeMember() || manager.hasPurchasedItem());
        assertTrue(manager.getPurchasedItems().isEmpty());

        // Each field is set to a value other than its default, including non-ASCII data, so that
        // assertEquals fails if serialize and deserialize lose or reorder any of them.
        PurchaseItem2 record = subscription(PurchaseState.Purchased, 5000L);
        record.setLastPurchaseId("GPA.1..3");
        record.setCancellationReason(CancelReason.UserCancel);
        record.setPrice(4.8);
        record.setCurrency("JPY");
        record.setTrial(true);
        record.setData("token-\u30c8\u30fc\u30af\u30f3");
        record.setLastUpdateDate(7000L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        record.serialize(new DataOutputStream(bytes));
        PurchaseItem2 read = new PurchaseItem2();
        read.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(record, read);
    }

    /**
     * Builds a Subscription record for PRIME_MONTHLY with the given state and expiry; every other
     * field keeps its default.
     */
    private static PurchaseItem2 subscription(PurchaseState state, long expire) {
        PurchaseItem2 item = new PurchaseItem2();
        item.setType(PurchaseType.Subscription);
        item.setItem(PurchaseItem.PRIME_MONTHLY);
        item.setState(state);
        item.setLastExpireDate(expire);
        return item;
    }

    @Test
    public void mergeMovesStateAndExpiryOnlyForward() {
        PurchaseItem2 stored = subscription(PurchaseState.Purchased, 5000L);
        stored.setSetPrice(true);
        // merge returns whether the stored record changed: an earlier state (BeforeValidation,
        // despite expiry 9000) and an earlier expiry (4000 < 5000) are both refused, so state,
        // expiry and the price flag stay.
        assertFalse(stored.merge(subscription(PurchaseState.BeforeValidation, 9000L), true));
        assertFalse(stored.merge(subscription(PurchaseState.Purchased, 4000L), true));
        assertEquals(PurchaseState.Purchased, stored.getState());
        assertEquals(5000L, stored.getLastExpireDate());
        assertTrue(stored.isSetPrice());

        // Canceled with expiry 6000 is accepted, and both state and expiry are taken over.
        assertTrue(stored.merge(subscription(PurchaseState.Canceled, 6000L), true));
        assertEquals(PurchaseState.Canceled, stored.getState());
        assertEquals(6000L, stored.getLastExpireDate());

        PurchaseItem2 other = subscription(PurchaseState.Purchased, 1L);
        other.setItem(PurchaseItem.PRIME_YEARLY);
        // A different item is accepted even with expiry 1; the record takes the new item and
        // resets isSetPrice, since its price no longer applies.
        assertTrue(stored.merge(other, true));
        assertEquals(PurchaseItem.PRIME_YEARLY, stored.getItem());
        assertFalse(stored.isSetPrice());
    }

    @Test
    public void tokenValidatorPostsToServiceAndHandlesReplies() throws Exception {
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the service URL is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Stores each body followed by the custom header's value; replies result 1 with one
        // purchase for token good, result 0 with an error for down, and result -1 for anything
        // else.
        server.createContext("/manageSubscription.jsp", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(body + exchange.getRequestHeaders().getFirst(ApplicationUtil.getHttpRequestCustomHeaderName()));
            byte[] reply = (body.contains("\"token\":\"good\"") ? "{\"result\":1,\"purchases\":[{\"token\":\"good\",\"item\":4,\"last_purchase_date\":1000,\"last_purchase_id\":\"GPA.1..0\",\"last_expire_date\":4102444800000,\"renew_state\":true}]}"
                    : body.contains("\"token\":\"down\"") ? "{\"result\":0,\"error\":\"maintenance\"}" : "{\"result\":-1,\"error\":\"revoked\"}").getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the reply's byte count, or the client may read a
            // truncated or hanging body.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The service URL is taken from app.serviceUrl; the old value is restored in finally so
        // later tests see the original URL.
        String saved = System.getProperty("app.serviceUrl");
        System.setProperty("app.serviceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            String validated = validate(PurchaseItem.PRIME_MONTHLY, "good");
            assertTrue(validated, validated.startsWith("Validated[") && validated.contains("item=PRIME_MONTHLY, state=Purchased,")
                    && validated.contains("lastExpireDate=4102444800000,") && validated.contains("autoRenewState=true,") && validated.contains("data='good'"));
            // The header value after the closing brace shows that the validator sent the custom
            // header.
            assertTrue(bodies.get(0).endsWith("}" + ApplicationUtil.getHttpRequestCustomHeaderValue()));
            // Cuts the appended header off at the last brace so that only the JSON body is parsed.
            JSONObject sent = new JSONObject(bodies.get(0).substring(0, bodies.get(0).lastIndexOf('}') + 1));
            assertEquals("token", sent.getString("mode"));
            // The token request carries item code 4 for PRIME_MONTHLY, the same code the server
            // returns in its reply.
            assertEquals("{\"item\":4,\"token\":\"good\",\"force\":true}", sent.getJSONArray("purchase_tokens").getJSONObject(0).toString());

            // Result 0 maps to FailRequest and result -1 to InvalidToken, each with the server's
            // error text; NONE is refused as InvalidParameter before any request, so only three
            // bodies arrive.
            assertTrue(validate(PurchaseItem.PRIME_MONTHLY, "down").endsWith("FailRequest, maintenance]"));
            assertTrue(validate(PurchaseItem.PRIME_YEARLY, "revoked").endsWith("InvalidToken, revoked]"));
            assertTrue(validate(PurchaseItem.NONE, "good").endsWith("InvalidParameter, At 2]"));
            assertEquals(3, bodies.size());
        } finally {
            server.stop(0);
            if (saved == null) {
                System.clearProperty("app.serviceUrl");
            } else {
                System.setProperty("app.serviceUrl", saved);
            }
        }
    }

    /**
     * Clears events so that events.get(0) is this call's first callback; the future is awaited for
     * up to 20 seconds, then the main looper is idled so the posted listener call runs.
     */
    private String validate(PurchaseItem item, String token) throws Exception {
        events.clear();
        PurchaseTokenValidator.TokenRequest request = new PurchaseTokenValidator.TokenRequest();
        request.item = item;
        request.token = token;
        request.force = true;
        PurchaseTokenValidator validator = new PurchaseTokenValidator();
        validator.setListener(recorder(PurchaseTokenValidator.ValidationListener.class));
        validator.execute(request).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return events.get(0);
    }

    @Test
    public void purchaseAndTransitUris() throws Exception {
        PurchaseManager manager = enginePurchaseManager();
        // Only the ibispaintpurchase scheme maps its host to an item; an unknown host or another
        // scheme gives NONE.
        assertEquals(PurchaseItem.PRIME_YEARLY, manager.getPaymentItemFromUri(new URI("ibispaintpurchase://prime.yearly")));
        assertEquals(PurchaseItem.NONE, manager.getPaymentItemFromUri(new URI("ibispaintpurchase://unknown.item")));
        assertEquals(PurchaseItem.NONE, manager.getPaymentItemFromUri(new URI("https://ibispaint.com/prime.yearly")));
        assertTrue(manager.isPurchaseLoginUri(new URI("ibispaintpurchaselogin://login")));
        assertFalse(manager.isPurchaseLoginUri(new URI("login")));

        // Transit URIs need the ibispainttransit scheme, host purchase and the matching path; the
        // opaque form without // is refused.
        assertTrue(manager.isPremiumTransitUri(new URI("ibispainttransit://purchase/premium")));
        assertTrue(manager.isRemoveAdTransitUri(new URI("ibispainttransit://purchase/removead")));
        assertFalse(manager.isPremiumTransitUri(new URI("ibispainttransit://purchase/removead")));
        assertFalse(manager.isRemoveAdTransitUri(new URI("ibispainttransit://other/removead")));
        assertFalse(manager.isPremiumTransitUri(new URI("ibispainttransit:purchase/premium")));
    }
}
