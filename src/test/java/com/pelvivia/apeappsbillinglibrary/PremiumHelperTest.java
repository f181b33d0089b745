/*
 * Exercises PremiumHelper under Robolectric against the billing and store classes in stubs, which
 * act as an unpaid user until a test calls their static test* methods to own a sku or let the next
 * purchase succeed. Each test builds a helper for one platform code and drives removeAds,
 * onResume, onDestroy or the licence-key methods. It then checks the store names the listener
 * captured, toasts, dialogs, the acknowledged or fulfilled flags and the "premium_upgrade"
 * preference. setUp clears the shared static store state before each test, and tearDown stops any
 * activation server a licence test started.
 */
package com.pelvivia.apeappsbillinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import example.vendor.activation.ActivationServer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumHelperTest {
    private Activity activity;
    /**
     * Store names passed to the upgrade listener, in order; only helpers built through started
     * register it.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // The stubs keep owned purchases and the next outcome in static fields that outlive a
        // test, so without these resets one test's purchase would make a later helper premium.
        BillingClient.testReset();
        PurchasingService.testReset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Arguments are the platform code and the subscription, classic and Amazon skus; tests pass
     * "0" where a store has no product.
     */
    private PremiumHelper started(String platform, String subscription, String classic, String amazon) {
        PremiumHelper helper = new PremiumHelper(activity, platform, "paypal", subscription, classic, amazon);
        helper.setOnPremiumUpgradedListener(heard::add);
        helper.onCreate();
        // BillingClient.startConnection posts setup-finished to the main looper, so idling here
        // lets tests call removeAds on a client whose setup has already finished.
        idle();
        return helper;
    }

    private void idle() {
        // Robolectric's paused looper leaves posted work queued until it is idled, so this runs it
        // now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean saved() {
        // Defaults to false, so a key that was never written reads as a free user.
        return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("premium_upgrade", false);
    }

    @Test
    public void googlePlayClassicPurchaseIsAcknowledgedHeardAndSaved() {
        PremiumHelper helper = started("2", "sub", "classic", "0");
        // Arms only the next launchBillingFlow, and only for "classic"; an unarmed or mismatched
        // flow ends USER_CANCELED with a null list.
        Purchase purchase = BillingClient.testEndNextFlow("classic", Purchase.PurchaseState.PURCHASED);
        helper.removeAds(null, null, null, null, null);
        assertEquals(List.of("Google Play"), heard);
        assertTrue(purchase.isAcknowledged());
        assertTrue(saved());
        assertTrue(helper.getIsGplayPremium());
    }

    @Test
    public void googlePlayPurchaseNotPaidLeavesUserFree() {
        PremiumHelper helper = started("2", "sub", "classic", "0");
        helper.removeAds(null, null, null, null, null);
        assertTrue(heard.isEmpty());
        assertFalse(helper.getIsPremium());
    }

    @Test
    public void googlePlaySubscriptionIsBoughtWhenNoClassicSku() {
        // With classic "0" the test expects the flow for "sub", the only sku the armed purchase
        // matches.
        PremiumHelper helper = started("2", "sub", "0", "0");
        BillingClient.testEndNextFlow("sub", Purchase.PurchaseState.PURCHASED);
        helper.removeAds(null, null, null, null, null);
        assertEquals(List.of("Google Play"), heard);
        assertTrue(helper.getIsPremium());
    }

    @Test
    public void googlePlayPendingPurchaseShowsToast() {
        PremiumHelper helper = started("2", "sub", "classic", "0");
        BillingClient.testEndNextFlow("classic", Purchase.PurchaseState.PENDING);
        helper.removeAds(null, null, null, null, null);
        assertEquals("Your purchase is pending...", ShadowToast.getTextOfLatestToast());
        assertFalse(helper.getIsPremium());
    }

    @Test
    public void googlePlayBuyBeforeConnectedConnectsThenBuys() {
        // Built without started, so the setup callback is still queued when removeAds runs.
        PremiumHelper helper = new PremiumHelper(activity, "2", "paypal", "sub", "classic", "0");
        helper.onCreate();
        BillingClient.testEndNextFlow("classic", Purchase.PurchaseState.PURCHASED);
        helper.removeAds(null, null, null, null, null);
        // Nothing is bought yet; the test expects the helper to hold the purchase and make it once
        // idling delivers setup-finished.
        assertFalse(helper.getIsGplayPremium());
        idle();
        assertTrue(helper.getIsGplayPremium());
    }

    @Test
    public void googlePlayRestoresOwnedPurchasesOnResumeAndKeepsThemOnDestroy() {
        PremiumHelper helper = started("2", "sub", "classic", "0");
        assertFalse(helper.getIsPremium());
        // testOwn adds unacknowledged PURCHASED entries, and queryPurchases returns them filtered
        // by sku type.
        Purchase classic = BillingClient.testOwn("classic", BillingClient.SkuType.INAPP);
        Purchase subscription = BillingClient.testOwn("sub", BillingClient.SkuType.SUBS);
        helper.onResume();
        assertTrue(helper.getIsGplayPremium());
        assertTrue(classic.isAcknowledged() && subscription.isAcknowledged());
        // Premium is granted and both purchases acknowledged on resume, but the preference is
        // expected only once onDestroy runs.
        assertFalse(saved());
        helper.onDestroy();
        assertTrue(saved());
    }

    @Test
    public void amazonPurchaseIsHeardSavedAndFulfilled() {
        PremiumHelper helper = started("3", "0", "0", "amz");
        // PurchasingService.purchase answers synchronously and moves the armed receipt into owned,
        // where notifyFulfillment can set its fulfillment.
        Receipt receipt = PurchasingService.testSucceedNextPurchase("amz");
        helper.removeAds(null, null, null, null, null);
        assertEquals(List.of("Amazon Appstore"), heard);
        assertEquals(FulfillmentResult.FULFILLED, receipt.fulfillment);
        assertTrue(saved());
    }

    @Test
    public void amazonPurchaseNotPaidShowsEx03() {
        PremiumHelper helper = started("3", "0", "0", "amz");
        // With nothing armed, purchase answers FAILED.
        helper.removeAds(null, null, null, null, null);
        assertEquals("Unable to make purchase ex03", ShadowToast.getTextOfLatestToast());
        assertFalse(helper.getIsPremium());
    }

    @Test
    public void amazonAlreadyOwnedMakesPremium() {
        // Owned before start, so purchase answers ALREADY_PURCHASED with a null receipt, which
        // still has to count as premium.
        PurchasingService.testOwn("amz");
        PremiumHelper helper = started("3", "0", "0", "amz");
        helper.removeAds(null, null, null, null, null);
        assertTrue(helper.getIsAmazonPremium());
        assertTrue(saved());
    }

    @Test
    public void amazonRestoresOwnedSkuOnResume() {
        PremiumHelper helper = started("3", "0", "0", "amz");
        // getPurchaseUpdates returns every owned receipt, so this one for another sku checks that
        // the helper matches the sku.
        PurchasingService.testOwn("other");
        helper.onResume();
        assertFalse(helper.getIsAmazonPremium());
        PurchasingService.testOwn("amz");
        helper.onResume();
        assertTrue(helper.getIsAmazonPremium());
        assertTrue(saved());
    }

    @Test
    public void webStoreOpensShopPageOrAsksToSignIn() {
        PremiumHelper helper = started("1", "0", "0", "0");
        // Expected URL takes the arguments after the first as id, a, b and c in order: "a", "b",
        // "c", "d" give id=a&a=b&b=c&c=d.
        helper.removeAds("google", "a", "b", "c", "d");
        assertEquals("https://shop.vendor.example/awastripepurchase.php?id=a&a=b&b=c&c=d",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With a null among them, no activity may start and a sign-in alert is expected instead.
        helper.removeAds("google", "a", null, "c", "d");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(alertMessage().startsWith("You must be signed in"));
    }

    @Test
    public void storeWithNoProductShowsEx01() {
        started("2", "0", "0", "0").removeAds(null, null, null, null, null);
        assertEquals("Unable to make purchase ex01", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseWithoutListenerShowsThankYouToast() {
        // No listener is set, so success is expected to show a thank-you toast instead.
        PremiumHelper helper = new PremiumHelper(activity, "3", "paypal", "0", "0", "amz");
        helper.onCreate();
        PurchasingService.testSucceedNextPurchase("amz");
        helper.removeAds(null, null, null, null, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for your support!"));
    }

    // **************** licence keys ****************

    private ActivationServer server;

    @After
    public void tearDown() {
        // Only licence tests start a server; stopping it frees its port and thread before the next
        // test.
        if (server != null) {
            server.stop();
        }
    }

    private File keyFile(String folder, String name, String content) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    private static String key(String json) {
        // Keys are Base64 of JSON text; Base64.DEFAULT wraps long output with line breaks, which
        // the helper is expected to read.
        return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
    }

    private String alertMessage() {
        // Assumes a dialog has already been shown; with none, getLatestAlertDialog returns null.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private AlertDialog awaitAlert() throws InterruptedException {
        // Activation answers arrive asynchronously, so this polls up to 500 times at 20 ms, about
        // ten seconds, idling the looper each round so posted dialogs show; it returns null if
        // none appears.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private PremiumHelper pointedAtStandIn() throws Exception {
        // Port 0 takes a free port; activationServer is static, so the address stays set for later
        // tests in the same JVM.
        server = ActivationServer.start();
        PremiumHelper.activationServer = server.url();
        return started("1", "0", "0", "0");
    }

    @Test
    public void licenceKeyInDownloadIsFoundAndRefusedByServer() throws Exception {
        PremiumHelper helper = pointedAtStandIn();
        // The server's answer echoes the posted id, so the expected message "Refused: product
        // app7" shows the key's appid reached it.
        keyFile("Download", "mine.amk", key("{\"appid\":\"app7\",\"keyid\":\"k1\",\"license\":\"L1\"}"));
        helper.scanForAmkFile("app7", "MyApp");
        AlertDialog alert = awaitAlert();
        assertEquals("Activation Error", shadowOf(alert).getTitle().toString());
        assertTrue(alertMessage(), alertMessage().startsWith("Refused: product app7"));
        assertFalse(helper.getIsPremium());
    }

    @Test
    public void volumeLicenceKeyReachesVolumeEndpointWithPhrase() throws Exception {
        PremiumHelper helper = pointedAtStandIn();
        // The vlicense key goes to the volume path, whose answer echoes the posted phrase field.
        File file = keyFile("Documents", "team.avk",
                key("{\"appid\":\"app7\",\"keyid\":\"k1\",\"vlicense\":\"V1\",\"phraseid\":\"blue sky\"}"));
        helper.handleLicenseKeyFile(file, "app7", "MyApp");
        awaitAlert();
        assertTrue(alertMessage(), alertMessage().contains("(volume licence, phrase blue sky)"));
        assertFalse(helper.getIsPremium());
    }

    @Test
    public void licenceKeyErrorsAreShownWithoutActivating() throws Exception {
        PremiumHelper helper = started("1", "0", "0", "0");
        // An appid other than "app7" is expected to be rejected at once, without any server.
        helper.handleLicenseKeyFile(keyFile("Download", "other.amk",
                key("{\"appid\":\"other\",\"keyid\":\"k1\",\"license\":\"L1\"}")), "app7", "MyApp");
        assertEquals("Incorrect License Key", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Content that is not a Base64 key must give the "cannot be read" message.
        helper.handleLicenseKeyFile(keyFile("Download", "bad.amk", "not a key"), "app7", "MyApp");
        assertTrue(alertMessage().contains("cannot be read"));
        // Already premium, so a valid key must report prior activation rather than activate again.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("premium_upgrade", true).apply();
        helper.handleLicenseKeyFile(keyFile("Download", "mine.amk",
                key("{\"appid\":\"app7\",\"keyid\":\"k1\",\"license\":\"L1\"}")), "app7", "MyApp");
        assertTrue(alertMessage().contains("already been activated"));
    }
}
