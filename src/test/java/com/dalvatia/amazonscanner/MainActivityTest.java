package com.dalvatia.amazonscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class MainActivityTest extends AppTestBase {

    static final String TODAY = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

    MainNavigation watchList;

    /** Starts the app at its watch list and opens the store browser from its action, as a user does. */
    MainActivity openStore() {
        watchList = Robolectric.buildActivity(MainNavigation.class).setup().get();
        shadowOf(watchList).clickMenuItem(R.id.action_store);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(watchList).getNextStartedActivity()).setup().get();
    }

    String url(MainActivity store) {
        return ((WebView) store.findViewById(R.id.webView)).getUrl();
    }

    /** Follows a link from the store home; the WebView records both pages in its history, as a browser does. */
    void followLink(MainActivity store, String link) {
        WebView webView = store.findViewById(R.id.webView);
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        shadowOf(webView).pushEntryToHistory(link);
    }

    void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void drawer(MainActivity store, int id) {
        ((NavigationView) store.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    Dialog addProductWithFab(MainActivity store) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        store.findViewById(R.id.fab).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    void clickFabUntilToast(MainActivity store) throws Exception {
        ShadowToast.reset();
        store.findViewById(R.id.fab).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void opensTheSavedAddressOrTheStoreHomeAndSavesFollowedLinks() {
        MainActivity store = openStore();
        assertEquals("https://www.amazon.com", url(store));

        followLink(store, store() + "/dp/B0TEST0001");
        assertEquals(store() + "/dp/B0TEST0001", prefs.getString("currentamazonURL", ""));

        assertEquals(store() + "/dp/B0TEST0001", url(openStore()));
    }

    @Test
    public void toolbarGoesBackForwardAndHome() {
        MainActivity store = openStore();
        followLink(store, store() + "/s?k=kettle");

        shadowOf(store).clickMenuItem(R.id.action_item_back);
        assertEquals("https://www.amazon.com", url(store));
        shadowOf(store).clickMenuItem(R.id.action_item_forward);
        assertEquals(store() + "/s?k=kettle", url(store));
        shadowOf(store).clickMenuItem(R.id.home);
        assertEquals("https://www.amazon.com", url(store));
        assertEquals("https://www.amazon.com", prefs.getString("currentamazonURL", ""));
    }

    @Test
    public void fabAddsTheProductAndTheAlertDialogStoresItsAlertPrice() throws Exception {
        serveProduct("B0TEST0001", "Kettle", "39.99", store() + "/images/kettle.jpg");
        prefs.edit().putString("currentamazonURL", store() + "/dp/B0TEST0001").apply();
        MainActivity store = openStore();

        Dialog dialog = addProductWithFab(store);
        assertEquals("Kettle", text(dialog, R.id.titleItem));
        assertEquals("ASIN: B0TEST0001", text(dialog, R.id.sku));
        assertEquals("$39.99", text(dialog, R.id.priceItem));
        assertEquals("37.0", text(dialog, R.id.editText));
        assertEquals(Collections.singletonList("B0TEST0001"), history("watchListSKU"));
        assertEquals(Collections.singletonList(TODAY + ",39.99"), history("B0TEST0001"));
        assertEquals(store() + "/images/kettle.jpg", prefs.getString("itemImageB0TEST0001", ""));
        assertEquals(4.5f, prefs.getFloat("itemRatingB0TEST0001", 0), 0);
        assertEquals("NoIcon", prefs.getString("PriceUpDownIconB0TEST0001", ""));

        ((EditText) dialog.findViewById(R.id.editText)).setText("30");
        assertEquals("30", prefs.getString("AlertPriceB0TEST0001", ""));
        dialog.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FirebaseFirestore.getInstance().collection("amazon WatchList SKU").documents
                .containsValue(Collections.singletonMap("SKU B0TEST0001", " Alert Price 30")));
        Intent back = shadowOf(store).getNextStartedActivity();
        assertEquals(MainNavigation.class.getName(), back.getComponent().getClassName());
        assertTrue(store.isFinishing());
        assertEquals(1, ((ListView) watchList.findViewById(R.id.watchList)).getAdapter().getCount());
        MainNavigation again = Robolectric.buildActivity(MainNavigation.class, back).setup().get();
        ListView rows = again.findViewById(R.id.watchList);
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("$39.99", ((TextView) rows.getChildAt(0).findViewById(R.id.rowPrice)).getText().toString());
    }

    @Test
    public void fabAddsAProductWhosePriceIsARange() throws Exception {
        serveProduct("B0RANGE001", "Kettle", "19.99 - 29.99", null);
        prefs.edit().putString("currentamazonURL", store() + "/dp/B0RANGE001").apply();
        ShadowToast.reset();

        Dialog dialog = addProductWithFab(openStore());
        assertEquals("$19.99 - 29.99", text(dialog, R.id.priceItem));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("B0RANGE001"), history("watchListSKU"));
    }

    @Test
    public void fabRefusesWhatItCannotAdd() throws Exception {
        serveProduct("B0NOPRICE1", "Toaster", null, null);
        serveProduct("B0TEST0001", "Kettle", "39.99", null);
        saveItem("B0TEST0001", "Kettle", "37.0", "01/12/2026,39.99");
        MainActivity store = openStore();

        clickFabUntilToast(store);
        assertEquals("Please Navigate to Product Page, then add to Watch List.", ShadowToast.getTextOfLatestToast());

        ((WebView) store.findViewById(R.id.webView)).loadUrl(store() + "/dp/B0NOPRICE1");
        clickFabUntilToast(store);
        assertEquals("Sorry, unable to add Item to Watch List. Product Information is not available.", ShadowToast.getTextOfLatestToast());

        ((WebView) store.findViewById(R.id.webView)).loadUrl(store() + "/dp/B0TEST0001");
        clickFabUntilToast(store);
        assertEquals("Item already added to Watch List!", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("B0TEST0001"), history("watchListSKU"));
    }

    @Test
    public void freeUsersStopAtFifteenItems() throws Exception {
        for (int i = 0; i < 15; i++) {
            saveItem("B0SAVED0" + (10 + i), "Item " + i, "10.0", "01/12/2026,12.00");
        }
        serveProduct("B0TEST0001", "Kettle", "39.99", null);
        prefs.edit().putString("currentamazonURL", store() + "/dp/B0TEST0001").apply();
        MainActivity store = openStore();

        Dialog offer = addProductWithFab(store);
        assertEquals("Maximum number of Items Added", text(offer, R.id.alertTitle));
        click(offer, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Billing not Initialized.", ShadowToast.getTextOfLatestToast());
        assertEquals(15, history("watchListSKU").size());

        prefs.edit().putBoolean("adFree", true).apply();
        addProductWithFab(store);
        assertEquals(16, history("watchListSKU").size());
    }

    @Test
    public void drawerItemsDoTheirJobs() {
        MainActivity store = openStore();

        drawer(store, R.id.nav_searchItem);
        assertEquals("http://www.amazon.com", url(store));
        drawer(store, R.id.adRemove_tools);
        assertEquals("Billing not Initialized.", ShadowToast.getTextOfLatestToast());
        drawer(store, R.id.nav_share);
        Intent share = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
        drawer(store, R.id.rateUs);
        assertEquals("https://play.google.com/store/apps/details?id=com.dalvatia.amazonscanner",
                shadowOf(store).getNextStartedActivity().getDataString());
        drawer(store, R.id.nav_send);
        Intent email = shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        drawer(store, R.id.nav_watchList);
        assertEquals(MainNavigation.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());
    }

    @Test
    public void billingHandlerSetsAdFreeOnPurchaseAndClearsItOnError() throws Exception {
        MainActivity store = openStore();
        BillingProcessor.IBillingHandler handler = (BillingProcessor.IBillingHandler) field(field(store, MainActivity.class, "bp"),
                BillingProcessor.class, "eventHandler");

        handler.onProductPurchased(store.getString(R.string.PRODUCT_ID2), null);
        assertTrue(prefs.getBoolean("adFree", false));
        handler.onBillingError(6, null);
        assertFalse(prefs.getBoolean("adFree", true));
    }

    Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void rewardsAddUpAndRedeemAtTwoHundredPoints() {
        MainActivity store = openStore();
        drawer(store, R.id.nav_reward);
        assertEquals(View.VISIBLE, store.findViewById(R.id.progress1).getVisibility());

        store.onRewarded(reward(150));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Not Enough Reward Points!", ShadowToast.getTextOfLatestToast());

        store.onRewarded(reward(60));
        assertEquals(210, prefs.getInt("Reward", 0));
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.editTextReward)).setText("user@example.com");
        email.findViewById(R.id.rewardDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FirebaseFirestore.getInstance().collection("users").documents.values().stream()
                .anyMatch(document -> document.toString().contains("user@example.com")));
        assertEquals(0, prefs.getInt("Reward", -1));
    }

    RewardItem reward(final int amount) {
        return new RewardItem() {
            @Override
            public String getType() {
                return "points";
            }

            @Override
            public int getAmount() {
                return amount;
            }
        };
    }

    @Test
    public void upReturnsToTheWatchListAndBackGoesBackInTheBrowser() {
        MainActivity store = openStore();
        followLink(store, store() + "/s?k=kettle");

        store.onBackPressed();
        assertEquals("https://www.amazon.com", url(store));

        store.onSupportNavigateUp();
        assertEquals(MainNavigation.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());
    }
}
