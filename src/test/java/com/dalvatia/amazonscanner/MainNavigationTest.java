/*
 * Drives the watch-list screen under Robolectric. Two items are saved through the shared test
 * base, then the activity is built. Its list is checked for row order, each row's latest price and
 * arrow icon, and the intent a row click starts.
 */
package com.dalvatia.amazonscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainNavigationTest extends AppTestBase {

    @Test
    public void watchListShowsSavedItemsAndOpensItemPage() {
        saveItem("B0TEST0001", "Kettle", "37.0", "01/12/2026,39.99");
        saveItem("B0TEST0002", "Toaster", "20.0", "01/12/2026,25.00", "02/12/2026,22.50");
        // Only the Toaster gets an arrow setting; its key is the fixed prefix followed by the
        // item's code.
        prefs.edit().putString("PriceUpDownIcon" + "B0TEST0002", "PriceDownArrow").apply();

        MainNavigation activity = Robolectric.buildActivity(MainNavigation.class).setup().get();
        ListView list = activity.findViewById(R.id.watchList);
        // populateItems makes the shadow build the row views, so getChildAt can return them.
        shadowOf(list).populateItems();

        assertEquals(2, list.getAdapter().getCount());
        // Toaster must come first although it was saved second, and its shown price is its last
        // history entry, 22.50, with a dollar sign.
        assertEquals("Toaster", ((TextView) list.getChildAt(0).findViewById(R.id.rowName)).getText().toString());
        assertEquals("$22.50", ((TextView) list.getChildAt(0).findViewById(R.id.rowPrice)).getText().toString());
        assertEquals(R.drawable.price_down_arrow, shadowOf(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.rowPriceIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Kettle", ((TextView) list.getChildAt(1).findViewById(R.id.rowName)).getText().toString());

        // Clicking position 1, the Kettle row, must start ItemPage with that row's code as the
        // extra.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemPage.class.getName(), started.getComponent().getClassName());
        assertEquals("B0TEST0001", started.getStringExtra("SelectedItemPageSKU"));
    }
}
