package com.dalvatia.amazonscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyWorkerTest extends AppTestBase {

    /**
     * Uses the same dd/MM/yyyy form as the date part of history entries, so an expected entry
     * reads TODAY + ",39.99".
     */
    static final String TODAY = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

    @Before
    public void pointTheCheckAtTheServedStore() {
        prefs.edit().putString("storeURL", store()).apply();
    }

    @Test
    public void startSchedulesTheCheckOnceAndItRunsUntilTodaysPriceIsRecorded() throws Exception {
        serveProduct("B0TEST0001", "Kettle", "39.99", null);
        saveItem("B0TEST0001", "Kettle", null);
        // A slowed page keeps the work in RUNNING long enough for the state check after settle()
        // to see it.
        pageDelay = 1500;

        Robolectric.buildActivity(MainNavigation.class).setup();
        // Building the activity twice must still leave one entry under priceCheck, so a second
        // start does not queue another check.
        Robolectric.buildActivity(MainNavigation.class).setup();

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("priceCheck").get();
        assertEquals(1, work.size());
        waitUntil(() -> requests.containsKey("/www.amazon.com/dp/B0TEST0001"));
        settle();
        assertEquals(WorkInfo.State.RUNNING, priceCheckState());
        // Once the work is back in ENQUEUED after its run, the history must hold exactly one entry
        // for today.
        waitUntil(() -> priceCheckState() == WorkInfo.State.ENQUEUED);
        assertEquals(Arrays.asList(TODAY + ",39.99"), history("B0TEST0001"));
        // The check must leave AlertPrice at 37.0 even though saveItem received null here.
        assertEquals("37.0", prefs.getString("AlertPriceB0TEST0001", ""));
    }

    @Test
    public void aCheckOnTheSameDayReplacesTodaysEntryAndOnALaterDayAppendsOne() throws Exception {
        serveProduct("B0TEST0001", "Kettle", "32.00", null);
        serveProduct("B0TEST0002", "Toaster", "30.00", null);
        // Kettle already has an entry dated today at 31.00, so the fetched 32.00 must replace it.
        // Toaster's only entry is older, so 30.00 is appended, giving two entries.
        saveItem("B0TEST0001", "Kettle", "29.0", "01/12/2026,30.00", TODAY + ",31.00");
        saveItem("B0TEST0002", "Toaster", "28.0", "01/12/2026,30.00");

        Robolectric.buildActivity(MainNavigation.class).setup();

        waitUntil(() -> history("B0TEST0001").contains(TODAY + ",32.00") && history("B0TEST0002").size() == 2);
        assertEquals(Arrays.asList("01/12/2026,30.00", TODAY + ",32.00"), history("B0TEST0001"));
        assertEquals(Arrays.asList("01/12/2026,30.00", TODAY + ",30.00"), history("B0TEST0002"));
        // Replacing today's entry must leave the stored alert price as it was.
        assertEquals("29.0", prefs.getString("AlertPriceB0TEST0001", ""));
    }

    @Test
    public void priceChangesSetTheArrowAndNotifyAndTheNotificationOpensItemPage() throws Exception {
        serveProduct("B0UP000001", "Kettle", "25.00", null);
        serveProduct("B0DOWN0001", "Toaster", "25.00", null);
        serveProduct("B0ALERT001", "Blender", "25.00", null);
        serveProduct("B0BACKUP01", "Mixer", "15.00", null);
        // Mixer's last price, 10.00, rises to 15.00, so it is reported as an increase although it
        // stays below the earlier 20.00. The comparison is against the latest entry, and the 9.0
        // alert is not reached.
        saveItem("B0BACKUP01", "Mixer", "9.0", "01/12/2026,20.00", "02/12/2026,10.00");
        saveItem("B0UP000001", "Kettle", "15.0", "01/12/2026,20.00");
        saveItem("B0DOWN0001", "Toaster", "20.0", "01/12/2026,30.00");
        saveItem("B0ALERT001", "Blender", "26.0", "01/12/2026,30.00");
        // The store serves no such image, yet Kettle's notification must still be posted for the
        // wait below to end.
        prefs.edit().putString("itemImageB0UP000001", store() + "/images/missing.jpg").apply();

        Robolectric.buildActivity(MainNavigation.class).setup();

        waitUntil(() -> notifications().size() == 4);
        Map<String, Notification> byTitle = notifications();
        assertEquals("Price Increased to $25.00", byTitle.get("Kettle").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Price Reduced to $25.00", byTitle.get("Toaster").extras.getString(Notification.EXTRA_TEXT));
        // Blender's new 25.00 is at or below its 26.0 alert price, so its text gains the Price
        // Alert! prefix. Toaster's 25.00 is above its 20.0 alert and gets the plain text.
        assertEquals("Price Alert! Price Reduced to $25.00", byTitle.get("Blender").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Price Increased to $15.00", byTitle.get("Mixer").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("PriceUpArrow", prefs.getString("PriceUpDownIconB0UP000001", ""));
        assertEquals("PriceDownArrow", prefs.getString("PriceUpDownIconB0DOWN0001", ""));

        // Sending the content intent must start ItemPage. An ItemPage built from that intent must
        // show Toaster, so the intent identifies the item.
        byTitle.get("Toaster").contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ItemPage.class.getName(), opened.getComponent().getClassName());
        ItemPage page = Robolectric.buildActivity(ItemPage.class, opened).setup().get();
        assertEquals("Toaster", ((TextView) page.findViewById(R.id.itemPageName)).getText().toString());
    }

    @Test
    public void aSwitchTurnedOffOnItemPageStopsItsNotification() throws Exception {
        serveProduct("B0UP000001", "Kettle", "25.00", null);
        serveProduct("B0UP000002", "Toaster", "25.00", null);
        saveItem("B0UP000001", "Kettle", "15.0", "01/12/2026,20.00");
        saveItem("B0UP000002", "Toaster", "15.0", "01/12/2026,20.00");
        Intent intent = new Intent(app, ItemPage.class).putExtra("SelectedItemPageSKU", "B0UP000001");
        ItemPage page = Robolectric.buildActivity(ItemPage.class, intent).setup().get();
        // Clicking the increased-price switch on Kettle's page turns off its increase
        // notification. Toaster, saved the same way, is the control.
        page.findViewById(R.id.increasedPriceSwitch).performClick();

        Robolectric.buildActivity(MainNavigation.class).setup();

        // Kettle's second history entry shows the check has processed it. settle() then lets
        // pending work finish before the missing notification is asserted.
        waitUntil(() -> notifications().containsKey("Toaster") && history("B0UP000001").size() == 2);
        settle();
        assertFalse(notifications().containsKey("Kettle"));
        // Kettle's arrow is still updated; only its notification is suppressed.
        assertEquals("PriceUpArrow", prefs.getString("PriceUpDownIconB0UP000001", ""));
    }

    @Test
    public void aFailedFetchOrAPageWithoutPriceChangesNothing() throws Exception {
        // A null price gives a page without a price. B0MISSING1 is never served, so its fetch
        // fails. Blender's update shows the run reached the other items.
        serveProduct("B0NOPRICE1", "Toaster", null, null);
        serveProduct("B0CONTROL1", "Blender", "25.00", null);
        saveItem("B0MISSING1", "Kettle", "15.0", "01/12/2026,20.00");
        saveItem("B0NOPRICE1", "Toaster", "15.0", "01/12/2026,20.00");
        saveItem("B0CONTROL1", "Blender", "15.0", "01/12/2026,20.00");

        Robolectric.buildActivity(MainNavigation.class).setup();

        waitUntil(() -> history("B0CONTROL1").size() == 2 && requests.containsKey("/www.amazon.com/dp/B0MISSING1")
                && requests.containsKey("/www.amazon.com/dp/B0NOPRICE1"));
        settle();
        for (String sku : Arrays.asList("B0MISSING1", "B0NOPRICE1")) {
            assertEquals(Arrays.asList("01/12/2026,20.00"), history(sku));
            // Each failed item must keep its single history entry, the NoIcon arrow value and its
            // 15.0 alert price.
            assertEquals("NoIcon", prefs.getString("PriceUpDownIcon" + sku, ""));
            assertEquals("15.0", prefs.getString("AlertPrice" + sku, ""));
        }
    }

    /**
     * Reads the first WorkInfo of the unique work. Checked exceptions from the future, and the
     * index error when the list is empty, become an AssertionError so lambdas can call this.
     */
    WorkInfo.State priceCheckState() {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("priceCheck").get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Keyed by title, so notifications sharing a title keep only the last one returned. The tests
     * give each item a distinct name for this reason.
     */
    Map<String, Notification> notifications() {
        Map<String, Notification> byTitle = new HashMap<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            byTitle.put(notification.extras.getString(Notification.EXTRA_TITLE), notification);
        }
        return byTitle;
    }
}
