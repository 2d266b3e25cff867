/*
 * Walks the scan flow from the watch list: the scan menu item starts the scanner activity. A
 * cancelled result must start nothing and store no scan. A successful UPC result must start the
 * store screen, whose WebView searches the code on the first launch and shows the store home on a
 * second launch with the same intent.
 */
package com.dalvatia.amazonscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScanTest extends AppTestBase {

    @Test
    public void aScannedCodeIsSearchedOnceAndACancelledScanSavesNothing() {
        MainNavigation watchList = Robolectric.buildActivity(MainNavigation.class).setup().get();

        shadowOf(watchList).clickMenuItem(R.id.action_scan);
        Intent scan = shadowOf(watchList).getNextStartedActivity();
        shadowOf(watchList).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(watchList).getNextStartedActivity());
        // Neither scan key may exist after a cancel, not even with an empty value.
        assertFalse(prefs.contains("amazonUPC") || prefs.contains("itemScanned"));

        shadowOf(watchList).clickMenuItem(R.id.action_scan);
        scan = shadowOf(watchList).getNextStartedActivity();
        // the scanner's activity answers as it does on a device: the code and its format
        shadowOf(watchList).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "012345678905").putExtra(Intents.Scan.RESULT_FORMAT, "UPC_A"));
        // The intent started after a good scan is replayed into MainActivity twice.
        Intent store = shadowOf(watchList).getNextStartedActivity();

        MainActivity search = Robolectric.buildActivity(MainActivity.class, store).setup().get();
        assertEquals("https://www.amazon.com/s?k=012345678905", ((WebView) search.findViewById(R.id.webView)).getUrl());
        // A second MainActivity built from the same intent loads the bare store address, so the
        // scanned code is searched only once.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, store).setup().get();
        assertEquals("https://www.amazon.com", ((WebView) again.findViewById(R.id.webView)).getUrl());
    }
}
