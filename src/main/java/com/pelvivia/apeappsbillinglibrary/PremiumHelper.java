/*
 * Tracks and grants a premium upgrade through Google Play billing, the Amazon Appstore, a browser
 * checkout, or a license key file activated against a server. The host activity builds the helper
 * with a platform code and product ids, then forwards onCreate, onResume and onDestroy. onCreate
 * must run before any purchase call, because it builds the Play billing client and registers the
 * Amazon listener that later calls rely on. Store confirmations set in-memory flags and write the
 * "premium_upgrade" preference, and a successful activation also writes "license-activated".
 * getIsPremium combines both preferences with the flags, and a product id of "0" marks that store
 * as not configured.
 */
package com.pelvivia.apeappsbillinglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PremiumHelper {
    public final static int GPLAY_BILLING_RESULT = 202;
    public final static int PAYPAL_BILLING_RESULT = 203;
    public final static int APE_UPGRADE_RESULT = 204;
    private Activity activity;
    /**
     * Set true only when billing setup reports OK and reset on disconnect; checkGplayPurchases and
     * gPlayRemoveAds test it before using mBillingClient.
     */
    private boolean gplayBillingReady = false;

    /**
     * Records a purchase request made while the client was not connected; the setup callback
     * replays it once and then clears it, whatever the outcome.
     */
    private boolean gplayTryBuyAfterConnect = false;
    private BillingClient mBillingClient;
    private PurchasesUpdatedListener gplayPurchasesUpdated;
    /**
     * Both store flags live only in memory; completePremiumUpgrade is what makes the upgrade
     * survive a restart.
     */
    private boolean isGplayPremium = false;
    private boolean isAmazonPremium = false;
    /**
     * Store name handed to the listener by broadcastPremiumSuccess; it is set just before a Play
     * or Amazon purchase is launched or when a license activation succeeds.
     */
    private String marketname;
    /**
     * When no listener is set, broadcastPremiumSuccess shows a thank-you toast instead.
     */
    private onPremiumUpgradedListener premiumUpgraded = null;
    public interface onPremiumUpgradedListener {
        public void onPremiumUpgraded(String marketname);
    }

    // platform codes:  2=google play, 3=amazon appstore
    private String currentPlatform;
    private String paypalClient;
    private String gplaySubscription;
    private String gplayClassic;
    private String amazonSKU;

    // the licence activation server; a run or test in this package may point it at another address
    static String activationServer = "https://activation.vendor.example";

    /**
     * Only stores its arguments; nothing connects to a store until onCreate. Passing "0" for an id
     * disables that product or store.
     */
    public PremiumHelper(Activity mainactivity, String platform, String clientid, String subscriptionid, String classicid, String awasku) {
        activity = mainactivity;
        paypalClient = clientid;
        gplaySubscription = subscriptionid;
        gplayClassic = classicid;
        currentPlatform = platform;
        amazonSKU = awasku;
    }

    public void onCreate() {
        Log.d("PremiumHelper", "Create for " + currentPlatform + ":" + gplayClassic + ":" + gplaySubscription);

        // The Play client is built only for platform "2" when at least one of the one-time or
        // subscription ids is not "0", so for other setups mBillingClient stays null.
        if (currentPlatform.contentEquals("2")) {
            if (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0")) {
                Log.d("PremiumHelper", "hmm 1");
                // Receives the outcome of flows started by launchBillingFlow; only an OK result
                // with a non-null list is processed, so cancellations and errors produce no
                // message.
                gplayPurchasesUpdated = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                        Log.d("PremiumHelper", "hmm 2");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            Log.d("PremiumHelper", "hmm 3");
                            for (com.android.billingclient.api.Purchase purchase : purchases) {
                                handleGplayPurchase(purchase);
                            }
                        }
                    }
                };
                Log.d("PremiumHelper", "hmm 4");
                BillingClient.Builder builder = BillingClient.newBuilder(activity);
                builder.setListener(gplayPurchasesUpdated);
                // The billing library requires pending purchases to be enabled before build; such
                // purchases reach handleGplayPurchase and only show the pending toast.
                builder.enablePendingPurchases();
                mBillingClient = builder.build();
                startGplayConnection();
            }
        }

        if (currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0")) {
            AmazonPurchasingListener amazonListener = new AmazonPurchasingListener();
            // The listener is registered with the application context, and its responses are what
            // set isAmazonPremium.
            PurchasingService.registerListener(activity.getApplicationContext(), amazonListener);
        }
    }

    /**
     * Connecting is asynchronous: the ready flag is set only inside the callback, so callers
     * cannot assume the client is usable when this returns.
     */
    private void startGplayConnection() {
        Log.d("PremiumHelper", "hmm 5");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("PremiumHelper", "hmm 6");
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d("PremiumHelper", "hmm 7");
                    // The flag must be set before checkGplayPurchases, which returns at once while
                    // it is false; a deferred purchase is then replayed through gPlayRemoveAds.
                    gplayBillingReady = true;
                    checkGplayPurchases();
                    if (gplayTryBuyAfterConnect) {
                        gPlayRemoveAds();
                    }
                    gplayTryBuyAfterConnect = false;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PremiumHelper", "hmm 8");
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                gplayBillingReady = false;
                gplayTryBuyAfterConnect = false;
            }
        });
    }

    /**
     * With reset false, the Appstore SDK returns receipts changed since the last request rather
     * than the full history; the answer arrives in onPurchaseUpdatesResponse.
     */
    public void onResume() {
        if (currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0")) {
            PurchasingService.getPurchaseUpdates(false);
        }

        if (currentPlatform.contentEquals("2")) {
            checkGplayPurchases();
        }
    }

    /**
     * Writes the premium preference again if a store confirmed ownership during this session,
     * since checkGplayPurchases sets the flag without persisting it.
     */
    public void onDestroy() {
        if (isGplayPremium || isAmazonPremium) {
            completePremiumUpgrade();
        }
    }

    /**
     * Reads the client's cached purchases synchronously, first one-time products and then
     * subscriptions, and checks both lists against both ids. Only PURCHASED entries count, so
     * pending ones are ignored. Each match sets the flag and is acknowledged, but nothing is
     * persisted or broadcast here.
     */
    private void checkGplayPurchases() {
        Log.d("PremiumHelper", "hmm 9");

        if (gplayBillingReady && mBillingClient != null) {
            Log.d("PremiumHelper", "hmm 10");
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (result != null) {
                Log.d("PremiumHelper", "hmm 11");
                List<Purchase> purchases = result.getPurchasesList();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Both sides are trimmed, so a configured id of " premium " still matches
                        // a purchase sku of "premium".
                        if (purchase.getSku().trim().contentEquals(gplayClassic.trim()) || purchase.getSku().trim().contentEquals(gplaySubscription.trim())) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                isGplayPremium = true;
                                doAcknowledgeGplayPurchase(purchase);
                            }
                        }
                    }
                }
            }
            Purchase.PurchasesResult result2 = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (result2 != null) {
                List<Purchase> purchases = result2.getPurchasesList();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().trim().contentEquals(gplayClassic.trim()) || purchase.getSku().trim().contentEquals(gplaySubscription.trim())) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                isGplayPremium = true;
                                doAcknowledgeGplayPurchase(purchase);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean getIsGplayPremium() {
        return isGplayPremium;
    }

    public boolean getIsAmazonPremium() { return isAmazonPremium; }

    /**
     * Handles purchases from a just-finished billing flow in this order: acknowledge, notify the
     * listener, set the flag, persist. A matching purchase in any other state, such as pending,
     * only shows a toast and grants nothing.
     */
    private void handleGplayPurchase(com.android.billingclient.api.Purchase purchase) {
        if (purchase.getSku().trim().contentEquals(gplayClassic.trim()) || purchase.getSku().trim().contentEquals(gplaySubscription.trim())) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                doAcknowledgeGplayPurchase(purchase);
                broadcastPremiumSuccess();
                isGplayPremium = true;
                completePremiumUpgrade();
            } else {
                Toast.makeText(activity, "Your purchase is pending...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Skips null and already acknowledged purchases, so repeated checks on resume do not
     * acknowledge twice; the acknowledge response is only logged.
     */
    private void doAcknowledgeGplayPurchase(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        if (purchase.isAcknowledged()) {
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d("PremiumHelper", "gPlay Purchase was Acknowledged");
            }
        });
    }

    /**
     * Picks a purchase path in order: Play if configured, then Amazon if configured, then an error
     * toast for a store platform with no product. Otherwise it opens the browser checkout when a,
     * b, c and d are all non-null, and asks the user to sign in when any of them is null. For
     * example, platform "2" with both Play ids "0" ends at the ex01 toast.
     */
    public void removeAds(String googleId, String a, String b, String c, String d) {
        if (currentPlatform.contentEquals("2") && (!gplayClassic.contentEquals("0") || !gplaySubscription.contentEquals("0"))) {
            gPlayRemoveAds();
        } else if (currentPlatform.contentEquals("3") && !amazonSKU.contentEquals("0")) {
            amazonRemoveAds();
        } else if (currentPlatform.contentEquals("2") || currentPlatform.contentEquals("3")) {
            Toast.makeText(activity, "Unable to make purchase ex01", Toast.LENGTH_LONG).show();
        } else if (a != null && b != null && c != null && d != null) {
            // The four values are placed in the query as id, a, b and c respectively.
            String url = "https://shop.vendor.example/awastripepurchase.php?id=" + a + "&a=" + b + "&b=" + c + "&c=" + d;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } else {
            popAlert("Acme Software Account", "You must be signed in to your Acme Software Account to upgrade.");
        }
    }

    /**
     * When not connected, the purchase is deferred to the setup callback. When both Play ids are
     * set, the one-time product is bought in preference to the subscription.
     */
    private void gPlayRemoveAds() {
        if (!gplayBillingReady) {
            gplayTryBuyAfterConnect = true;
            startGplayConnection();
        } else {
            marketname = "Google Play";
            if (!gplayClassic.contentEquals("0")) {
                doGplayPurchaseForSku(gplayClassic, BillingClient.SkuType.INAPP);
            }else if (!gplaySubscription.contentEquals("0")) {
                doGplayPurchaseForSku(gplaySubscription, BillingClient.SkuType.SUBS);
            }
        }
    }

    /**
     * Fetches product details asynchronously and launches the billing flow only for the entry
     * whose sku equals the requested one. The purchase result then arrives in
     * gplayPurchasesUpdated. If no details come back, nothing is shown to the user.
     */
    private void doGplayPurchaseForSku(final String skuString, String type) {
        List<String> skuList = new ArrayList<String> ();
        skuList.add(skuString);
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(type);
        mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().contentEquals(skuString)) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails).build();
                            mBillingClient.launchBillingFlow(activity, flowParams);
                        }
                    }
                }
            }
        });
    }

    /**
     * The Appstore answers asynchronously in AmazonPurchasingListener.onPurchaseResponse.
     */
    private void amazonRemoveAds() {
        marketname = "Amazon Appstore";
        if (amazonSKU.contentEquals("0")) {
            Toast.makeText(activity, "Unable to make purchase ex04", Toast.LENGTH_LONG).show();
        } else {
            Log.d("PremiumHelper", "Sending Amazon Purchase Request");
            PurchasingService.purchase(amazonSKU);
        }
    }

    public void onActivityResult (int requestCode, int resultCode, Intent intent ) {
        if (intent == null) {
            return;
        }
    }

    /**
     * apply() writes in the background; the same "prefs" file and key are read by getIsPremium.
     */
    private void completePremiumUpgrade() {
        SharedPreferences sharedPref = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("premium_upgrade", true);
        editor.apply();
    }

    /**
     * True if any source grants premium: the stored upgrade flag, a stored license activation, or
     * either store flag from this session.
     */
    public boolean getIsPremium() {
        SharedPreferences sharedPref = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean premiumUpgrade = sharedPref.getBoolean("premium_upgrade", false);
        boolean requiresActiviation = sharedPref.getBoolean("license-activated", false);
        return premiumUpgrade || requiresActiviation || isGplayPremium || isAmazonPremium;
    }

    /**
     * Tells the host which store completed the upgrade through marketname, or falls back to a
     * toast when no listener was set.
     */
    private void broadcastPremiumSuccess() {
        if (premiumUpgraded == null) {
            Toast.makeText(activity, "Thank you for your support!  You may need to restart the app for your settings to take effect.", Toast.LENGTH_LONG).show();
        } else {
            premiumUpgraded.onPremiumUpgraded(marketname);
        }
    }

    public void setOnPremiumUpgradedListener(onPremiumUpgradedListener listener) {
        premiumUpgraded = listener;
    }

    /**
     * An inner class, so its callbacks write the outer helper's flags and call its preference
     * methods; user-data and product-data responses are ignored.
     */
    public class AmazonPurchasingListener implements PurchasingListener {
        /**
         * Stays false and is passed to follow-up requests when the Appstore reports more receipt
         * pages.
         */
        boolean reset = false;

        @Override
        public void onUserDataResponse(UserDataResponse response) {

        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            Log.d("PremiumHelper", "Purchase Updates Response");
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    // Any receipt whose sku equals the configured Amazon SKU grants premium and
                    // persists it; other receipts are only logged.
                    for (final Receipt receipt : response.getReceipts()) {
                        Log.d("PremiumHelper", "Checking owned amazon sku: " + receipt.getSku());

                        if (receipt.getSku().contentEquals(amazonSKU)) {
                            isAmazonPremium = true;
                            completePremiumUpgrade();
                            Log.d("PremiumHelper", "Amazon premium purchase on account!");
                        }
                    }

                    // Receipts come in pages, and each follow-up response re-enters this method
                    // until hasMore is false.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(reset);
                    }

                    Log.d("PremiumHelper", "Purchase Updates Success");
                    break;
                case FAILED:
                    Log.d("PremiumHelper", "Purchase Updates Failed");
                    break;
                default:
                    Log.d("PremiumHelper", "Purchase Updates Failed");

            }
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {

        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            Log.d("PremiumHelper", "Purchase Response");
            switch (response.getRequestStatus()) {
                // A successful response grants premium only when the receipt's sku matches;
                // notifyFulfillment then reports the item as delivered to the Appstore.
                case SUCCESSFUL:
                    final Receipt receipt = response.getReceipt();
                    if (receipt.getSku().contentEquals(amazonSKU)) {
                        broadcastPremiumSuccess();
                        isAmazonPremium = true;
                        completePremiumUpgrade();
                        Log.d("PremiumHelper", "Purchase Response Success");
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    } else {
                        Log.d("PremiumHelper", "Purchase Response Fail");
                    }
                    break;
                // Already owned is treated like a new purchase: listener notified, flag set and
                // persisted.
                case ALREADY_PURCHASED:
                    broadcastPremiumSuccess();
                    isAmazonPremium = true;
                    completePremiumUpgrade();
                    break;
                // Every other status ends with the ex03 toast and no change to premium state.
                default:
                    Toast.makeText(activity, "Unable to make purchase ex03", Toast.LENGTH_LONG).show();
                    Log.d("PremiumHelper", "Purchase Response Fail");
                    break;
            }
        }
    }

    /**
     * Shows a dialog with one OK button that just dismisses it; the title is optional.
     */
    private void popAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", null);
        if(title != null) {
            builder.setTitle(title);
        }
        builder.create().show();
    }

    // **************** LICENSE ACTIVATION FEATURES ****************************

    private class ActivateLicenseKey extends AsyncTask<String, Void, String> {
        /**
         * Arguments are app id, key id, license and an optional phrase; a non-null fourth argument
         * switches to the volume activation endpoint and adds the phrase field. The body of an
         * HTTP 200 reply is returned with its lines joined without separators; any other status
         * returns "fail", and so does any exception.
         */
        @Override
        protected String doInBackground(String... arg) {
            try {
                String post_url = activationServer + "/app_resources/activate_product.php";
                String result = "fail";
                String line;
                String phrase = null;
                if (arg.length > 3) {
                    phrase = arg[3];
                    if (phrase != null) {
                        post_url = activationServer + "/app_resources/volume_activation.php";
                    }
                }
                URL url = new URL(post_url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read timeout 10 s, connect timeout 15 s.
                conn.setReadTimeout(10 * 1000);
                conn.setConnectTimeout(15 * 1000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Uri.Builder is used only to form-encode the fields; getEncodedQuery yields the
                // "id=…&key=…&license=…" string sent as the POST body.
                Uri.Builder buildA = new Uri.Builder()
                        .appendQueryParameter("id", arg[0])
                        .appendQueryParameter("key", arg[1])
                        .appendQueryParameter("license", arg[2]);

                if (phrase != null) {
                    buildA.appendQueryParameter("phrase", phrase);
                }

                String query = buildA.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Cleared before reading, so a 200 reply with an empty body returns "", which
                    // onPostExecute reports as a connection error.
                    result = "";
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                }

                return (result);

            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    Log.e("Premium Helper", e.getMessage());
                }
                return "fail";
            }
        }

        /**
         * Runs on the UI thread. A trimmed reply of exactly "success" grants premium; an empty
         * reply or "fail" shows the connection error; any other text is shown to the user as the
         * server's error message.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.d("Premium Helper", "Server Response: " + result);
            if (result == null || result.trim().length() == 0 || result.contentEquals("fail")) {
                popAlert("Activation Error", "There was an error connecting to the activation server.  Please try again later.");
            } else if (result.trim().contentEquals("success")) {
                popAlert("Activation Successful!", "Your product has been activated.  Thank you for your support!");
                // Set before broadcasting so the listener receives the license store name.
                marketname = "Acme Store";
                broadcastPremiumSuccess();
                completePremiumUpgrade();
                SharedPreferences sharedPref = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("license-activated", true);
                editor.apply();
            } else {
                popAlert("Activation Error", result);
            }
        }
    }

    // **************** LICENSE KEY HANDLING FEATURES ****************************

    private static String getStringFromFile(File filePath) throws Exception {
        // Reads the whole key file as text through convertStreamToString.
        FileInputStream fin = new FileInputStream(filePath);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Appends a newline after every line, including the last, and closes the reader when done.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Looks for a license key file for applicationId. It collects the candidate directories that
     * exist, lists only their top-level files ending in .amk or .avk in any case, and decodes each
     * as Base64 JSON. The first file whose "appid" equals applicationId is handed to
     * handleLicenseKeyFile. filename is used both as a subdirectory name under external storage
     * and as the product name in messages.
     */
    public void scanForAmkFile(String applicationId, String filename) {

        ArrayList<File> scannablePaths = new ArrayList<>();
        ArrayList<File> amkFiles = new ArrayList<>();
        File appSpecificPath = null;

        if (activity != null) {
            String packageName = activity.getPackageName();
            if (packageName != null) {
                String path = Environment.getExternalStorageDirectory() + "/Android/data/" + packageName;
                appSpecificPath = new File(path);
            }
        }
        File root = Environment.getExternalStorageDirectory();
        File keysPath = new File(Environment.getExternalStorageDirectory() + "/" + filename);
        File downloadPath = new File(Environment.getExternalStorageDirectory() + "/Downloads");
        File download2Path = new File(Environment.getExternalStorageDirectory() + "/Download");
        File documentsPath = new File(Environment.getExternalStorageDirectory() + "/Documents");

        // Scan order is app-specific data folder, storage root, the filename folder, Documents,
        // Downloads, then Download; because the first match wins, earlier folders take precedence
        // over later ones.
        if (appSpecificPath != null && appSpecificPath.exists()) {
            scannablePaths.add(appSpecificPath);
        }

        if (root.exists()) {
            scannablePaths.add(root);
        } else {
            Log.d("AMK Scanner", "Cant find " + root.getPath());
        }
        if (keysPath.exists()) {
            scannablePaths.add(keysPath);
        } else {
            Log.d("AMK Scanner", "Cant find " + keysPath.getPath());
        }
        if (documentsPath.exists()) {
            scannablePaths.add(documentsPath);
        } else {
            Log.d("AMK Scanner", "Cant find " + documentsPath.getPath());
        }
        if (downloadPath.exists()) {
            scannablePaths.add(downloadPath);
        } else {
            Log.d("AMK Scanner", "Cant find " + downloadPath.getPath());
        }
        if (download2Path.exists()) {
            scannablePaths.add(download2Path);
        } else {
            Log.d("AMK Scanner", "Cant find " + download2Path.getPath());
        }

        for (File spath : scannablePaths) {
            File[] found = spath.listFiles();
            if (found != null) {
                for (File f : found) {
                    if (f != null && f.getName() != null && (f.getName().toLowerCase().endsWith(".amk") || f.getName().toLowerCase().endsWith(".avk"))) {
                        amkFiles.add(f);
                    }
                }
            }
        }

        File validKeyFile = null;
        for (File fileZ : amkFiles) {
            try {
                String data = getStringFromFile(fileZ);
                // Flag 0 is Base64.DEFAULT. Files that cannot be decoded, parsed or lack "appid"
                // throw and are skipped by the catch.
                byte[] keyA = Base64.decode(data, 0);
                String decodedKey = new String(keyA);
                JSONObject mKey = new JSONObject(decodedKey);
                String keyAppID = mKey.getString("appid");
                if (keyAppID.contentEquals(applicationId)) {
                    validKeyFile = fileZ;
                    break;
                }
            } catch (Exception e) { e.printStackTrace(); }
        }

        if (validKeyFile != null) {
            handleLicenseKeyFile(validKeyFile, applicationId, filename);
        }
    }

    /**
     * Refuses to activate when premium is already granted, because each activation uses up one of
     * the key's allowances. Otherwise it decodes the file and reads "keyid" and "appid", plus
     * either "license" or "vlicense" with "phraseid". A missing keyid, appid or phraseid, or an
     * unreadable file, ends in the read-error alert.
     */
    public void handleLicenseKeyFile(File file, String applicationId, String applicationName) {
        if (!file.exists()) { return; }
        if (getIsPremium()) {
            popAlert("Activation Error", "This product has already been activated.  There is no need to use your license key right now.  Each time you activate your product using this key, you use up one of your activation allowances!");
        } else {
            try {
                String license = null;
                String key = null;
                String appid = null;
                String phraseid = null;
                String data = getStringFromFile(file);
                byte[] keyA = Base64.decode(data, 0);
                String decodedKey = new String(keyA);
                Log.d("Premium Helper", "Got Key Data");
                JSONObject mKey = new JSONObject(decodedKey);
                key = mKey.getString("keyid");
                appid = mKey.getString("appid");
                if (mKey.has("license")) {
                    license = mKey.getString("license");
                } else if (mKey.has("vlicense")) {
                    license = mKey.getString("vlicense");
                    phraseid = mKey.getString("phraseid");
                }
                // Rejects a key with neither license field, or one for another product; for
                // example, appid "x" checked against applicationId "y" shows the incorrect-key
                // alert.
                if (license == null || !appid.contentEquals(applicationId)) {
                    popAlert("Incorrect License Key", "This license key is not for " + applicationName + ".  Acme Store License Keys can only be used with the product that they were generated for.");
                } else {
                    // For an ordinary license, phraseid is still null, so doInBackground keeps the
                    // standard endpoint; a volume key's phrase selects the volume endpoint.
                    new ActivateLicenseKey().execute(appid, key, license, phraseid);
                }
            } catch (Exception ex) {
                popAlert("Activation Error", "This .amk key file cannot be read!  Make sure that it is a valid key file from Acme Software.");
            }
        }
    }
}
