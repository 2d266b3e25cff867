/*
 * Hosts an in-app browser on a store site and lets the user add the product page being shown to a
 * watch list kept in default SharedPreferences. The WebViewClient tracks and saves the current
 * URL. The floating button starts a worker thread in which jsonParse downloads that same URL with
 * Jsoup and scrapes price, title, ASIN, rating and image. It then posts to the UI thread, which
 * enforces the free-tier item limit, stores per-ASIN fields and a dated price history, and opens a
 * dialog for the alert price. Billing, interstitial and rewarded ads share the "adFree" and
 * "Reward" preferences, and most exits return to MainNavigation.
 */
package com.dalvatia.amazonscanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * The activity is its own drawer-item listener and rewarded-video listener, so
 * onNavigationItemSelected and the onRewarded... callbacks below are reached through this
 * instance.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, RewardedVideoAdListener {

    WebView webview;
    /**
     * Billing client created in onCreate and released in onDestroy; purchase requests are only
     * sent after onBillingInitialized has set readyToPurchase.
     */
    private BillingProcessor bp;
    /**
     * Turned true once billing finishes initializing; both purchase entry points show "Billing not
     * Initialized." and do nothing while it is false.
     */
    private boolean readyToPurchase = false;
    /**
     * Loaded once in onCreate; its listener moves to MainNavigation when it closes, so code that
     * shows it leaves the navigation to onAdClosed.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Set true or false by the link handler and the floating button according to the URL patterns
     * each of them tests.
     */
    boolean productPage=false;
    /**
     * SKU cut from the path of the last intercepted link; cleared to "" when that link is not
     * recognized as a product page.
     */
    String currentSKU="";
    /**
     * Watch-list ASINs, newest first; mirrored as JSON under "watchListSKU" and reloaded from
     * there before each add.
     */
    ArrayList<String> watchListArray = new ArrayList<>();
    /**
     * URL that jsonParse downloads; updated by link clicks, the floating button and back/forward
     * moves, and saved under "currentamazonURL" each time.
     */
    String currentamazonurl = "www.amazon.com";
    /**
     * Parsed star rating; becomes 5.0 when the rating text cannot be parsed.
     */
    Float itemRating=0.0f;
    /**
     * Copy of priceStr taken on the UI thread, with "$" and "," already removed.
     */
    String itemPrice="0";
    String itemName;
    String itemImage;
    /**
     * ASIN of the last scraped product; the dialog and the text watcher build the key "AlertPrice"
     * plus this value from it.
     */
    String itemSKU;
    /**
     * Product and add-to-cart links are built from the ASIN alone and stored per ASIN.
     */
    String itemAffiliateUrl;
    String itemAffiliateAddCartUrl;
    /**
     * Resume page read in onCreate from "currentamazonURL", defaulting to the site's home page.
     */
    String lastURL = "www.amazon.com";
    /**
     * Written by the worker thread in jsonParse and read by the UI runnable it posts afterwards.
     */
    String priceStr="0";
    /**
     * Price history of one ASIN: entries "dd/MM/yyyy,price", oldest first, saved as JSON under the
     * ASIN itself as the preference key.
     */
    ArrayList<String> skuPriceDate;
    /**
     * Replaced by a fresh instance on every loadRewardedVideoAd call; onRewardedVideoAdLoaded
     * shows it at once.
     */
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Page last fetched by jsonParse; the posted UI runnable reads it later for the image, so it
     * has to stay set until that runnable runs.
     */
    Document doc = null;

    /**
     * Sets up toolbar and drawer, billing, ads, the saved watch list and the WebView, then loads
     * the start page and wires the floating button. The WebView client is installed before the
     * first loadUrl, so the first page's links already go through it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        String LICENSE_KEY = getString(R.string.LICENSE_KEY);
        String MERCHANT_ID = getString(R.string.MERCHANT_ID);
        // The handler writes "adFree": true after a purchase, false on any billing error. That
        // flag later decides whether interstitials show and whether the 15-item limit applies.
        bp = new BillingProcessor(this, LICENSE_KEY, MERCHANT_ID, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String product_ID, PurchaseInfo purchaseInfo) {
                showToast("Product Purchased: " + product_ID);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putBoolean("adFree", true).apply();
            }

            @Override
            public void onBillingError(int i, Throwable throwable) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putBoolean("adFree", false).apply();
            }

            @Override
            public void onBillingInitialized() {
                readyToPurchase = true;
            }

            @Override
            public void onPurchaseHistoryRestored() {
                showToast("Purchase History Restored");
            }
        });


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The ads SDK is initialized with the app id before any ad object is created or loaded.
        MobileAds.initialize(getApplicationContext(), getString(R.string.AppID_AdMob));
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(getString(R.string.Interstitial_ID));
        // Loading now gives the ad time to be ready by the time the user leaves; every show is
        // guarded by isLoaded().
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Closing the interstitial is where navigation happens for both the up button and
                // the dialog's Done button: the flags bring an existing MainNavigation forward and
                // this activity finishes.
                findViewById(R.id.progress1).setVisibility(View.GONE);

                Intent myIntent = new Intent(getApplicationContext(), MainNavigation.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent);
                finish();
            }
        });
        // Only the listener is bound here; an ad is loaded only when the reward drawer item calls
        // loadRewardedVideoAd.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        // getArrayList returns null when "watchListSKU" was never written, in which case the empty
        // list from the field initializer stays.
        if (getArrayList("watchListSKU") !=null) {    // load saved watch list
            watchListArray = getArrayList("watchListSKU");
        }

        webview = findViewById(R.id.webView);
        WebSettings webSettings = webview.getSettings();
        // Pages get JavaScript, DOM storage, database and app cache, while file access and
        // file-URL access stay off.
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webSettings.setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setGeolocationEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setUseWideViewPort(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String Url) {
                // Each intercepted link becomes the current URL, is loaded and saved, and is then
                // classified; only links containing both the site host and "/ip/" count as product
                // pages here.
                currentamazonurl = Url;
                webview.loadUrl(currentamazonurl);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putString("currentamazonURL", currentamazonurl).apply();

                if (currentamazonurl.length() == 0) {
                    productPage = false;
                    currentSKU = "";
                } else if (currentamazonurl.contains("amazon.com") & (currentamazonurl.contains("/ip/") )) {
                    productPage = true;
                    // Everything after the last "/ip/" is inspected. Example:
                    // ".../ip/Some-Name/12345?x=1" leaves "Some-Name/12345?x=1"; segment [1] is
                    // "12345?x=1", which is not all digits and has a "?", so splitting at
                    // digit/non-digit boundaries gives "12345", "?x=", "1" and currentSKU becomes
                    // "12345".
                    String chPage = currentamazonurl.substring(currentamazonurl.lastIndexOf("/ip/")+4);

                    if (chPage.contains("/")) {
                        String sku = chPage.split("/")[1];
                        // A purely numeric segment is used as it is; if it is not numeric and the
                        // remainder has no "?", currentSKU keeps whatever value it had before.
                        if (sku.matches("^[0-9]+$")) {
                            currentSKU = sku;
                        } else if(chPage.contains("?")){
                            String[] delimited = sku.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                            currentSKU = delimited[0];
                        }
                    } else if (chPage.matches("^[0-9]+$")){
                        currentSKU = chPage;
                    } else if(chPage.contains("?")){
                        String[] delimited = chPage.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                        currentSKU = delimited[0];
                    }
                } else {
                    productPage = false;
                    currentSKU = "";
                }
                    return false;
            }


            @SuppressWarnings("deprecation")
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // One progress view serves as the spinner for page loads, scraping and ads; here
                // it shows while a page loads and hides in onPageFinished.
                findViewById(R.id.progress1).setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.progress1).setVisibility(View.GONE);
            }


        });
        lastURL = prefs.getString("currentamazonURL", "https://www.amazon.com");
        String upc = prefs.getString("amazonUPC", "");
        // A pending scan ("itemScanned") takes priority over the resume URL: the saved "amazonUPC"
        // becomes the search query, and the flag is cleared so the next start resumes normally.
        if (prefs.getBoolean("itemScanned", false)) {
            webview.loadUrl("https://www.amazon.com/s?k=" + upc);
            prefs.edit().putBoolean("itemScanned", false).apply();
        } else {
            webview.loadUrl(lastURL);
        }
        System.out.println("Amazon Response: ******* ------ " + "lastURL " + lastURL);

        System.out.println("Amazon Response: ******* ------ " + "getUrl " + webview.getUrl());
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reads the URL the WebView now shows rather than the last intercepted link, and
                // saves it as the resume URL.
                currentamazonurl = webview.getUrl();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putString("currentamazonURL", currentamazonurl).apply();
                // Here product pages are recognized by "/dp/" or "/d/" in the URL, a different
                // test from the "/ip/" check in the link handler.
                if (currentamazonurl.contains("amazon.com") & (currentamazonurl.contains("/dp/") | currentamazonurl.contains("/d/"))) {
                    productPage = true;
                findViewById(R.id.progress1).setVisibility(View.VISIBLE);
                // Jsoup performs blocking network I/O, which the platform rejects on the main
                // thread, so the fetch runs on a new thread; jsonParse posts its own UI work back.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Index 0 puts the new row at the top of MainNavigation's list, the
                            // same position at which the ASIN is inserted into watchListArray.
                            jsonParse(getApplicationContext(), currentSKU, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                thread.start();
            } else {
                    productPage = false;
                    Toast.makeText(getApplicationContext(), "Please Navigate to Product Page, then add to Watch List.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }



    /**
     * Returns "" when no script matches. A MAIN entry returns at once, but a fallback value found
     * in one script is overwritten by a later matching script. JSON parse errors are not caught
     * here and reach the caller, which then uses an empty image.
     */
    private String getImage(Document doc) {
        Elements bodyElements = doc.getElementsByTag("script");
        String returnData;
        String imgHigh="";
        JsonParser parser;
        JsonElement jTree;
        JsonObject objObject = null;
        String newData;
        for (Element script : bodyElements) {
            String data = script.data();
            // Both markers have to occur in the same script text; `&` evaluates both checks.
            if ((data.indexOf("'colorImages':") != -1) &(data.indexOf("'colorToAsin'") != -1)) {
                // +14 skips the 14 characters of "'colorImages':" itself, and -2 drops the two
                // characters just before "'colorToAsin'", leaving the object text between the
                // markers.
                newData = data.substring(data.indexOf("'colorImages':")+14, data.indexOf("'colorToAsin'")-2);
                System.out.println("image newData Response: ******* ------ " + newData);
                parser = new JsonParser();
                jTree = parser.parse(newData);
                objObject = jTree.getAsJsonObject();
                returnData = String.valueOf(objObject);
                System.out.println("image returnData Response: ******* ------ " + returnData);
                // "initial" holds one object per image, each expected to carry a "variant" name.
                JsonArray an = objObject.getAsJsonArray("initial");
                System.out.println("image initialArray Response: ******* ------ " + an);
                try {
                    for (JsonElement anArraySection : an) {
                        if (anArraySection.isJsonObject()) {
                            JsonObject anArraySectionObj = anArraySection.getAsJsonObject();
                            String variant = anArraySectionObj.get("variant").getAsString();
                            System.out.println("image variant Response: ******* ------ " + variant);
                            // For the MAIN entry, "thumb" is read first; if that read throws (for
                            // instance get returns null for a missing key), "large" is read
                            // instead.
                            if ("MAIN".equals(variant)) {
                                try {
                                     imgHigh = anArraySectionObj.get("thumb").getAsString();
                                    Log.i("MainActivity", "hiRes: " + imgHigh);
                                    System.out.println("image hiRes Response: ******* ------ " + imgHigh);
                                } catch (Exception e) {
                                     imgHigh = anArraySectionObj.get("large").getAsString();
                                    System.out.println("image hiRes Response: ******* ------ " + imgHigh);
                                }
                                return imgHigh;
                            }
                        }
                    }
                }catch (Exception e3) {
                    System.out.println("image e3 Response: ******* ------ " + e3);
                }
                // no main image found: fall back to the first high resolution image
                JsonElement element = an.get(0);
                JsonObject obj = element.getAsJsonObject();
                imgHigh = obj.get("hiRes").getAsString();
            }
        }
        return imgHigh;
    }


    /**
     * Runs on the worker thread started by the floating button. It downloads currentamazonurl,
     * extracts price, title, ASIN and rating into fields and final locals, then posts a runnable
     * that does all view and preference work. Any exception before that post, including a missing
     * title or ASIN, ends in the failure toast from the outer catch.
     */
    public void jsonParse(Context context, final String upc, final int index) {
        try {
            // 20-second timeout and browser-like headers; maxBodySize(0) lifts Jsoup's body size
            // limit so the whole page is read, and ignoreContentType parses the response whatever
            // its content type.
            Connection connection = Jsoup.connect(currentamazonurl);
            connection.timeout(20 * 1000);
            connection.userAgent("Mozilla/5.0");
            connection.header("Accept", "text/html");
            connection.header("Accept-Encoding", "gzip,deflate");
            connection.header("Accept-Language", "it-IT,en;q=0.8,en-US;q=0.6,de;q=0.4,it;q=0.2,es;q=0.2");
            connection.header("Connection", "keep-alive");
            connection.ignoreContentType(true);
            connection.maxBodySize(0);
            doc = connection.get();
            System.out.println("doc Response: ******* ------ " + doc.html());

            try {
            // Price is tried from three elements in turn, each result losing "$" and ",", e.g.
            // "$1,299.99" becomes "1299.99". If the third lookup also fails, its exception reaches
            // the outer catch.
            priceStr = (doc.select("span[id=priceblock_ourprice]").get(0).text()).replace("$", "").replace(",", "");
        System.out.println("priceStr Response: ******* ------ " + priceStr);
    } catch (Exception e1) {
        try {
            priceStr = doc.select("input[id=twister-plus-price-data-price]").get(0).attr("value").replace("$", "").replace(",", "");
            System.out.println("priceStr Response: ******* ------ " + priceStr + e1);

        }catch (Exception e) {
            priceStr = doc.select("input[id=attach-base-product-price]").get(0).attr("value").replace("$", "").replace(",", "");
            System.out.println("priceStr Response e: ******* ------ " + priceStr + e1);
            System.out.println("priceStr Response: ex ******* ------ " + e);
        }
    }

            // Title and ASIN have no fallback: get(0) on an empty selection throws and the add is
            // abandoned.
            final String nameStr = doc.select("span[id=productTitle]").get(0).text();
           System.out.println("nameStr Response: ******* ------ " + nameStr);
            final String ASIN = doc.select("input[id=ASIN]").get(0).attr("value");
           System.out.println("ASIN Response: ******* ------ " + ASIN);
            try {
        // "4.5 out of 5 stars" becomes "4.5 ", and Float.parseFloat ignores the surrounding
        // whitespace, giving 4.5; text of any other shape falls back to 5.0.
        String rating = (doc.select("span[class=a-icon-alt]").get(0).text()).replace("out of 5 stars", "");
        System.out.println("rating Response: ******* ------ " + rating);
        itemRating = Float.parseFloat(rating);
    } catch (Exception e2) {
        itemRating = 5.0f;
    }

            // Everything below touches views, dialogs, preferences and the shared adapter, so it
            // runs on the UI thread, using the final ASIN and nameStr captured from the worker.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        itemSKU = ASIN;
                        itemName = nameStr;
                        itemPrice = priceStr;
                        // Reloading from preferences picks up changes saved since onCreate before
                        // the duplicate check runs.
                        if (getArrayList("watchListSKU")!= null) {
                            watchListArray = getArrayList("watchListSKU");
                        }

                        // Duplicates are detected by ASIN; nothing is written for them.
                        if (watchListArray.contains (ASIN) ) {
                            findViewById(R.id.progress1).setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Item already added to Watch List!", Toast.LENGTH_LONG).show();
                        }else {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // Free users are capped at 15 entries; the dialog offers the in-app
                            // product, whose purchase starts only once billing is ready, and the
                            // item is not added in this path.
                            if (!(prefs.getBoolean("adFree", false)) & (watchListArray.size() >= 15)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Maximum number of Items Added");
                                builder.setIcon(R.drawable.amazonlogo);
                                builder.setMessage("Would you like to get Barcode Scanner Pro? " +
                                        "With Barcode Scanner Pro you can add unlimited number of items and remove ads!");
                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!readyToPurchase) {
                                            showToast("Billing not Initialized.");
                                            return;
                                        } else {
                                            String id = getString(R.string.PRODUCT_ID2);
                                            bp.purchase(MainActivity.this, id);
                                        }
                                    }
                                });
                                builder.setNegativeButton("No", null);
                                builder.show();
                            } else {

                                try {
                                    System.out.println("doc Response: ******* ------ " + doc);
                                    // Image failures are tolerated: the item is saved with an
                                    // empty image path, and the dialog's Picasso catch then shows
                                    // the placeholder.
                                    itemImage = getImage(doc);
                                } catch (Exception e11) {
                                    itemImage = "";
                                    System.out.println("image e11 Response: ******* ------ " + e11);
                                }

                                itemAffiliateUrl = "https://www.amazon.com/dp/" + itemSKU;

                                itemAffiliateAddCartUrl = "https://www.amazon.com/gp/aws/cart/add.html?ASIN.1=" + itemSKU + "&Quantity.1=1";

                                // When name and price are present the ASIN and its fields are
                                // stored, each under its own key made by appending the ASIN, e.g.
                                // "itemName" plus the ASIN.
                                if (itemPrice != null & itemName != null) {

                                    // Inserting at 0 keeps the saved list newest first; the whole
                                    // list is rewritten as JSON afterwards.
                                    watchListArray.add(0, ASIN); // add item SKU to array
                                    saveArrayList(watchListArray, "watchListSKU");
                                    prefs.edit().putString("itemName"+ASIN, itemName).apply();
                                    prefs.edit().putFloat("itemRating"+ASIN, itemRating).apply();
                                    prefs.edit().putString("itemImage"+ASIN, itemImage).apply();
                                    prefs.edit().putString("itemAffiliateUrl"+ASIN, itemAffiliateUrl).apply();
                                    prefs.edit().putString("itemAffiliateAddCartUrl"+ASIN, itemAffiliateAddCartUrl).apply();
                                    System.out.println("Amazon Response: ******* ------ " + itemName);
                                    System.out.println("Amazon Response: ******* ------ " + itemRating);
                                    System.out.println("Amazon Response: ******* ------ " + itemImage);
                                    System.out.println("Amazon Response: ******* ------ " + itemAffiliateUrl);
                                    System.out.println("Amazon Response: ******* ------ " + itemAffiliateAddCartUrl);
                                    System.out.println("Amazon Response: ******* ------ " + itemPrice);

                                    // A newly added item starts with the "NoIcon" price-change
                                    // marker.
                                    prefs.edit().putString("PriceUpDownIcon"+ASIN, "NoIcon").apply();
                                    // dateToCheck is the first 10 characters of the last entry
                                    // (its dd/MM/yyyy part) and priceToCheck is the text after its
                                    // last comma; with no history both stay "", so any price
                                    // counts as a change.
                                    skuPriceDate = getArrayList(ASIN);
                                    String dateToCheck = "";
                                    String priceToCheck = "";
                                    if (skuPriceDate != null) {
                                        String lastEntry = skuPriceDate.get(skuPriceDate.size() - 1);
                                        dateToCheck = lastEntry.substring(0, Math.min(lastEntry.length(), 10));
                                        priceToCheck = lastEntry.substring(lastEntry.lastIndexOf(",") + 1);
                                    }

                                    // History is written only when the price changed. With last
                                    // entry "<today>,19.99" and new price 17.49 the entry is
                                    // replaced by "<today>,17.49"; with an older date the new
                                    // entry is appended; with no history a one-entry list is
                                    // created. A repeated 19.99 writes nothing.
                                    if (!itemPrice.equals(priceToCheck)) {
                                        // Same dd/MM/yyyy pattern as the 10-character prefix
                                        // compared above, so same-day entries are recognized.
                                        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                                        boolean hasHistory = skuPriceDate != null;
                                        boolean isSameDate = dateToCheck.equals(date);
                                        if (isSameDate & hasHistory) {
                                            skuPriceDate.set(skuPriceDate.size() - 1, date + "," + itemPrice) ;
                                            saveArrayList(skuPriceDate, ASIN);
                                        } else if (skuPriceDate == null) {
                                            ArrayList <String> priceDate = new ArrayList <String> ();
                                            priceDate.add(date + "," + itemPrice);
                                            saveArrayList(priceDate, ASIN);
                                        } else {
                                            skuPriceDate.add(date + "," + itemPrice);
                                            saveArrayList(skuPriceDate, ASIN);
                                        }
                                    }

                                    // The row is inserted at index into MainNavigation's static
                                    // row list, and the adapter is notified after the dialog
                                    // opens.
                                    RowItem item = new RowItem(itemImage, itemName, "$" + itemPrice, itemRating);
                                    MainNavigation.rowItems.add(index, item);
                                    // The dialog collects the alert price, and its Done button is
                                    // what leaves this screen.
                                    ViewDialog alert = new ViewDialog();
                                    alert.showDialog(MainActivity.this);

                                    MainNavigation.adapter.notifyDataSetChanged();
                                } else {
                                    findViewById(R.id.progress1).setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), "Sorry, unable to add Item to Watch List. Product Information is not available.", Toast.LENGTH_LONG).show();
                                    System.out.println("else1111 Response: ******* ------ " );
                                    }
                            }
                        }
                    } catch (Exception e2) {
                        // Any exception in the UI step hides the spinner and shows the same
                        // failure toast; preferences written before the exception stay written.
                        findViewById(R.id.progress1).setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Sorry, unable to add Item to Watch List. Product Information is not available.", Toast.LENGTH_LONG).show();

                        System.out.println("e2 Response: ******* ------ " + e2);
                    }

                }
            });

        } catch (Exception e) {

            // A failure on the worker thread still has to be reported on the UI thread, which also
            // hides the spinner.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Toast.makeText(getApplicationContext(), "Sorry, unable to add Item to Watch List. Product Information is not available.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    System.out.println("Amazon Response: ******* ------ " + "e " + e);
                    findViewById(R.id.progress1).setVisibility(View.GONE);

                }


            });
        }
    }

    /**
     * Uploads the current ASIN and the alert-price text to the Firestore collection "amazon
     * WatchList SKU". The document id is local time "yyyy-MM-dd HH:mm:ss" plus a random number:
     * nextInt(999990)+10 gives 10 to 999999, so two writes in the same second rarely collide. It
     * reads priceAlertTxt, so it works only after ViewDialog.showDialog has assigned that field.
     */
    public void sendDataToServer () {
        Calendar calander = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateTime = simpleDateFormat.format(calander.getTime());
        int num1 = new Random().nextInt(999990) + 10;
        String rand = String.valueOf(num1);
        try {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Map<String, Object> watchItem = new HashMap<>();
            watchItem.put("SKU "+itemSKU, " Alert Price " + priceAlertTxt.getText().toString() );

            // set() overwrites any document with the same id; the listeners are empty, so the user
            // hears nothing about the outcome.
            Task<Void> mdatabase = db.collection("amazon WatchList SKU").document(dateTime + " " + rand).set(watchItem) ;
            mdatabase.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            });
            mdatabase.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception ex) {
            // Only exceptions thrown while building the request land here; asynchronous write
            // failures go to the empty failure listener.
            Log.d("TAG", "Error Writing SKU user doc data: " + ex);

        }
    }

    /**
     * Saves the list as Gson JSON text under key; apply() writes asynchronously, but getArrayList
     * on the same key reads the new value at once.
     */
    public void saveArrayList(ArrayList<String> list, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }
    /**
     * Returns null when nothing is stored under key, since Gson returns null for null input; every
     * caller checks for null first.
     */
    public ArrayList<String> getArrayList(String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = prefs.getString(key,null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Free users see a loaded interstitial first, and its onAdClosed listener does the navigation;
     * otherwise MainNavigation is brought forward directly and this activity finishes. Returning
     * true marks the up action as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!(prefs.getBoolean("adFree", false))) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Intent myIntent = new Intent(getApplicationContext(), MainNavigation.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent);
                finish();
            }
        } else {
            Intent myIntent = new Intent(getApplicationContext(), MainNavigation.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
            finish();
        }
        return true;
    }

    /**
     * Back walks the WebView history first and saves the entry now current as the resume URL; only
     * with no history does the activity close.
     */
    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
            currentamazonurl = webview.copyBackForwardList().getCurrentItem().getUrl();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putString("currentamazonURL", currentamazonurl).apply();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_navigation, menu);
        return true;
    }


    /**
     * Toolbar back and forward follow WebView history and save the resulting URL; the home item
     * clears the SKU state, resets the saved URL and loads the home page. Each handled item
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_item_back) {
            if (webview.canGoBack()) {
                webview.goBack();
                currentamazonurl = webview.copyBackForwardList().getCurrentItem().getUrl();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putString("currentamazonURL", currentamazonurl).apply();
            }
            return true;
        }else if (id==R.id.home){
            productPage = false;
            currentSKU = "";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putString("currentamazonURL", "https://www.amazon.com").apply();
            webview.loadUrl("https://www.amazon.com");
            return true;
        }
        else if (id == R.id.action_item_forward) {
            if (webview.canGoForward()) {
                webview.goForward();
                currentamazonurl = webview.copyBackForwardList().getCurrentItem().getUrl();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                prefs.edit().putString("currentamazonURL", currentamazonurl).apply();
            } return true;
        }
    return super.onOptionsItemSelected(item);
}

    /**
     * Every branch ends by closing the drawer. The reward item only starts loading, and
     * onRewardedVideoAdLoaded shows the ad; the rate and feedback items show a toast when no
     * activity can handle their intent.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_watchList) {
            Intent myIntent = new Intent(getApplicationContext(), MainNavigation.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(myIntent);
            finish();
        } else if (id == R.id.nav_searchItem) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putString("currentamazonURL", "http://www.amazon.com").apply();
            webview.loadUrl("http://www.amazon.com");
        } else if (id == R.id.nav_reward) {
            loadRewardedVideoAd();
            findViewById(R.id.progress1).setVisibility(View.VISIBLE);
        }  else if(id == R.id.adRemove_tools) {
            if (!readyToPurchase) {
                showToast("Billing not Initialized.");
            } else {
                String id2 = getString(R.string.PRODUCT_ID2);
                bp.purchase(MainActivity.this, id2);
            }
        } else if (id == R.id.nav_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "https://play.google.com/store/apps/details?id=com.dalvatia.pricewatchamazon";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Barcode Scanner for Amazon");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check out Barcode Scanner for Amazon App! \n " + shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share Via"));
        } else if (id == R.id.rateUs) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "unable to find app", Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.nav_send) {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The "message/rfc822" type narrows the chooser to apps that handle email messages.
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Barcode Scanner for Amazon");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Add Question or Comments here...");

            try {
                startActivity(Intent.createChooser(emailIntent, "Barcode Scanner for Amazon"));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }

        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout2);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

        /**
         * Adds the granted amount to the "Reward" counter and shows the new total. "Earn More
         * Points" loads another video; "Redeem Reward" opens the email form at 200 or more points,
         * e.g. 190 stored plus 10 granted, and otherwise shows a toast.
         */
        @Override
        public void onRewarded(RewardItem reward) {
            findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int oldReward = prefs.getInt("Reward", 0);
            prefs.edit().putInt("Reward", oldReward + reward.getAmount()).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Rewards!");
            builder.setIcon(R.drawable.amazonlogo);
            builder.setMessage("You have earned " + prefs.getInt("Reward", 0) + " reward points! Once you reach 200 points you will receive a Reward.");
            builder.setPositiveButton("Earn More Points", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadRewardedVideoAd();
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                    findViewById(R.id.progress1).setVisibility(View.VISIBLE);
                }
            });
            builder.setNegativeButton("Redeem Reward", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                    findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (prefs.getInt("Reward", 0) >= 200) {
                        ViewDialogReward rewardAlert = new ViewDialogReward();
                        rewardAlert.showDialog(MainActivity.this);
                    } else {
                        Toast.makeText(getApplicationContext(), "Not Enough Reward Points!", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();
        }

    /**
     * Fetches the rewarded ad instance and rebinds this activity as its listener before every
     * load, so the callbacks below come back here.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        mRewardedVideoAd.loadAd(getString(R.string.Reward_ID), new AdRequest.Builder().build());
    }
        /**
         * Each rewarded-ad event other than loading simply hides the spinner shown while the ad
         * was loading.
         */
        @Override
        public void onRewardedVideoAdLeftApplication() {
            findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
        }
        @Override
        public void onRewardedVideoAdClosed() {
            findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
        }
        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
        }
        /**
         * The ad is shown as soon as it loads, so choosing the reward item plays a video without a
         * second tap.
         */
        @Override
        public void onRewardedVideoAdLoaded() {
            mRewardedVideoAd.show();
            findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
        }
        @Override
        public void onRewardedVideoAdOpened() {
            findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
        }
        @Override
        public void onRewardedVideoStarted() {
            findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
        }
        @Override
        public void onRewardedVideoCompleted() {
            findViewById(R.id.progress1).setVisibility(View.INVISIBLE);
        }

    /**
     * Releases billing and destroys the WebView before the superclass tears down the activity.
     */
    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        if (webview != null) {
            webview.destroy();
        }
        super.onDestroy();
    }

    private void showToast(String mesg) {
        Toast.makeText(this, mesg, Toast.LENGTH_LONG).show();
    }

    /**
     * Inner class, so it can use this activity's preferences and toasts. On API 24 and above, Done
     * adds a document with the current time and entered email to "users"; on success the points
     * reset to 0 and the dialog closes, while a failure, or an older API level, shows "Error" and
     * leaves the dialog open.
     */
    public class ViewDialogReward {
        public void showDialog(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.reward_dialog);
            final EditText emailTxt = dialog.findViewById(R.id.editTextReward);
            Button dialogButton = dialog.findViewById(R.id.rewardDone);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String email = emailTxt.getText().toString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        Map<String, Object> watchItem = new HashMap<>();
                        watchItem.put("amazon Reward", ( Calendar.getInstance().getTime() + ": " +  email)) ;
                        Task<DocumentReference> reward = db.collection("users").add(watchItem);
                        reward.addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                            @Override
                            public void onSuccess(DocumentReference documentReference) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                prefs.edit().putInt("Reward", 0).apply();
                                Toast.makeText(MainActivity.this, "Congratulations! You will get a Reward sent to your email.", Toast.LENGTH_LONG).show();
                                dialog.dismiss();
                            }


                        });
                        reward.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_LONG).show();
                            }
                        });

                } else {
                    Toast.makeText(MainActivity.this, "Error", Toast.LENGTH_LONG).show();

                }
                }
            });
            dialog.show();
        }
    }
    /**
     * Non-cancelable dialog showing the saved item and an editable alert price; Done is the only
     * way out, uploading the alert on API 24 and above and then leaving for MainNavigation,
     * through the interstitial for free users.
     */
    public class ViewDialog {
        public void showDialog(Activity activity) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.alert_price_dialog);
            ImageView iconCard = dialog.findViewById(R.id.iconItem);
            TextView itemCard = dialog.findViewById(R.id.titleItem);
            TextView skuCard = dialog.findViewById(R.id.sku);
            TextView priceCard = dialog.findViewById(R.id.priceItem);
            try {
                // Picasso loads the scraped image URL; an empty path throws, and the catch shows
                // the bundled placeholder instead.
                RequestCreator req = Picasso.get().load(itemImage);
                req.placeholder(R.drawable.photo)
                        .error(R.drawable.photo)
                        .into(iconCard);
            } catch (Exception e) {
                RequestCreator req = Picasso.get().load(R.drawable.photo);
                req.placeholder(R.drawable.photo)
                        .error(R.drawable.photo)
                        .into(iconCard);
            }
            itemCard.setText(itemName);
            skuCard.setText("ASIN: " + itemSKU);
            try {
                // Two decimals in US format, e.g. "1299.9" shows "$1299.90"; text that is not a
                // number is shown unchanged.
                priceCard.setText("$" + (String.format(Locale.US, "%.2f", Double.parseDouble(itemPrice))));
            } catch (NumberFormatException e) {
                priceCard.setText("$" + itemPrice);
            }
            // Assigning the field here is what lets sendDataToServer and the text watcher reach
            // this dialog's box.
            priceAlertTxt = dialog.findViewById(R.id.editText);
            // An unparsable price leaves 0.0, which gives a default alert of "0.0".
            Double price =0.0;
            try {
                price = Double.parseDouble(itemPrice);
            }catch (Exception e){

            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // default alert price: 5% below the current price
            String newPrice = Double.toString(Math.floor(price-price*.05));
            // Math.floor rounds down to whole units: 19.99 gives 18.9905, floored to 18.0, which
            // is stored and shown as "18.0".
            prefs.edit().putString("AlertPrice" + itemSKU, newPrice).apply();
            priceAlertTxt.setText(newPrice);
            // Added after setText, so the default just written is not saved again by the watcher;
            // only later edits overwrite it.
            priceAlertTxt.addTextChangedListener(textWatcher);

            Button dialogButton = dialog.findViewById(R.id.done);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The upload runs only on API 24 and above; navigation follows either way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sendDataToServer();
                }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (!(prefs.getBoolean("adFree", false))) {
                        // When the interstitial is shown, its onAdClosed listener performs the
                        // navigation, so this branch only shows it.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        } else {
                            findViewById(R.id.progress1).setVisibility(View.GONE);
                            Intent myIntent = new Intent(getApplicationContext(), MainNavigation.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(myIntent);
                            finish();
                        }
                    } else {
                        findViewById(R.id.progress1).setVisibility(View.GONE);
                        Intent myIntent = new Intent(getApplicationContext(), MainNavigation.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(myIntent);
                        finish();
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }
    /**
     * Alert-price box of the most recent ViewDialog; null until that dialog has been shown.
     */
    EditText priceAlertTxt;
    /**
     * One shared watcher, added to each dialog's box, saves every edit under "AlertPrice" plus the
     * current itemSKU; empty text is stored as "".
     */
    private TextWatcher textWatcher = new TextWatcher() {                                 //Price Update Alert
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) { //Price Update Alert
            // Saving on every change means the last text typed stays stored even when the upload
            // is skipped below API 24.
            String priceAlert = priceAlertTxt.getText().toString();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putString("AlertPrice" + itemSKU, priceAlert).apply();
        }
    };
    }
